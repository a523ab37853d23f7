/*
 * Checks SPUtility, which keeps typed app preferences and a registration XML file with one node
 * per package and app key. The file lives on disk and so outlives each test; the @Before step
 * deletes it and makes sure its directory exists, so that every test starts with no file. The
 * setNode tests cover creating the file, rewriting an empty one, updating a known key, adding
 * further keys and adding another package.
 */
package kr.co.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SPUtilityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SPUtility sp;

    @Before
    public void freshRegistrationFile() {
        sp = SPUtility.getInstance(app);
        File file = sp.getXmlFile();
        file.delete();
        // Ensures the file's directory exists before any test writes to it.
        sp.createDirectory(app);
    }

    @Test
    public void preferencesKeepTypedValuesAndSkipBlankKeysAndNullValues() {
        sp.saveApplicationPreference("count", 3);
        sp.saveApplicationPreference("enabled", true);
        sp.saveApplicationPreference("name", "ism");
        sp.saveApplicationPreference("since", 20261216L);
        // A blank key and a null value are not stored, as the contains checks below show.
        sp.saveApplicationPreference(" ", "blank");
        sp.saveApplicationPreference("nothing", null);

        assertEquals(3, sp.getApplicationPreference("count", 0));
        assertTrue(sp.getApplicationPreference("enabled", false));
        assertEquals("ism", sp.getApplicationPreference("name"));
        // A long comes back as a long, because a long default selects that getter.
        assertEquals(20261216L, sp.getApplicationPreference("since", 0L));
        assertTrue(sp.applicationPreferenceContains("name"));
        assertFalse(sp.applicationPreferenceContains(" "));
        assertFalse(sp.applicationPreferenceContains("nothing"));
    }

    @Test
    public void describesTheDevice() {
        // The package name of the Robolectric test application.
        assertEquals("priletix.co.kr.ism", sp.getPackageName(app));
        assertEquals(Build.MODEL, sp.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, sp.getVerRelease());
        // At the test's default SDK level the name is "unknown"; after SDK_INT is set to M, it
        // reads "M".
        assertEquals("unknown", sp.getSdkVer());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        assertEquals("M", sp.getSdkVer());
    }

    @Test
    public void firstSetNodeCreatesTheRegistrationFile() {
        // No file exists yet, so this call must create it.
        sp.setNode(app, "key-1", "7", "token-a");

        assertTrue(sp.getXmlFile().isFile());
        // Every field written by setNode is read back through the same package and app key.
        assertEquals("priletix.co.kr.ism", sp.getFileValue(app, "key-1", "PACKAGE", 4));
        assertEquals("key-1", sp.getFileValue(app, "key-1", "APP", 3));
        assertEquals("7", sp.getFileValue(app, "key-1", "IDX", 4));
        assertEquals("token-a", sp.getFileValue(app, "key-1", "TOKEN", 4));
        assertEquals(Build.MODEL, sp.getFileValue(app, "key-1", "MODEL", 4));
        assertEquals(sp.getSdkVer(), sp.getFileValue(app, "key-1", "OS", 4));
        assertEquals(Build.VERSION.RELEASE, sp.getFileValue(app, "key-1", "SDK", 4));
        // checkAppkey finds the key that was written and not one that was never written.
        assertTrue(sp.checkAppkey("priletix.co.kr.ism", "key-1", sp.getXmlFile(), sp.readFile()));
        assertFalse(sp.checkAppkey("priletix.co.kr.ism", "key-2", sp.getXmlFile(), sp.readFile()));
    }

    @Test
    public void setNodeWritesAnEmptyRegistrationFileAnew() throws Exception {
        // An existing empty file must not stop setNode; the index is read back afterwards.
        sp.getXmlFile().createNewFile();
        sp.setNode(app, "key-1", "7", "token-a");

        assertEquals("7", sp.getFileValue(app, "key-1", "IDX", 4));
    }

    @Test
    public void setNodeWithTheSameKeyUpdatesTheFile() {
        sp.setNode(app, "key-1", "7", "token-a");
        // A second call with the same key replaces both the index and the token.
        sp.setNode(app, "key-1", "8", "token-b");

        assertEquals("8", sp.getFileValue(app, "key-1", "IDX", 4));
        assertEquals("token-b", sp.getFileValue(app, "key-1", "TOKEN", 4));
    }

    @Test
    public void setNodeWithAnotherKeyAddsASecondApp() {
        sp.setNode(app, "key-1", "7", "token-a");
        // A new key adds a second app node beside the first and leaves the first node's values
        // intact.
        sp.setNode(app, "key-2", "9", "token-c");

        assertEquals("key-2", sp.getFileValue(app, "key-2", "APP", 3));
        assertEquals("9", sp.getFileValue(app, "key-2", "IDX", 4));
        assertEquals("7", sp.getFileValue(app, "key-1", "IDX", 4));

        // Updating one key changes only that node; the other node keeps its index and token.
        sp.setNode(app, "key-1", "8", "token-b");
        assertEquals("8", sp.getFileValue(app, "key-1", "IDX", 4));
        assertEquals("9", sp.getFileValue(app, "key-2", "IDX", 4));
        assertEquals("token-c", sp.getFileValue(app, "key-2", "TOKEN", 4));

        // A third key is added the same way, and the first two stay unchanged.
        sp.setNode(app, "key-3", "10", "token-e");
        assertEquals("10", sp.getFileValue(app, "key-3", "IDX", 4));
        assertEquals("token-e", sp.getFileValue(app, "key-3", "TOKEN", 4));
        assertEquals("9", sp.getFileValue(app, "key-2", "IDX", 4));
        assertEquals("token-c", sp.getFileValue(app, "key-2", "TOKEN", 4));
        assertEquals("token-b", sp.getFileValue(app, "key-1", "TOKEN", 4));
    }

    @Test
    public void setNodeForAnotherPackageAddsItsNode() {
        // Overriding only the package name makes setNode write a second package node into the same
        // file.
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        sp.setNode(app, "key-1", "7", "token-a");
        sp.setNode(other, "key-3", "11", "token-d");

        assertEquals("com.example.other", sp.getFileValue(other, "key-3", "PACKAGE", 4));
        assertEquals("11", sp.getFileValue(other, "key-3", "IDX", 4));
        assertEquals(Build.VERSION.RELEASE, sp.getFileValue(other, "key-3", "SDK", 4));
        // The first package's node survives the addition of the second package.
        assertEquals("7", sp.getFileValue(app, "key-1", "IDX", 4));
    }
}
