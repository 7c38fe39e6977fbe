/*
 * Keeps an activity's navigation bar hidden with immersive-sticky system UI flags:
 * enableImmersiveMode sets them once and installs a decor-view listener that sets them again after
 * a visibility change, while applyImmersiveFlags only sets them.
 */
package com.evbelor.doubletap.lock.unlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;

public class ImmersiveModeHelper {

    /**
     * Hides the navigation bar and re-applies the flags whenever the
     * fullscreen flag gets cleared (KitKat and above only).
     */
    public static void enableImmersiveMode(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applyImmersiveFlags(activity);
            activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Since applyImmersiveFlags does not include
                            // SYSTEM_UI_FLAG_FULLSCREEN, the flags are reapplied on any change
                            // where that bit is clear.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                applyImmersiveFlags(activity);
                            }
                        }
                    });
        }
    }

    /**
     * Lint's API check is silenced here, so a direct caller must itself ensure KitKat or above, as
     * enableImmersiveMode does.
     */
    @SuppressLint("NewApi")
    public static void applyImmersiveFlags(final Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
