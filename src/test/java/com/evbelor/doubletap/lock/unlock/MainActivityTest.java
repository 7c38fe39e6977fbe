/*
 * Robolectric tests for MainActivity's controls. They click real views and read back preferences,
 * started services and activities, pinned shortcuts, dialogs and logged events. Screen-on mode,
 * the shortcut and uninstall first go through a CommonDialogFragment prompt. Its positive button
 * starts a rewarded ad whose outcome depends on the unit given to TestApp.freshAds: REWARD fills
 * and REWARD_UNIT does not. Every click is followed by a looper idle so posted work runs before
 * the checks.
 */
package com.evbelor.doubletap.lock.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evbelor.ads.library.AdManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/** The main screen's switches and rows, with the rewarded-ad gate in front of three of them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The rewarded unit these tests expect to fill; REWARD_UNIT is the one expected to fail.
     */
    private static final String REWARD = "ca-app-pub-1/3";
    private MainActivity main;

    /**
     * Runs the full lifecycle through resume; tests set preferences and ads before calling it.
     */
    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Drains the main looper after the click so posted results, dialogs and started intents exist
     * before the test reads them.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds the ad prompt by its fragment tag and throws if no such fragment is present.
     */
    private TextView gateButton(int id) {
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        return dialog.getView().findViewById(id);
    }

    /** Watch on the ad prompt, then the ad plays out. */
    private void watchAd() {
        gateButton(R.id.btn_positive_dialog).performClick();
        // Five seconds of looper time covers loading, showing and closing the ad, and then the
        // gated action.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    private static List<ShortcutInfo> pinned() {
        return TestApp.app().getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    @Test
    public void screenOffSwitchWithPermissionsStartsTheLockServiceInTheForeground() {
        // With every permission granted, the switch turns tap mode on directly and starts
        // DoubleTapLockService. The started intent is then run through a real service to check the
        // Lock action in its notification.
        TestApp.grantAll();
        start();
        click(R.id.screen_off_switch);
        assertTrue(AppPrefs.isTapServiceEnabled(main));
        Intent started = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(DoubleTapLockService.class.getName(), TestApp.className(started));
        ServiceController<DoubleTapLockService> service =
                Robolectric.buildService(DoubleTapLockService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Lock", notification.actions[0].title.toString());

        // Back from the usage access screen, which returns no OK, with access granted: all stays on.
        main.onActivityResult(222, Activity.RESULT_CANCELED, null);
        assertTrue(AppPrefs.isTapServiceEnabled(main));
        // The lock service is started again on return, not stopped.
        assertEquals(DoubleTapLockService.class.getName(), TestApp.className(shadowOf(TestApp.app()).getNextStartedService()));

        // Switching off sends stopforeground to the running service, which then stops itself.
        click(R.id.screen_off_switch);
        Intent stop = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals("com.evbelor.doubletap.lock.unlock.stopforeground", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void screenOffSwitchWithoutPermissionsOpensThePermissionsScreen() {
        // Without grantAll the switch stays off and PermissionsActivity opens instead.
        start();
        click(R.id.screen_off_switch);
        assertFalse(AppPrefs.isTapServiceEnabled(main));
        assertEquals(PermissionsActivity.class.getName(), TestApp.className(shadowOf(TestApp.app()).getNextStartedActivity()));
    }

    @Test
    public void screenOnModeTurnsOnAfterTheAdAndTheWarning() throws Exception {
        TestApp.grantAll();
        TestApp.freshAds(REWARD);
        start();
        // The click alone only opens the ad prompt. Unlock mode stays off until the ad is watched
        // and the warning is accepted.
        click(R.id.screen_on_switch);
        assertFalse(AppPrefs.isUnlockServiceEnabled(main));
        watchAd();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppPrefs.isUnlockServiceEnabled(main));
        // Turning screen-on mode on also turns tap mode on.
        assertTrue(AppPrefs.isTapServiceEnabled(main));
        assertFalse(AppPrefs.isWarningDialogShown(main));
    }

    @Test
    public void theShortcutIsPinnedAfterTheAd() throws Exception {
        TestApp.freshAds(REWARD);
        start();
        click(R.id.rel_shortcut);
        assertTrue(pinned().isEmpty());
        watchAd();
        // The progress layout is hidden again once the ad flow ends. The pinned shortcut targets
        // ShortCutActivity and carries the label Screen Off.
        assertEquals(View.GONE, main.findViewById(R.id.lay_pb).getVisibility());
        ShortcutInfo shortcut = pinned().get(0);
        assertEquals("Screen Off", shortcut.getShortLabel().toString());
        assertEquals(ShortCutActivity.class.getName(), TestApp.className(shortcut.getIntent()));
    }

    @Test
    public void uninstallAsksToDeleteThePackageAfterTheAdAndLogsIt() throws Exception {
        TestApp.freshAds(REWARD);
        start();
        click(R.id.rel_uninstall);
        // After the prompt is accepted, tasks run one at a time, at most 20, only until the
        // rewarded ad is ready. This lets the unit be swapped before the background reload starts.
        gateButton(R.id.btn_positive_dialog).performClick();
        for (int i = 0; i < 20 && !AdManager2.INSTANCE.isRewardedAdReady(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        AdManager2.INSTANCE.setGlobaladmobReward("REWARD_UNIT"); // the next ad, loaded in the background, does not fill
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Exactly one ACTION_DELETE for this package is started; the null check shows the failing
        // reload started no second one.
        Intent delete = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + main.getPackageName(), delete.getDataString());
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
        List<String> events = TestApp.events();
        assertTrue(events.contains("uninstall_app_click"));
        // The data event name carries a suffix, so only its prefix is matched; the event list is
        // the failure message.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("uninstall_app_data")));
    }

    @Test
    public void aHomeAdThatLoadsOnARetryWaitsForTheUser() throws Exception {
        // Only create runs. The home ad fails on REWARD_UNIT, loads on a retry once REWARD is set,
        // and still stays unshown because no user asked for it.
        AppPrefs.setAdType(TestApp.app(), "admob");
        TestApp.freshAds("REWARD_UNIT");
        main = Robolectric.buildActivity(MainActivity.class).create().get();
        AdManager2.INSTANCE.setGlobaladmobReward(REWARD); // settings with the right unit arrive meanwhile
        ShadowLooper.idleMainLooper();
        assertTrue(AdManager2.INSTANCE.isRewardedAdReady());
        assertFalse(TestApp.events().toString(), TestApp.events().contains("admob_reward_ad_show"));
    }

    @Test
    public void aRewardedAdAnsweringAfterItsScreenIsGoneIsNotShown() throws Exception {
        TestApp.freshAds("REWARD_UNIT");
        start();
        // Each pass points the ads at a unit and starts a load for a screen held only weakly, then
        // clears that reference before the looper runs. The first unit fails and the second fills,
        // and neither ad shows because its screen is gone.
        for (String unit : new String[] {"REWARD_UNIT", REWARD}) {
            AdManager2.INSTANCE.setGlobaladmobReward(unit);
            WeakReference<Activity> screen = new WeakReference<>(main);
            // Kotlin function types called from Java must return Unit.INSTANCE.
            AdManager2.INSTANCE.loadReward("home_screen", screen, () -> Unit.INSTANCE, shown -> Unit.INSTANCE,
                    () -> Unit.INSTANCE, true);
            screen.clear(); // the screen is closed and collected while the ad loads
            ShadowLooper.idleMainLooper();
        }
        assertTrue(AdManager2.INSTANCE.isRewardedAdReady());
        assertFalse(TestApp.events().contains("admob_reward_ad_show"));
    }

    @Test
    public void withNoAdOnlineTheActionRunsAnyway() throws Exception {
        // With a failing unit while online, the shortcut is still pinned after the ad gives up,
        // exactly once.
        TestApp.freshAds("REWARD_UNIT");
        start();
        click(R.id.rel_shortcut);
        watchAd();
        assertEquals(1, pinned().size());
    }

    @Test
    public void withNoAdOfflineOnlyAMessageShows() throws Exception {
        TestApp.freshAds("REWARD_UNIT");
        start();
        // With the same failing unit but offline, nothing is pinned and the prompt's description
        // switches to an internet-connection message.
        TestApp.offline();
        click(R.id.rel_shortcut);
        watchAd();
        assertTrue(pinned().isEmpty());
        assertTrue(gateButton(R.id.txt_description).getText().toString().contains("internet connection"));
    }

    @Test
    public void rateShareAndFeedbackStartTheirIntents() {
        start();
        click(R.id.rel_rate);
        // The rate click opens the store page for this package and marks the app as rated.
        Intent rate = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().contains("id=com.evbelor.doubletap.lock.unlock"));
        assertTrue(AppPrefs.isAppRated(main));

        click(R.id.rel_share);
        Intent share = shadowOf(TestApp.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Checkout " + main.getString(R.string.app_name)));

        click(R.id.rel_feedback);
        // The share and feedback intents are wrapped in a chooser's EXTRA_INTENT. The mailto data
        // carries the app version URL-encoded, here 1.0.
        Intent mail = shadowOf(TestApp.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getDataString().contains("App%20Version%20%3A%201.0"));
    }

    @Test
    public void theSixthBackPressAsksForARatingUntilRated() {
        // A count of 4 becomes 5 on back, and the app exits. The next start at 5 shows the rating
        // dialog instead, and Quit exits and resets the count to 0. Once rated, a count of 5
        // neither triggers the dialog nor rises.
        AppPrefs.setAppRatedCount(TestApp.app(), 4);
        start();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(5, AppPrefs.getAppRatedCount(main));

        start();
        main.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertFalse(main.isFinishing());
        TextView quit = rate.findViewById(R.id.btn_cancel);
        assertEquals(main.getString(R.string.Quit), quit.getText().toString());
        quit.performClick();
        assertTrue(main.isFinishing());
        assertEquals(0, AppPrefs.getAppRatedCount(main));

        AppPrefs.setAppRatedCount(TestApp.app(), 5);
        AppPrefs.setAppRated(TestApp.app(), true);
        start();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(5, AppPrefs.getAppRatedCount(main));
    }

    @Test
    public void theAutoStartPopupsEnableRemembersItWasShown() {
        // The manufacturer set here makes the settings row show the Autostart popup. Its text is
        // checked in full, and its two StyleSpans must cover exactly Autostart and then Settings.
        ShadowBuild.setManufacturer("xiaomi");
        start();
        click(R.id.rel_lay_settings);
        Dialog popup = ShadowDialog.getLatestDialog();
        Spanned text = (Spanned) popup.<TextView>findViewById(R.id.tv_upgrade_account).getText();
        assertEquals("Please enable Autostart for this app so that double tap keeps working after a restart."
                + " Tap Enable to open Settings.", text.toString());
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals("Autostart", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
        assertEquals("Settings", text.subSequence(text.getSpanStart(bold[1]), text.getSpanEnd(bold[1])).toString());
        // Enable records that the popup was shown and dismisses it.
        popup.findViewById(R.id.btn_upgrade).performClick();
        assertTrue(AppPrefs.isAutoStartSettingsShown(main));
        assertFalse(popup.isShowing());
    }

    @Test
    public void laterOnTheAdPromptRunsNothing() throws Exception {
        TestApp.freshAds(REWARD);
        start();
        click(R.id.rel_shortcut);
        // Later closes the prompt with no ad: after five seconds nothing is pinned and no activity
        // has started.
        gateButton(R.id.btn_negative_dialog).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(pinned().isEmpty());
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
    }
}
