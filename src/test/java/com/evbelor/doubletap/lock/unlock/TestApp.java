/*
 * Static helpers that put the Robolectric environment into the states the tests need, as a user or
 * the system would. They write a settings file for the file-backed database through a system
 * property, remove the active network, set secure settings and usage stats for the permissions,
 * and reset AdManager2's static ad fields. nextActivity drives the main looper, where the stubs
 * post their answers, until an activity is started. events reads back the lines the analytics stub
 * logged. Every helper acts on the one application from RuntimeEnvironment, so calls must run
 * inside a Robolectric test.
 */
package com.evbelor.doubletap.lock.unlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import com.evbelor.ads.library.AdManager2;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** What the tests set up as a user or the system would: settings, permissions, network. */
final class TestApp {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The remote settings the Firebase replacement serves: the JSON tree under the root. */
    static void settings(String json) throws IOException {
        // Each call writes a new temp file, which is removed when the JVM exits. The property
        // stays set for later tests until another call replaces it or a test clears it.
        File file = File.createTempFile("settings", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.database.file", file.getPath());
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, getActiveNetworkInfo returns null, which is how the app sees
        // it is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void grantAccessibility() {
        // Both the master switch and the enabled-service list are set. The list entry has the form
        // <package>/<service class>.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/com.evbelor.doubletap.lock.unlock.AccessibilityServiceTyping");
    }

    /** Accessibility, usage access (a recent usage record) and drawing over other apps. */
    static void grantAll() {
        grantAccessibility();
        long now = System.currentTimeMillis();
        // A usage record from 60 s to 1 s ago, so a query over recent time finds usage by this
        // package.
        shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(app().getPackageName())
                        .setFirstTimeStamp(now - 60_000).setLastTimeStamp(now - 1_000).build());
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Runs the main looper, 100 ms at a time for up to 15 s, until an activity is started. */
    static Intent nextActivity() {
        // 150 rounds of 100 ms give at most 15 s. The check runs before each idle, so an activity
        // that has already started returns without advancing the clock.
        for (int i = 0; i < 150; i++) {
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // null when nothing started within 15 s; the update-dialog tests expect exactly this.
        return null;
    }

    /** Ad state as a fresh process has it, with this rewarded unit id in the settings. */
    static void freshAds(String rewardUnitId) throws Exception {
        // Private static fields are cleared by reflection. Each name must match an AdManager2
        // field, or getDeclaredField throws NoSuchFieldException.
        for (String name : new String[] {"rewardedAd", "admobInterstitial", "globalFacebookIntestrialAd"}) {
            Field field = AdManager2.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The reward unit is saved before initAds runs, so the initialisation reads the new id.
        AppPrefs.setRewardAd(app(), rewardUnitId);
        ((DoubleTapScreenLockUnlockApplication) app()).initAds();
    }

    /** The events the analytics stand-in wrote to the log. */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    static String className(Intent intent) {
        // Gives null both for no intent and for an implicit one; for example, the ACTION_VIEW link
        // intent has no component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
