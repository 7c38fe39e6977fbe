/*
 * Service that covers the screen with a full-size overlay showing a drawable and, on a double tap,
 * stops itself, which removes the overlay in onDestroy. isRunning tells other components whether
 * it is alive, and the lock paths stop this service after locking.
 */
package com.evbelor.doubletap.lock.unlock;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class DoubleTapUnLockService extends Service implements View.OnTouchListener {


    public static volatile boolean isRunning;

    private WindowManager windowManager;
    private View overlayView;
    private long lastTouchTime = 0;

    private WindowManager.LayoutParams createOverlayParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        while (true) {
            try {
                // From Android 8 (O) only TYPE_APPLICATION_OVERLAY takes touches over other apps.
                params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;

                params.screenBrightness = 0;
                params.alpha = 1.0f;
                // FLAG_NOT_FOCUSABLE lets key input pass to windows behind, while the full-screen
                // view still receives the touches.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.format = PixelFormat.TRANSLUCENT;
                return params;
            } catch (Exception e) {

                startActivity(new Intent(DoubleTapUnLockService.this, MainActivity.class));

                e.printStackTrace();
                continue;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        isRunning = true;

        overlayView = new LinearLayout(this);
        overlayView.setBackgroundResource(R.drawable.icon_tnm);
        overlayView.setOnTouchListener(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayView, createOverlayParams());

    }

    @Override
    public void onDestroy() {

        if (windowManager != null) {
            windowManager.removeView(overlayView);
        }
        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service, and with it the overlay, if its
        // process is killed.
        return Service.START_STICKY;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Uses the same 300 ms rule as the blank activity: a down at 0, an up at 90 and a down at
        // 250 measure 160 ms from the up, so the service stops. Any other event restarts the
        // timer.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && System.currentTimeMillis() - lastTouchTime <= 300) {
            // Action on double tap.

            lastTouchTime = 0;
            stopSelf();
        } else {
            lastTouchTime = System.currentTimeMillis();
        }

        // Returning true consumes every touch on the overlay.
        return true;
    }


}
