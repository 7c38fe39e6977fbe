/*
 * Robolectric tests of SplashActivity's start path. Each test writes a JSON tree for the
 * file-backed Firebase database, builds the activity and runs the main looper with
 * TestApp.nextActivity until an activity starts. The versions under MultiAds.update decide between
 * going straight to MainActivity, a mandatory update dialog with no cancel, and an optional one
 * whose cancel goes on. The other MultiAds keys are expected to land in AppPrefs and AdManager2.
 * Offline, with no settings file, or with unreadable JSON, the splash still ends at MainActivity,
 * and only the missing-file case shows a toast.
 */
package com.evbelor.doubletap.lock.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evbelor.ads.library.AdManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The start: remote settings, the update prompt, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * A fragment without braces that start splices into MultiAds. The ids match the forms the ad
     * stubs fill: ca-app-pub-1/2 fits ca-app-pub-<digits>/<digits> and 11_22 fits
     * <digits>_<digits>.
     */
    private static final String ADS = "\"MediationType\":\"admob\",\"AlternativeMediationType\":\"admob\","
            + "\"Admob\":{\"Intestrial\":\"ca-app-pub-1/2\",\"Banner1\":\"ca-app-pub-1/4\",\"RewardAd\":\"ca-app-pub-1/3\"},"
            + "\"Facebook\":{\"Intestrial\":\"11_22\",\"Banner\":\"11_33\"}";

    /**
     * Serves {"MultiAds":{<fragment>}}; for example, a fragment "x":1 gives {"MultiAds":{"x":1}}.
     * It returns null if no activity starts within nextActivity's 15 s, which the update-dialog
     * tests rely on.
     */
    private static Intent start(String multiAds) throws Exception {
        TestApp.settings("{\"MultiAds\":{" + multiAds + "}}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        return TestApp.nextActivity();
    }

    @Test
    public void settingsWithNoUpdateReachMainActivity() throws Exception {
        // These version pairs pass only if the app's own version is at least 1.0 and below 1.1.
        // With 1.0 in both fields, no dialog is shown.
        Intent next = start("\"update\":{\"mandatoryVersion\":\"1.0\",\"optionalVersion\":\"1.0\"}");
        assertEquals(MainActivity.class.getName(), TestApp.className(next));
    }

    @Test
    public void mandatoryUpdateHasNoCancelAndItsButtonOpensTheLink() throws Exception {
        // A mandatory version of 2.0 is above the app's version, so a dialog blocks the start, and
        // navigationlink is the page its button opens.
        Intent next = start("\"update\":{\"mandatoryVersion\":\"2.0\",\"optionalVersion\":\"1.0\",\"navigationlink\":\"https://example.org/app\"}");
        // Nothing starts while the dialog is up: nextActivity spends its whole 15 s and gives
        // null.
        assertNull(next);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next = TestApp.nextActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://example.org/app", next.getDataString());
    }

    @Test
    public void optionalUpdateCanBeCancelledToMainActivity() throws Exception {
        // Only the optional version, 1.1, is above the app's, so the dialog shows and nothing
        // starts until its cancel is clicked.
        assertNull(start("\"update\":{\"mandatoryVersion\":\"1.0\",\"optionalVersion\":\"1.1\"}"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), TestApp.className(TestApp.nextActivity()));
    }

    @Test
    public void remoteSettingsLandInPreferences() throws Exception {
        Context context = TestApp.app();
        start(ADS + ",\"ShowAdsStatus\":\"T\"");
        assertEquals("admob", AppPrefs.getAdType(context));
        // getFallbackAdType must still give admob after this field is overwritten, so the value
        // comes from the saved preference and not from the field alone.
        AppPrefs.fallbackAdType = "facebook"; // the cached field as a new process starts
        assertEquals("admob", AppPrefs.getFallbackAdType(context));
        assertEquals("ca-app-pub-1/2", AppPrefs.getInterstitial(context));
        assertEquals("11_22", AppPrefs.getFbInterstitial(context));
        // The banner ids go to AdManager2's globals rather than to AppPrefs: Admob.Banner1 and
        // Facebook.Banner.
        assertEquals("ca-app-pub-1/4", AdManager2.INSTANCE.getGlobaladmobBanner());
        assertEquals("11_33", AdManager2.INSTANCE.getGlobalfacebookbanner());
        assertTrue(AppPrefs.isAdsShown(context));

        // "T" turns ads on and lowercase "t" turns them off, so the status comparison is
        // case-sensitive.
        start("\"ShowAdsStatus\":\"t\"");
        assertFalse(AppPrefs.isAdsShown(context));
    }

    @Test
    public void removedAdsStayOffWhateverTheSettingsSay() throws Exception {
        Context context = TestApp.app();
        AppPrefs.setAdsShown(context, false);
        // The purchase flag is written straight into the app's preferences file, and it must
        // outrank ShowAdsStatus "T".
        context.getSharedPreferences("DoubleTap_ScreenLock_Appz", Context.MODE_PRIVATE).edit()
                .putBoolean("ads_removed_bought", true).commit();
        start("\"ShowAdsStatus\":\"T\"");
        assertFalse(AppPrefs.isAdsShown(context));
    }

    @Test
    public void offlineTheSplashGoesOnWithoutTheSettings() throws Exception {
        TestApp.offline();
        assertEquals(MainActivity.class.getName(), TestApp.className(start(ADS)));
        // The ad type stays facebook, the value held without settings, which shows that the served
        // admob tree was never applied offline.
        assertEquals("facebook", AppPrefs.getAdType(TestApp.app()));
    }

    @Test
    public void unansweredSettingsGoOnAfterTheTimeoutWithAnError() throws Exception {
        // System properties outlive a test, so the file named by an earlier test is cleared; the
        // database then never answers.
        System.clearProperty("firebase.database.file");
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // Nothing has started after 8 s, so the timeout is longer than 8 s. nextActivity then
        // finds the start within a further 15 s, which places the timeout under 23 s.
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), TestApp.className(TestApp.nextActivity()));
        assertEquals(TestApp.app().getString(R.string.internet_error_firebase), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableSettingsGoOnToMainActivity() throws Exception {
        TestApp.settings("{not json");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), TestApp.className(TestApp.nextActivity()));
        // A cancelled read goes on quietly: no toast is shown, unlike the timeout case.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
