/*
 * Starts GetPushServices and inspects the views held by Robolectric's window manager. A start with
 * a "msg" extra must add exactly one application-overlay window that shows that text. Cancel must
 * remove the window and stop the service without starting anything, and OK must do the same and
 * also start MainActivity in a new, cleared task.
 */
package priletix.co.kr.ism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetPushServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private GetPushServices start() {
        Intent intent = new Intent(app, GetPushServices.class).putExtra("msg", "새 알림이 있습니다");
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as a first start
        // would.
        return Robolectric.buildService(GetPushServices.class, intent).create().startCommand(0, 1).get();
    }

    private List<View> overlay() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Lists the views that were added to the window manager and not yet removed; an empty list
        // means the overlay is gone.
        return windowManager.getViews();
    }

    @Test
    public void showsMessageAndCancelClosesOverlay() {
        GetPushServices service = start();
        assertEquals(1, overlay().size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) overlay().get(0).getLayoutParams()).type);
        assertEquals("새 알림이 있습니다", ((TextView) overlay().get(0).findViewById(R.id.msg)).getText().toString());

        overlay().get(0).findViewById(R.id.cancel_action).performClick();

        assertTrue(overlay().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startWithoutMessageOrRestartWithoutIntentShowsNoText() {
        GetPushServices service = Robolectric.buildService(GetPushServices.class, new Intent(app, GetPushServices.class))
                .create().startCommand(0, 1).get();
        // A second start with a null intent, as after a restart, must not crash, and the first
        // view's text stays empty.
        service.onStartCommand(null, 0, 2);

        assertEquals("", ((TextView) overlay().get(0).findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void okOpensMainActivityAndClosesOverlay() {
        GetPushServices service = start();

        overlay().get(0).findViewById(R.id.ok_action).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The flags must equal exactly these two, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertTrue(overlay().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
