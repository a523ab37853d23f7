/*
 * Shows an inflated dialog layout as a system overlay window and fills its message from the "msg"
 * extra of each start intent. onCreate adds the view once. Each onStartCommand sets the text,
 * reapplies the layout parameters and binds both buttons again. Either button removes the view and
 * stops the service; OK also opens MainActivity in a new, cleared task. Adding an overlay window
 * needs the draw-over-other-apps permission.
 */
package priletix.co.kr.ism;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GetPushServices extends Service
{
    ImageButton btnCancel, btnOK;
    WindowManager mWindowManager;
    LinearLayout linearLayout;
    TextView tvMsg;
    /**
     * Set once in onCreate and reused in onStartCommand, so the updated layout keeps the same
     * window type.
     */
    int windowType;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.get_push_dialog, null);

        btnCancel = linearLayout.findViewById(R.id.cancel_action);
        btnOK = linearLayout.findViewById(R.id.ok_action);
        tvMsg = linearLayout.findViewById(R.id.msg);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // From Android O onward, overlay windows must use TYPE_APPLICATION_OVERLAY; earlier
        // releases use TYPE_PHONE.
        windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_FOCUSABLE sends key input to the window underneath, while touches on the view
        // still reach its buttons.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;
        // With CENTER gravity, x shifts the window 100 pixels from the center.
        params.x = 100;

        mWindowManager.addView(linearLayout, params);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // A null intent, no extras or a missing "msg" all give empty text; a non-string extra is
        // shown through toString.
        String msg  = intent != null && intent.getExtras() != null && intent.getExtras().get("msg") != null ? intent.getExtras().get("msg").toString() : "";
        tvMsg.setText(msg);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;
        params.x = 100;

        // Depends on the view that onCreate added; updateViewLayout does not add it.
        mWindowManager.updateViewLayout(linearLayout, params);

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The view is removed here because onDestroy does not remove it.
                mWindowManager.removeView(linearLayout);
                stopSelf();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(GetPushServices.this, MainActivity.class);
                // A Service is not an activity context, so starting an activity needs NEW_TASK,
                // and CLEAR_TASK only takes effect together with NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                mWindowManager.removeView(linearLayout);
                stopSelf();
            }
        });

        // The default result lets the system restart the service after it is killed, with a null
        // intent, which is why msg handles null.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
