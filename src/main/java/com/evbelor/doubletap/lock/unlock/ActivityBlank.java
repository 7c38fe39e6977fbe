/*
 * Full-screen black activity that is shown in place of locking the device. It keeps the screen on
 * at zero brightness and closes on a double tap or whenever it is paused. The static current
 * points at the instance while it is resumed, and the lock service reads it to decide whether taps
 * should count. On destroy a wake lock is taken briefly so that the display wakes as the blank
 * screen goes away.
 */
package com.evbelor.doubletap.lock.unlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ActivityBlank extends Activity implements View.OnTouchListener {

    public static Activity current;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private long lastTouchTime = 0;

    private WindowManager.LayoutParams createBlockerParams() {
        // The window fills the screen, shows over the keyguard, turns the screen on and keeps it
        // on, with brightness 0 so the display looks off.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        while (true) {
            try {
                params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
                params.screenBrightness = 0;
                params.alpha = 1.0f;
                params.flags =

                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
                params.format = PixelFormat.RGB_565;
                return params;
            } catch (Exception e) {

                startActivity(new Intent(ActivityBlank.this, MainActivity.class));
                finish();
                e.printStackTrace();
                continue;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        ImmersiveModeHelper.enableImmersiveMode(this);
        getWindow().getAttributes().screenBrightness = 0;
        getWindow().setAttributes(createBlockerParams());
        getWindow().getDecorView().setOnTouchListener(this);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock uses ACQUIRE_CAUSES_WAKEUP and ON_AFTER_RELEASE, so acquiring and
        // releasing it at once in onDestroy wakes the display and leaves it on briefly.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLock");

    }

    @Override
    protected void onDestroy() {
        current = null;
        if (wakeLock != null) {
            wakeLock.acquire();
            wakeLock.release();
            current = null;

        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the activity for any reason ends it, so it does not stay behind in the back
        // stack.
        finish();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = ActivityBlank.this;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Two ACTION_DOWN events no more than 300 ms apart close the activity, and any other event
        // restarts the timer. For example, a down at 1000, an up at 1080 and a down at 1250
        // measure the gap from the up, giving 170 ms, so the activity finishes.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && System.currentTimeMillis() - lastTouchTime <= 300) {
            // Action on double tap.

            lastTouchTime = 0;
            finish();
        } else {
            lastTouchTime = System.currentTimeMillis();
        }

        return true;
    }
}
