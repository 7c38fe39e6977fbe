/*
 * Launches the app under Robolectric from SplashActivity and reports the resulting main screen as
 * console output instead of assertions. The Firebase settings property is set only if it is not
 * already given. The looper is advanced in slices until the splash starts another activity. That
 * intent is then replayed into MainActivity. The recursive print writes out visible texts and
 * switch states, and the laid-out decor view is drawn into a bitmap and written as a PNG.
 */
package com.evbelor.doubletap.lock.unlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start as Android makes it, run by hand (see the README), not a test: the manifest's
 * Application, then the launcher activity, with the Firebase replacement reading
 * stubs/firebase-settings.json. It runs the main looper until MainActivity shows, prints each
 * activity reached and the main screen's texts and switches, and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A value passed on the command line takes precedence; the stub file is only the default.
        if (System.getProperty("firebase.database.file") == null) {
            System.setProperty("firebase.database.file", "stubs/firebase-settings.json");
        }
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Activity: " + activity.getClass().getSimpleName());
        Intent next = null;
        // Up to 100 slices of 100 ms of looper time, so the splash gets at most 10 simulated
        // seconds; the loop stops as soon as a started activity appears.
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // If the splash never moves on, the run prints this and returns without failing.
        if (next == null) {
            System.out.println("No activity after " + activity.getClass().getSimpleName());
            return;
        }
        // The started intent is replayed into MainActivity whatever class it targeted, so only its
        // action and extras carry over.
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // One more simulated second lets the main screen's posted work settle before it is read.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        System.out.println("Activity: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() produced. A zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; the target folder must already
        // exist or the stream constructor throws.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, and an invisible view is skipped together with its whole
     * subtree. CompoundButton is tested before TextView because it is a TextView subclass, so a
     * switch prints its state rather than its label. Empty texts are left out.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CompoundButton) {
            System.out.println("  switch: " + (((CompoundButton) view).isChecked() ? "on" : "off"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
