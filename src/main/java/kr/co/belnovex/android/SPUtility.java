/*
 * Keeps app settings in the default SharedPreferences and keeps a per-package registration record
 * in an XML file on external storage. The record holds an APP key with IDX, TOKEN, device model,
 * OS code name and release. The document has a belnovex root, one element named after the calling
 * package, and APP children told apart by their key attribute. Callers share one instance from
 * getInstance. setNode reads the file through readFile, then either writes a fresh document with
 * an XmlSerializer or edits the DOM and rewrites it through updateFile. getFileValue reads single
 * values back from the same layout.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class SPUtility 
{
    /**
     * Created on the first getInstance call; the Context passed then is the only one whose
     * preferences are ever used.
     */
    private static SPUtility singleton;
    
    private SharedPreferences preference;
    /**
     * Stays null until getXmlFile or createDirectory sets it; readFile reads this field directly,
     * so one of them must run before readFile.
     */
    private File xmlFile ;
    
    private final static String strDicName = "/.BelnoVex/";
    /**
     * Worked out once when the class loads; strDicName carries both slashes, so strFilePath is a
     * plain concatenation of folder and file name.
     */
    private final static String strDicPath = Environment.getExternalStorageDirectory().getAbsolutePath() + strDicName;
    private final static String strFileName = "belnoVex.xml";
    private final static String strFilePath = strDicPath + strFileName;
    
    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    protected static SPUtility getInstance(Context context) {
        if (singleton == null) {
            singleton = new SPUtility(context);
        }
        return singleton;
    }
    
    private SPUtility(Context context) {
        this.preference = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    /**
     * Blank or whitespace-only keys and null values are dropped without any write. Integer,
     * Boolean and Long get typed puts; every other type is cast to String, so a Double, for
     * example, throws ClassCastException. Each branch opens its own editor and commits
     * synchronously, so every call is a separate disk write.
     */
    protected final void saveApplicationPreference(String key, Object value) {
        if (key == null || key.trim().equals("")) {
            return;
        }
        if (value == null) {
            return;
        }

        if (value instanceof Integer) {
            preference.edit().putInt(key, (Integer)value).commit();
        } else if(value instanceof Boolean) {
            preference.edit().putBoolean(key, (Boolean)value).commit();
        } else if(value instanceof Long) {
            preference.edit().putLong(key, (Long)value).commit();
        } else {
            preference.edit().putString(key, (String)value).commit();
        }
    }
    
    
    /**
     * A missing key yields the empty string. Each getter must match the type the value was saved
     * with, because SharedPreferences throws ClassCastException on a type mismatch.
     */
    protected final String getApplicationPreference(String name) {
        return preference.getString(name, "");
    }
    
    
    protected final long getApplicationPreference(String name, long def) {
        return preference.getLong(name, def);
    }
    
    
    protected final boolean getApplicationPreference(String name, boolean def) {
        return preference.getBoolean(name, def);
    }
    
    
    protected final int getApplicationPreference(String name, int def) {
        return preference.getInt(name, def);
    }
    
    
    protected final boolean applicationPreferenceContains(String key) {
        return preference.contains(key);
    }
    
    
    /**
     * A null package name becomes the literal text "null". The result is used as an XML element
     * name by setNode and getFileValue.
     */
    protected String getPackageName(Context context) {
        String strPackage = context.getPackageName();
        if(strPackage == null) strPackage = "null";
        return strPackage;
    }
    
    
    protected String getDeviceModel() {
        return Build.MODEL;
    }
    
    
    protected String getSdkVer() {
        // Returns a code name, not a number; its value ends up in the OS element, while
        // getVerRelease ends up in the SDK element.
        return getVersionName(Build.VERSION.SDK_INT);
    }
    
    
    protected String getVerRelease() {
        return Build.VERSION.RELEASE;
    }
    
    
    /**
     * Only API levels 14 through 23 have names here. For example, API 19 gives "KITKAT", while API
     * 26 or API 13 gives "unknown".
     */
    private String getVersionName(int sdkVersion) {
        String ver = "";
        
        switch(sdkVersion) {
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            ver = "ICE_CREAM_SANDWICH";
            break;
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
            ver = "ICE_CREAM_SANDWICH_MR1";
            break;
        case Build.VERSION_CODES.JELLY_BEAN:
            ver = "JELLY_BEAN";
            break;
        case Build.VERSION_CODES.JELLY_BEAN_MR1:
            ver = "JELLY_BEAN_MR1";
            break;
        case Build.VERSION_CODES.JELLY_BEAN_MR2:
            ver = "JELLY_BEAN_MR2";
            break;
        case Build.VERSION_CODES.KITKAT:
            ver = "KITKAT";
            break;
        case Build.VERSION_CODES.LOLLIPOP:
            ver = "LOLLIPOP";
            break;
        case Build.VERSION_CODES.LOLLIPOP_MR1:
            ver = "LOLLIPOP_MR1";
            break;
        case Build.VERSION_CODES.M:
            ver = "M";
            break;
        default:
            ver = "unknown";
        }
        
        return ver;
    }
    
    
    /**
     * mkdir creates only the last folder and its result is not checked; the context argument is
     * not used. Without this folder, createNewFile in setNode throws IOException, and setNode only
     * prints it.
     */
    protected void createDirectory(Context context) {
        File root = new File(strDicPath);
        if(!root.exists()) {
            root.mkdir();
        }
        
        xmlFile = new File(strFilePath);
    }
    
    
    protected File getXmlFile() {
        if(xmlFile == null) {
            xmlFile = new File(strFilePath);
        }
        return xmlFile;
    }
    
    
    /**
     * Follows one of three paths. With no file, or a file readFile cannot turn into a document, it
     * writes a new document holding only this package and key, replacing whatever was there. If
     * the package element exists, it updates the APP with a matching key, or appends a new APP
     * when none matches. If the package element is missing, it adds one under the root.
     */
    protected void setNode(Context context, String appKey, String idx, String token) {
        try {
            String packageName = getPackageName(context);
            String model = getDeviceModel();
            String sdk = getSdkVer();
            String verRel = getVerRelease();
            
            File file = getXmlFile();
            // getXmlFile on the line above must run first, because readFile uses the xmlFile field
            // it sets.
            Document doc = readFile();
            
            // doc is null for an empty, missing or unparsable file, so a damaged file is
            // overwritten rather than repaired.
            if(!file.isFile() || doc == null) {
                file.createNewFile();

                XmlSerializer serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();

                serializer.setOutput(writer);
                serializer.startDocument(null, true);
                // Turns on indentation, so the written file contains whitespace text nodes between
                // elements; the later child loops skip those by name.
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

                serializer.startTag(null, "belnovex");
                // The package name is used as a tag name; dotted names such as a.b.c are valid XML
                // names.
                serializer.startTag(null, packageName);
                serializer.startTag(null, "APP");
                serializer.attribute("", "key", appKey);
                serializer.startTag(null, "IDX");
                serializer.text(idx);
                serializer.endTag(null, "IDX");
                serializer.startTag(null, "TOKEN");
                serializer.text(token);
                serializer.endTag(null, "TOKEN");
                serializer.startTag(null, "MODEL");
                serializer.text(model);
                serializer.endTag(null, "MODEL");
                serializer.startTag(null, "OS");
                serializer.text(sdk);
                serializer.endTag(null, "OS");
                serializer.startTag(null, "SDK");
                serializer.text(verRel);
                serializer.endTag(null, "SDK");
                serializer.endTag(null, "APP");
                serializer.endTag(null, packageName);
                serializer.endTag(null, "belnovex");
                serializer.endDocument();
                serializer.flush();

                FileOutputStream fos = new FileOutputStream(file);
                fos.write(writer.toString().getBytes());
                fos.close();
                
            } else {
                // getElementsByTagName searches the whole document in document order, so only the
                // first element with this name is considered.
                Node packageNode = doc.getElementsByTagName(packageName).item(0);
                
                if(packageNode != null && packageName.equals(packageNode.getNodeName())) {
                    NodeList appNodes = packageNode.getChildNodes();
                    
                    // The child list includes the whitespace text nodes, which fail the APP name
                    // check and are skipped.
                    for(int i =0; i<appNodes.getLength(); i++) {
                        Node appNode = appNodes.item(i);
                        
                        if(appNode.getNodeName().equals("APP")) {
                            // Every APP element is expected to carry a key attribute; if one lacks
                            // it, the NullPointerException is caught at the end of the method and
                            // the update is dropped.
                            if(appKey.equals(appNode.getAttributes().getNamedItem("key").getNodeValue())) {
                                NodeList childs = appNode.getChildNodes();
                                
                                for(int j=0 ; j<childs.getLength() ; j++) {
                                    Node childNode = childs.item(j);
                                    
                                    if ("IDX".equals(childNode.getNodeName())) {
                                        childNode.setTextContent(idx);
                                    } else if("TOKEN".equals(childNode.getNodeName())) {
                                        childNode.setTextContent(token);
                                    } else if ("MODEL".equals(childNode.getNodeName())) {
                                    childNode.setTextContent(model);  
                                    } else if ("OS".equals(childNode.getNodeName())) {
                                        childNode.setTextContent(sdk);
                                    } else if ("SDK".equals(childNode.getNodeName())) {
                                        childNode.setTextContent(verRel);
                                    }
                                }
                                // The loop keeps going after a match, so a second APP with the
                                // same key is also updated and the file is written again.
                                updateFile(doc, xmlFile);
                            } else if(!checkAppkey(packageName, appKey, xmlFile, doc)) {
                                NodeList ElementList = doc.getDocumentElement().getElementsByTagName(packageName);
                                
                                Element applicationKey = doc.createElement("APP");
                                applicationKey.setAttribute("key", appKey);
                                
                                
                                Element indexNumber = doc.createElement("IDX");
                                indexNumber.appendChild(doc.createTextNode(idx));
                                                        
                                Element deviceToken = doc.createElement("TOKEN");
                                deviceToken.appendChild(doc.createTextNode(token));
                                
                                Element deviceModel =  doc.createElement("MODEL");
                                deviceModel.appendChild(doc.createTextNode(model));
                                
                                Element android_os_version =  doc.createElement("OS");
                                android_os_version.appendChild(doc.createTextNode(sdk));
                                
                                Element android_version =  doc.createElement("SDK");
                                android_version.appendChild(doc.createTextNode(verRel));
                                                        
                                applicationKey.appendChild(indexNumber);
                                applicationKey.appendChild(deviceToken);
                                applicationKey.appendChild(deviceModel);
                                applicationKey.appendChild(android_os_version);
                                applicationKey.appendChild(android_version);
                                                        
                                // Appends to the first element named after the package below the
                                // root.
                                ElementList.item(0).appendChild(applicationKey);
                    
                                updateFile(doc, xmlFile);
                                // The child NodeList is live, so stopping here keeps the loop from
                                // visiting the APP it has just appended.
                                break;
                            }
                        }
                    }
                } else {
                    // No element for this package yet, so a package element with one APP is added
                    // as a new last child of the root.
                    Element root = doc.getDocumentElement();
                
                    Element pkName= doc.createElement(packageName);
                    Element applicationKey = doc.createElement("APP");
                    applicationKey.setAttribute("key", appKey);
                    
                    
                    Element indexNumber = doc.createElement("IDX");
                    indexNumber.appendChild(doc.createTextNode(idx));
                                            
                    Element deviceToken = doc.createElement("TOKEN");
                    deviceToken.appendChild(doc.createTextNode(token));
                    
                    Element deviceModel =  doc.createElement("MODEL");
                    deviceModel.appendChild(doc.createTextNode(model));
                    
                    Element android_os_version =  doc.createElement("OS");
                    android_os_version.appendChild(doc.createTextNode(sdk));
                    
                    Element android_version =  doc.createElement("SDK");
                    android_version.appendChild(doc.createTextNode(verRel));
                                            
                    applicationKey.appendChild(indexNumber);
                    applicationKey.appendChild(deviceToken);
                    applicationKey.appendChild(deviceModel);
                    applicationKey.appendChild(android_os_version);
                    applicationKey.appendChild(android_version);
                    
                    pkName.appendChild(applicationKey);
                    root.appendChild(pkName);
                    
                    updateFile(doc, xmlFile);
                }
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch(NullPointerException ine) {
            ine.printStackTrace();
        } 
    }
    
    
    /**
     * Returns null for a missing or empty file and for any parse or configuration error, because
     * every Throwable is caught. setNode reads null as "start a new file".
     */
    protected Document readFile() {
        Document doc = null;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // The file sits on shared storage; refuse document type declarations where the parser allows it
            try {
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Used when the parser rejects the doctype feature, so entity references are at
                // least not expanded.
                documentBuilderFactory.setExpandEntityReferences(false);
            }
            DocumentBuilder documentBuilder = null;
            
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            
            // File.length() is 0 for a file that does not exist, so a missing file gives null here
            // instead of a parse exception.
            if(xmlFile.length() != 0) {
                doc = documentBuilder.parse(xmlFile);
            } 
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        return doc;
    }
    
    
    /**
     * The default Transformer copies the whole DOM into the file, overwriting it. setNode always
     * passes xmlFile as the target. Transformer errors are printed and not reported to the caller.
     */
    protected void updateFile(Document doc, File file) {

        try {
            Source source = new DOMSource(doc);
            Result result = new StreamResult(file);

            // Write the DOM document to the file
            Transformer xformer;
            xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(source, result);
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        
    }

    
    /**
     * Returns true only when the first element named after the package has an APP child whose key
     * equals appKey. The file argument is not read. An APP without a key attribute throws inside
     * the loop, and the catch returns false even if a later APP would match.
     */
    protected boolean checkAppkey(String packageName, String appKey, File file, Document doc) {
        try {
            Node packageNode = doc.getElementsByTagName(packageName).item(0);
            
            if(packageNode == null || !packageName.equals(packageNode.getNodeName())) {
                return false;
            }
            
            NodeList appNodes = packageNode.getChildNodes();
    
            for(int i =0; i<appNodes.getLength(); i++) {
                Node appNode = appNodes.item(i);
                if("APP".equals(appNode.getNodeName()) && appNode.getAttributes() != null) {
                    if(appNode.getAttributes().getNamedItem("key").getNodeValue().equals(appKey)) {
                        return true;
                    }
                }
            }
        } catch(NullPointerException ne) {
            ne.printStackTrace();
            return false;
        }
        
        return false;
    }
    
    
    /**
     * If selectName is "PACKAGE", it returns the package element's name, or an empty string. With
     * mode 3 it returns appKey itself when an APP with that key exists. With mode 4 it returns the
     * text of the child named selectName under that APP. Any other case returns an empty string.
     * For example, with APP key="k" holding TOKEN t, calling with "k", "TOKEN" and 4 returns "t".
     */
    protected String getFileValue(Context context, String appKey, String selectName, int mode) {
        String packageName = getPackageName(context);
        Document readDoc = readFile();
        String returnValue = "";
        
        // A missing, empty or unparsable file gives an empty string.
        if(readDoc == null) {
            return "";
        }
            
        try {
            Node packageNode = readDoc.getElementsByTagName(packageName).item(0);
            
            if(selectName.equals("PACKAGE")) {
                if(packageNode != null) {
                    returnValue = packageNode.getNodeName();
                }
                return returnValue;
            }
            
            if(packageNode == null || !packageName.equals(packageNode.getNodeName())) {
                return returnValue;
            }
            
            NodeList appNodes = packageNode.getChildNodes();
            
            for(int i = 0; i < appNodes.getLength() ; i++) {
                Node appNode = appNodes.item(i);
        
                if("APP".equals(appNode.getNodeName())) {
                    if(mode == 3) {
                        if(appNode.getAttributes() != null) {
                            // An APP with no key attribute throws here; the catch below leaves
                            // returnValue as it was.
                            if(appKey.equals(appNode.getAttributes().getNamedItem("key").getNodeValue())) {
                                returnValue = appNode.getAttributes().getNamedItem("key").getNodeValue();
                                return returnValue;
                            }
                        }
                        continue;
                    }
                    
                    NodeList lists = appNode.getChildNodes();
                    
                    for(int j=0; j < lists.getLength(); j++) {
                        Node keyResultNode = lists.item(j);
                        
                        // Whitespace text nodes get past this check and are then rejected by the
                        // name comparison below.
                        if(keyResultNode.getTextContent() == null) {
                            continue;
                        }
                            
                        if(selectName.equals(keyResultNode.getNodeName()) && mode == 4
                                && appKey.equals(appNode.getAttributes().getNamedItem("key").getNodeValue())) {
                            returnValue = keyResultNode.getTextContent();
                            // This break leaves only the inner loop. The outer loop goes on, so if
                            // two APP elements share the key, the later one's value is returned.
                            break;
                        }
                    }
                } 
            }
        } catch(NullPointerException ne) {
            ne.printStackTrace();
        }
        return returnValue;
    }
}
