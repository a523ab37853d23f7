/*
 * Exercises NetworkUtility end to end against a PushServer started on the port of WEB_Domain,
 * under Robolectric. Every request goes through call(), which passes a fresh Result as the
 * listener and pumps the main looper until that listener records a completion or an error. Each
 * test instance builds its own random device token, so tests that register, tag or mark pushes on
 * the shared server do not see each other's device state; app-wide counts are shared, which is why
 * the report test compares before and after. The last tests force failures: no network, and a port
 * where nothing listens.
 */
package kr.co.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

import kr.co.belnovex.android.NetworkUtility.NetworkArrayListener;
import kr.co.belnovex.android.NetworkUtility.NetworkBitmapListener;
import kr.co.belnovex.android.NetworkUtility.NetworkContentListener;
import kr.co.belnovex.android.NetworkUtility.NetworkDataListener;
import kr.co.belnovex.android.NetworkUtility.NetworkDeviceListener;
import kr.co.belnovex.android.NetworkUtility.NetworkObjectContentListener;
import kr.co.belnovex.android.NetworkUtility.NetworkObjectListener;
import kr.co.belnovex.android.dataset.DeviceInfo;
import kr.co.belnovex.android.dataset.PushContent;
import kr.co.belnovex.android.dataset.PushList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilityTest {

    private static final String APP_ID = PushServer.APP_ID;
    private static final String APP_KEY = PushServer.APP_KEY;
    /**
     * Static so the server is started only once per run; JUnit makes a new instance for every
     * test, and each one would otherwise try to start it again on a port already taken.
     */
    private static boolean standInStarted;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new random value per test instance keeps device records apart on the shared server.
     */
    private final String device = "device-" + UUID.randomUUID();
    /**
     * Rebuilt before every test, so no state in one instance carries over to the next.
     */
    private NetworkUtility network;

    /** Takes every listener shape and keeps what the last onComplete and onError gave, and where onError ran. */
    static class Result implements NetworkDeviceListener, NetworkDataListener, NetworkObjectListener, NetworkArrayListener,
            NetworkContentListener, NetworkObjectContentListener, NetworkBitmapListener {
        /**
         * Volatile because the callbacks may run on a thread other than the polling one, and
         * call() reads these fields in its loop.
         */
        volatile String code, message, errorCode, errorMessage;
        volatile Object data;
        volatile Integer total, totalpage;
        volatile boolean errorOnMain;

        /**
         * Every onComplete funnels here; code is written last so that once call() sees it as
         * non-null, the data and counts written before it are visible too.
         */
        private void complete(String code, String message, Object data, Integer total, Integer totalpage) {
            this.data = data;
            this.total = total;
            this.totalpage = totalpage;
            this.message = message;
            this.code = code;
        }

        /**
         * Overloads without paging pass null for total and totalpage, so both stay null for such
         * calls.
         */
        public void onComplete(String code, String message, String tokenIdx) { complete(code, message, tokenIdx, null, null); }
        public void onComplete(String code, String message, ArrayList<?> lists, Integer total, Integer totalpage) { complete(code, message, lists, total, totalpage); }
        public void onComplete(String code, String message, JSONObject info, Integer total, Integer totalpage) { complete(code, message, info, total, totalpage); }
        public void onComplete(String code, String message, JSONArray lists, Integer total, Integer totalpage) { complete(code, message, lists, total, totalpage); }
        public void onComplete(String code, String message, Object data) { complete(code, message, data, null, null); }
        public void onComplete(String code, String message, JSONObject object) { complete(code, message, object, null, null); }
        public void onComplete(String code, String message, Bitmap bmp) { complete(code, message, bmp, null, null); }

        public void onError(String code, String message) {
            // Records which thread delivered the error; the no-network and absent-server tests
            // require the main thread.
            errorOnMain = Looper.myLooper() == Looper.getMainLooper();
            errorMessage = message;
            // Written last for the same reason that code is written last in complete.
            errorCode = code;
        }

        /**
         * A cancel sets neither code nor errorCode, so call() would end in its "no callback"
         * failure.
         */
        public void onCancel() {
        }
    }

    /** Makes the request and runs the main looper, where AsyncTask delivers, until a callback came. */
    private Result call(Consumer<Result> request) throws InterruptedException {
        Result result = new Result();
        request.accept(result);
        // Twenty seconds from now; after that the test fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (result.code == null && result.errorCode == null) {
            if (System.currentTimeMillis() > end) fail("no callback");
            // Callbacks posted to the main looper run only when it is idled here; without this
            // step no callback would arrive.
            shadowOf(Looper.getMainLooper()).idle();
            // A short sleep gives the background work time before the next pass.
            Thread.sleep(5);
        }
        return result;
    }

    @Before
    public void startStandIn() throws Exception {
        if (!standInStarted) {
            // A domain without an explicit port would give -1 here, so WEB_Domain must name its
            // port for the server to listen where the endpoints point.
            PushServer.main(new String[] {String.valueOf(URI.create(GCMConstants.WEB_Domain).getPort())});
            standInStarted = true;
        }
        network = new NetworkUtility(app);
    }

    private String register(String device) throws InterruptedException {
        // The token index comes back as the data of onComplete; any code other than "200" fails
        // the calling test at once.
        Result registered = call(l -> network.setDevice(APP_ID, APP_KEY, device, l));
        assertEquals("200", registered.code);
        return (String) registered.data;
    }

    private JSONObject deviceInfo(String device) throws InterruptedException {
        // The cast picks the overload that delivers a raw JSONObject; Result implements every
        // listener type, so without the cast the call would be ambiguous.
        return (JSONObject) call(l -> network.getDeviceInfo(APP_ID, APP_KEY, device, (NetworkObjectListener) l)).data;
    }

    private ArrayList<?> pushList(String device) throws InterruptedException {
        // This listener type gets the typed list, so its entries can be cast to PushList.
        return (ArrayList<?>) call(l -> network.getPushList(APP_ID, APP_KEY, device, (NetworkDataListener) l)).data;
    }

    @Test
    public void registersChangesTokenAndReadsDeviceBack() throws Exception {
        String tokenIdx = register(device);
        assertFalse(tokenIdx.isEmpty());
        String newToken = device + "-new";
        // The new token is tied to the registration through the index that setDevice returned.
        assertEquals("200", call(l -> network.chgDeviceToken(APP_ID, APP_KEY, newToken, tokenIdx, l)).code);

        Result typed = call(l -> network.getDeviceInfo(APP_ID, APP_KEY, newToken, (NetworkDataListener) l));
        // The typed listener delivers a list of DeviceInfo, here with exactly one entry and a
        // total of 1.
        DeviceInfo info = (DeviceInfo) ((ArrayList<?>) typed.data).get(0);
        assertEquals(APP_KEY, info.appkey);
        assertEquals("A", info.device_type);
        assertEquals(1, (int) typed.total);
        assertEquals("A", deviceInfo(newToken).getString(DeviceInfo.DEVICE_TYPE));

        // After the change, the old token no longer finds a device: the code is not "200" and
        // there is no data.
        Result oldToken = call(l -> network.getDeviceInfo(APP_ID, APP_KEY, device, (NetworkObjectListener) l));
        assertFalse("200".equals(oldToken.code));
        assertNull(oldToken.data);
        // An unknown index is refused with a non-200 code as well.
        assertFalse("200".equals(call(l -> network.chgDeviceToken(APP_ID, APP_KEY, device, "no-such-idx", l)).code));
    }

    @Test
    public void givesPushListWholeInBothShapesAndPaged() throws Exception {
        register(device);
        Result typed = call(l -> network.getPushList(APP_ID, APP_KEY, device, (NetworkDataListener) l));
        // The same list arrives as typed PushList objects or as the raw JSON array, depending on
        // the type of the listener.
        Result raw = call(l -> network.getPushList(APP_ID, APP_KEY, device, (NetworkArrayListener) l));

        // A newly registered device sees three pushes, P001 to P003, in that order.
        assertEquals(3, (int) typed.total);
        PushList first = (PushList) ((ArrayList<?>) typed.data).get(0);
        assertEquals("P001", first.msgTag);
        assertEquals("공지", first.title);
        assertEquals("N", first.opened);
        assertEquals(3, ((JSONArray) raw.data).length());
        assertEquals("P003", ((JSONArray) raw.data).getJSONObject(2).getString(PushList.MSGTAG));

        // With both numbers set to 2 and three pushes in all, there are two pages and the second
        // holds only P003, while total still counts all three.
        Result page = call(l -> network.getPushListPage(APP_ID, APP_KEY, device, 2, 2, (NetworkDataListener) l));
        assertEquals(3, (int) page.total);
        assertEquals(2, (int) page.totalpage);
        assertEquals(1, ((ArrayList<?>) page.data).size());
        assertEquals("P003", ((PushList) ((ArrayList<?>) page.data).get(0)).msgTag);
    }

    @Test
    public void givesPushContentWithImagePathMadeFullUrl() throws Exception {
        register(device);
        PushContent content = (PushContent) call(l -> network.getPushContent(APP_ID, APP_KEY, device, "P002", "I",
                (NetworkContentListener) l)).data;
        JSONObject raw = (JSONObject) call(l -> network.getPushContent(APP_ID, APP_KEY, device, "P002", "I",
                (NetworkObjectContentListener) l)).data;

        assertEquals("이벤트", content.title);
        assertEquals("https://app-server.example/mobile/event/2", content.link);
        // The image path is expected as a full URL starting with WEB_Domain, identical in the
        // typed and raw forms.
        assertEquals(GCMConstants.WEB_Domain + "/images/push.png", content.imgUrl);
        assertEquals(content.imgUrl, raw.getString(PushContent.IMGURL));
        assertEquals("P002", raw.getString(PushContent.MSGTAG));
    }

    @Test
    public void checkedPushShowsOpenedForThatDeviceOnly() throws Exception {
        String other = device + "-other";
        register(device);
        // A second device is registered to show that the opened flag is kept per device.
        register(other);

        assertEquals("200", call(l -> network.checkPush(APP_ID, APP_KEY, device, "A", "P001", "T", l)).code);

        // Only P001 of the checking device turns "Y"; its other pushes and the other device's
        // pushes stay "N".
        assertEquals("Y", ((PushList) pushList(device).get(0)).opened);
        assertEquals("N", ((PushList) pushList(device).get(1)).opened);
        assertEquals("N", ((PushList) pushList(other).get(0)).opened);
    }

    @Test
    public void countsAppOpenAndCloseInReportAndGivesAppInfo() throws Exception {
        register(device);
        // The counts are read first because other tests on the same server may already have opened
        // or closed the app.
        JSONObject before = (JSONObject) call(l -> network.getAppReport(APP_ID, APP_KEY, l)).data;

        assertEquals("200", call(l -> network.setOpenApp(APP_ID, APP_KEY, device, "A", "20261216101500", l)).code);
        assertEquals("200", call(l -> network.setCloseApp(APP_ID, APP_KEY, device, "A", "20261216102000", l)).code);
        assertEquals("200", call(l -> network.setOpenApp(APP_ID, APP_KEY, device, "A", "20261216103000", l)).code);

        JSONObject after = (JSONObject) call(l -> network.getAppReport(APP_ID, APP_KEY, l)).data;
        // Two opens and one close raise the counts by exactly two and one.
        assertEquals(before.getInt("opens") + 2, after.getInt("opens"));
        assertEquals(before.getInt("closes") + 1, after.getInt("closes"));
        JSONObject info = (JSONObject) call(l -> network.getAppInfo(APP_ID, APP_KEY, l)).data;
        assertEquals(PushServer.APP_NAME, info.getString("name"));
    }

    @Test
    public void turnsPushOffAndOn() throws Exception {
        register(device);
        // Turning push off shows activity "D" in the device info, and turning it on again shows
        // "A".
        assertEquals("200", call(l -> network.setBePushApp(APP_ID, APP_KEY, device, false, l)).code);
        assertEquals("D", deviceInfo(device).getString(DeviceInfo.ACTIVITY));
        assertEquals("200", call(l -> network.setBePushApp(APP_ID, APP_KEY, device, true, l)).code);
        assertEquals("A", deviceInfo(device).getString(DeviceInfo.ACTIVITY));
    }

    @Test
    public void setsRemovesAndListsTags() throws Exception {
        register(device);
        assertEquals("200", call(l -> network.setTag(APP_ID, APP_KEY, device, "sports", l)).code);
        assertEquals("200", call(l -> network.setTag(APP_ID, APP_KEY, device, "news", l)).code);
        assertEquals("200", call(l -> network.removeTag(APP_ID, APP_KEY, device, "sports", l)).code);

        // After two tags are set and one is removed, one tag remains, "news", with a total of 1.
        Result tags = call(l -> network.getTagList(APP_ID, APP_KEY, device, "A", l));
        assertEquals(1, (int) tags.total);
        assertEquals("news", ((JSONArray) tags.data).getString(0));
    }

    @Test
    public void setsAndRemovesIdentity() throws Exception {
        register(device);
        assertEquals("200", call(l -> network.setIdentity(APP_ID, APP_KEY, device, "member01", l)).code);
        assertEquals("member01", deviceInfo(device).getString(DeviceInfo.IDENTITY));
        assertEquals("200", call(l -> network.removeIdentity(APP_ID, APP_KEY, device, l)).code);
        // After removal the identity key is still present and holds an empty string.
        assertEquals("", deviceInfo(device).getString(DeviceInfo.IDENTITY));
    }

    @Test
    public void decodesPushImagesAndRefusesUrlsThatAreNotHttp() throws Exception {
        register(device);
        Bitmap attached = (Bitmap) call(l -> network.getPushImage(APP_ID, APP_KEY, device, "P002", l)).data;
        // The image is decoded into a Bitmap; one fetch checks the width and the other the height,
        // both against 8.
        assertEquals(8, attached.getWidth());
        Bitmap byUrl = (Bitmap) call(l -> network.getPushImageURL(GCMConstants.WEB_Domain + "/images/push.png", l)).data;
        assertEquals(8, byUrl.getHeight());

        // A blank URL and a non-http scheme are both refused with error code "100".
        assertEquals("100", call(l -> network.getPushImageURL(" ", l)).errorCode);
        assertEquals("100", call(l -> network.getPushImageURL("ftp://example.com/a.png", l)).errorCode);
    }

    @Test
    public void reportsNoNetworkToTheListenerOfTheCall() throws Exception {
        // Clearing the active network makes NetworkInfo report no connection for every instance
        // built on this context.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Result info = call(l -> network.getAppInfo(APP_ID, APP_KEY, l));
        assertEquals("인터넷이 연결되지 않았습니다.", info.errorMessage);
        // The no-network error must come through onError on the main thread.
        assertTrue(info.errorOnMain);
        Result image = call(l -> new NetworkUtility(app).getPushImage(APP_ID, APP_KEY, device, "P002", l));
        Result byUrl = call(l -> new NetworkUtility(app).getPushImageURL(GCMConstants.WEB_Domain + "/images/push.png", l));
        // Waiting and idling once more lets any late callback arrive, so the null codes below show
        // that no success followed the error.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("인터넷이 연결되지 않았습니다.", image.errorMessage);
        assertNull(image.code);
        assertEquals("인터넷이 연결되지 않았습니다.", byUrl.errorMessage);
        assertNull(byUrl.code);
    }

    @Test
    public void wrongAppKeyGivesServerCode() throws Exception {
        // A wrong app key still completes through onComplete, with a non-200 code and a message,
        // not through onError.
        Result wrong = call(l -> network.setDevice(APP_ID, "wrong-key", device, l));
        assertFalse("200".equals(wrong.code));
        assertNotNull(wrong.message);
    }

    @Test
    public void absentServerGives400AndLeavesInstanceUsable() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Result absent = call(l -> network.getPushImageURL("http://localhost:" + closedPort + "/push.png", l));
        // An unreachable server reports "400" through onError on the main thread, and onComplete
        // never runs.
        assertEquals("400", absent.errorCode);
        assertTrue(absent.errorOnMain);
        assertNull(absent.code);

        // The same instance must still serve requests after that failure.
        assertEquals("200", call(l -> network.getAppInfo(APP_ID, APP_KEY, l)).code);
    }
}
