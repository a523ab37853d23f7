/*
 * Drives MainActivity through its consent dialog, permission request, phone-number post to the
 * WebView, back handling and link routing. Consent is kept in SharedPreferences under "Preferences
 * name", key "key", value "confirm"; launch(true) seeds it so that the dialog is skipped.
 * PostingWebView replaces Robolectric's WebView shadow so the posted URL and body can be checked,
 * and link routing is tested by calling the activity's WebViewClient directly.
 */
package priletix.co.kr.ism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * Applies the shadow to every WebView created in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class MainActivityTest {

    /** Robolectric's WebView shadow records loadUrl but not postUrl. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Stored as UTF-8 text so the form body can be compared as a plain string.
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> launch(boolean consented) {
        if (consented) {
            // commit writes synchronously, so the value is in place before the activity is
            // created.
            app.getSharedPreferences("Preferences name", Context.MODE_PRIVATE).edit().putString("key", "confirm").commit();
        }
        // setup takes the activity through create, start and resume, so the dialog or the
        // permission request has already happened when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.Webview);
    }

    private PostingWebView postedBy(MainActivity activity) {
        return Shadow.extract(webView(activity));
    }

    private void assertPermissionsRequested(MainActivity activity) {
        // Only the latest request is inspected, and the order matters: phone state first, then
        // phone numbers.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, requested[0]);
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS, requested[1]);
    }

    @Test
    public void firstLaunchConsentSetsUpWebViewStoresConsentAndAsksPermissions() {
        MainActivity activity = launch(false).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Accepting turns on JavaScript, stores consent and then asks for the permissions.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertEquals("confirm", app.getSharedPreferences("Preferences name", Context.MODE_PRIVATE).getString("key", null));
        assertPermissionsRequested(activity);
    }

    @Test
    public void firstLaunchRefusalFinishesAndIsDestroyedWithoutCrash() {
        ActivityController<MainActivity> controller = launch(false);
        // The neutral button refuses; the activity finishes, and taking it through destroy
        // afterwards must not throw.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void laterLaunchSkipsDialogAndAsksPermissions() {
        MainActivity activity = launch(true).get();

        // With consent already stored, no dialog was ever shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertPermissionsRequested(activity);
    }

    private PostingWebView grantWithLineNumber(String number) {
        // The permissions are granted and the line number is set before launch, and the result
        // callback is then called directly, since no real request is answered under test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
        MainActivity activity = launch(true).get();
        activity.onRequestPermissionsResult(123,
                new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return postedBy(activity);
    }

    @Test
    public void grantedPermissionsPostKoreanNumberWithLeadingZeroToIndexPage() {
        // Worked example: the +82 prefix before 1012345678 is replaced by 0, giving 01012345678,
        // which is posted as mytel to the index page.
        PostingWebView web = grantWithLineNumber("+821012345678");

        assertEquals("https://app-server.example:40008/mobile/index.asp", web.postedUrl);
        assertEquals("mytel=01012345678", web.postedData);
    }

    @Test
    public void grantedPermissionsPostOtherNumberAsItIsToMobilePage() {
        // A number without the +82 prefix is posted unchanged, and to the mobile page instead of
        // the index page.
        PostingWebView web = grantWithLineNumber("01099998888");

        assertEquals("https://app-server.example:40008/mobile/", web.postedUrl);
        assertEquals("mytel=01099998888", web.postedData);
    }

    @Test
    public void backKeyGoesBackInWebViewWhenItCan() {
        MainActivity activity = launch(true).get();
        // With history available, back must call goBack exactly once and report the key as
        // handled.
        postedBy(activity).setCanGoBack(true);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, postedBy(activity).getGoBackInvocations());
    }

    @Test
    public void backPressAsksBeforeLeavingAndOkFinishes() {
        MainActivity activity = launch(true).get();
        // Both the down and the up event are sent, as a real press would send them; the exit
        // question appears, and the activity finishes only after OK.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_exit), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void resolvable(String url) {
        // Registers one resolvable activity for VIEW of exactly this URL, so the package manager
        // finds a handler only for that URL.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void linksDialOpenSearchAppOrItsMarketPageAndLoadTheRest() {
        MainActivity activity = launch(true).get();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Clears what the launch started, so nextStarted sees only the intents from the links
        // below.
        shadowOf(app).clearNextStartedActivities();

        // A tel: link is handled by opening the dialer with the same number instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        // From here on, starting an intent that nothing resolves fails, so the app-scheme link
        // falls back to its market page, which is the only URL that resolves.
        shadowOf(app).checkActivities(true);
        String market = "market://details?id=com.nhn.android.search";
        resolvable(market);

        assertTrue(client.shouldOverrideUrlLoading(web, "naversearchapp://search?q=x"));
        assertEquals(market, nextStarted().getDataString());

        // Once the app link itself resolves, it is opened directly instead of the market page.
        resolvable("naversearchapp://search?q=y");
        assertTrue(client.shouldOverrideUrlLoading(web, "naversearchapp://search?q=y"));
        assertEquals("naversearchapp://search?q=y", nextStarted().getDataString());

        // An https link returns false, so the WebView loads it itself and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app-server.example:40008/mobile/"));
        assertNull(nextStarted());
    }
}
