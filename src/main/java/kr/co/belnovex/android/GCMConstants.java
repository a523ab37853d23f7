/*
 * Builds every push endpoint once, at class load, by appending a fixed path to WEB_Domain, and
 * offers one debug-log helper. All fields are static finals computed together, so the system
 * property must be set before the class is first touched; a later change leaves every URL as it
 * was. The tests read the port back out of WEB_Domain so that their server listens where these
 * URLs point.
 */
package kr.co.belnovex.android;

import android.util.Log;

/**
 * Push server addresses used by NetworkUtility. WEB_Domain is a setting: the system property
 * belnovex.domain, http://localhost:8080 when it is not set.
 */
public class GCMConstants {
	
	/**
	 * Read only once, during class initialisation; the value must carry scheme, host and any port
	 * but no trailing slash, since each path below already starts with one.
	 */
	public static final String WEB_Domain = System.getProperty("belnovex.domain", "http://localhost:8080");
	
	public static final String WEB_SETDEVICE_URL = WEB_Domain + "/push/setDevice";
	public static final String WEB_CHGDEVICETOKEN_URL = WEB_Domain + "/push/chgDeviceToken";
	public static final String WEB_GETPUSHLIST_URL = WEB_Domain + "/push/getPushList";
	public static final String WEB_GETPUSHLISTPAGE_URL = WEB_Domain + "/push/getPushListPage";
	public static final String WEB_GETPUSHCONTENT_URL = WEB_Domain + "/push/getPushContent";
	public static final String WEB_CHECKPUSH_URL = WEB_Domain + "/push/checkPush";
	public static final String WEB_OPENAPP_URL = WEB_Domain + "/push/openApp";
	public static final String WEB_CLOSEAPP_URL = WEB_Domain + "/push/closeApp";
	public static final String WEB_SETBEPUSH_URL = WEB_Domain + "/push/setBePush";
	public static final String WEB_ATTACHEDIMAGE_URL = WEB_Domain + "/push/attachedImage";
	public static final String WEB_GETDEVICEINFO_URL = WEB_Domain + "/push/getDeviceInfo";
	public static final String WEB_SETTAG_URL = WEB_Domain + "/push/setTag";
	public static final String WEB_REMOVETAG_URL = WEB_Domain + "/push/removeTag";
	public static final String WEB_GETTAGLIST_URL = WEB_Domain + "/push/getTagList";
	public static final String WEB_SETIDENTITY_URL = WEB_Domain + "/push/setIdentity";
	public static final String WEB_REMOVEIDENTITY_URL = WEB_Domain + "/push/removeIdentity";
	public static final String WEB_GETAPPINFO_URL = WEB_Domain + "/push/getAppInfo";
	public static final String WEB_GETAPPREPORT_URL = WEB_Domain + "/push/getAppReport";
	
	/**
	 * Every message goes out at debug level under one fixed tag.
	 */
	public static void showLog(String message) {
		Log.d("BelnoVex", message);
	}
}
