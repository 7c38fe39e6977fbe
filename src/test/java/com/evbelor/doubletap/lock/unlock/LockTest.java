/*
 * Robolectric tests for the double-tap lock path, observed from outside. A tap is a MotionEvent
 * dispatched into the last view added to the window manager. A lock is a GLOBAL_ACTION_LOCK_SCREEN
 * recorded on the shadow of the test's AccessibilityServiceTyping. setUp resets the static typing
 * flag and ActivityBlank.current, grants every permission and makes this app the foreground one
 * through a usage event, the state in which locks are expected. Timing checks go through pause,
 * which advances both the looper and the wall clock.
 */
package com.evbelor.doubletap.lock.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The lock service, its notification's Lock action, the accessibility service, boot and shortcut. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * Built fresh for each test and also published as the static instance the app code reaches.
     * tearDown clears that static so no test sees the previous service.
     */
    private AccessibilityServiceTyping accessibility;

    @Before
    public void setUp() {
        // Static fields survive between tests in the same JVM, so both are reset before each test.
        DoubleTapLockService.isInteracting = false;
        ActivityBlank.current = null;
        TestApp.grantAll();
        accessibility = Robolectric.setupService(AccessibilityServiceTyping.class);
        AccessibilityServiceTyping.instance = accessibility;
        // With usage access granted, the usage events tell which app is in front: this one.
        shadowOf(TestApp.app().getSystemService(UsageStatsManager.class)).addEvent(TestApp.app().getPackageName(),
                System.currentTimeMillis() - 2_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @After
    public void tearDown() {
        AccessibilityServiceTyping.instance = null;
    }

    /**
     * Every lock is a global action on this service, so this list is the lock history; an empty
     * list means nothing locked.
     */
    private List<Integer> locks() {
        return shadowOf(accessibility).getGlobalActionsPerformed();
    }

    /**
     * Creates the service and delivers one start command (flags 0, start id 1), as the system
     * would; the overlay is read from the window manager afterward.
     */
    private static DoubleTapLockService startLockService() {
        return Robolectric.buildService(DoubleTapLockService.class).create().startCommand(0, 1).get();
    }

    /**
     * Takes the most recently added window view. getViews is reached through Shadow.extract, and
     * get throws if no view was added.
     */
    private static View overlay(Context service) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        return views.get(views.size() - 1);
    }

    /**
     * A single event at 0,0 with down and event times 0. ACTION_OUTSIDE stands for a touch outside
     * the overlay, and ACTION_DOWN for a press on it.
     */
    private static void tap(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** The tap windows are measured on the wall clock. */
    private static void pause(long millis) {
        // Looper time first so delayed tasks run, then a real sleep so the wall clock moves by the
        // same amount; an interruption fails the test.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void twoTapsWithin200msLock() {
        View overlay = overlay(startLockService());
        tap(overlay, MotionEvent.ACTION_OUTSIDE);
        // 20 ms between taps falls inside the 200 ms window, so exactly one lock is recorded.
        pause(20);
        tap(overlay, MotionEvent.ACTION_OUTSIDE);
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), locks());
    }

    @Test
    public void tapsFurtherApartWhileTypingOrOverAnotherAppDoNotLock() {
        // 250 ms apart is outside the window, so no lock.
        View overlay = overlay(startLockService());
        tap(overlay, MotionEvent.ACTION_OUTSIDE);
        pause(250);
        tap(overlay, MotionEvent.ACTION_OUTSIDE);
        assertTrue(locks().isEmpty());

        // While the typing flag is set, taps 50 ms apart still do nothing.
        DoubleTapLockService.isInteracting = true;
        pause(50);
        tap(overlay, MotionEvent.ACTION_DOWN);
        pause(50);
        tap(overlay, MotionEvent.ACTION_DOWN);
        assertTrue(locks().isEmpty());

        // Another package moved to the foreground 1 s ago, which is later than this app's event 2
        // s ago from setUp. It therefore counts as the front app, and the next pair must not lock.
        DoubleTapLockService.isInteracting = false;
        shadowOf(TestApp.app().getSystemService(UsageStatsManager.class)).addEvent("com.example.other",
                System.currentTimeMillis() - 1_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The 250 ms pause separates each new pair from the taps of the previous phase, so taps
        // cannot pair across phases.
        pause(250);
        tap(overlay, MotionEvent.ACTION_OUTSIDE);
        pause(20);
        tap(overlay, MotionEvent.ACTION_OUTSIDE);
        assertTrue(locks().isEmpty());

        // Usage access withdrawn, and no running task to read, as on newer Android.
        ShadowUsageStatsManager.reset();
        // The home intent resolves to another package while no usage events are left; a tap pair
        // must not lock in this state either.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        shadowOf(TestApp.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        pause(250);
        tap(overlay, MotionEvent.ACTION_OUTSIDE);
        pause(20);
        tap(overlay, MotionEvent.ACTION_OUTSIDE);
        assertTrue(locks().isEmpty());
    }

    @Test
    public void withoutAccessibilityATapPairTurnsBothModesOffAndAsksForPermissions() {
        // Tap mode is on, and accessibility is switched off only after the service starts, so the
        // state is read when the taps arrive.
        AppPrefs.setTapServiceEnabled(TestApp.app(), true);
        View overlay = overlay(startLockService());
        android.provider.Settings.Secure.putInt(TestApp.app().getContentResolver(),
                android.provider.Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        // Two immediate presses, close enough to count as a double tap, yet nothing locks. Instead
        // the tap-mode preference is turned off and a stopforeground command is started.
        tap(overlay, MotionEvent.ACTION_DOWN);
        tap(overlay, MotionEvent.ACTION_DOWN);
        assertTrue(locks().isEmpty());
        assertFalse(AppPrefs.isTapServiceEnabled(TestApp.app()));
        assertEquals("com.evbelor.doubletap.lock.unlock.stopforeground",
                shadowOf(TestApp.app()).getNextStartedService().getAction());
    }

    @Test
    public void theNotificationsLockActionLocks() throws Exception {
        DoubleTapLockService service = startLockService();
        // The notification's first action is Lock. Sending its PendingIntent delivers a broadcast,
        // and the 10 ms pause lets it run before the locks are counted.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lock", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        pause(10);
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), locks());
    }

    @Test
    public void theNotificationSwitchTakesTheServiceOutOfTheForegroundOrBack() {
        // The stopforegroundonly action with status false drops the foreground notification
        // without the service stopping itself, and the overlay stays attached.
        ServiceController<DoubleTapLockService> controller = Robolectric.buildService(DoubleTapLockService.class,
                new Intent().setAction("com.evbelor.doubletap.lock.unlock.stopforegroundonly").putExtra("status", "false"));
        DoubleTapLockService service = controller.create().startCommand(0, 1).get();
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertNotNull(overlay(service));

        // The same controller delivers a second command, start id 2, with status true, and the
        // notification returns on the same service instance.
        controller.withIntent(new Intent().setAction("com.evbelor.doubletap.lock.unlock.stopforegroundonly")
                .putExtra("status", "true")).startCommand(0, 2);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void inScreenOnModeADoubleTapOpensTheBlankScreenAndADoubleTapThereClosesIt() {
        // With the unlock preference on, a double tap starts ActivityBlank instead of locking.
        AppPrefs.setUnlockServiceEnabled(TestApp.app(), true);
        View overlay = overlay(startLockService());
        tap(overlay, MotionEvent.ACTION_DOWN);
        tap(overlay, MotionEvent.ACTION_DOWN);
        Intent blank = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(ActivityBlank.class.getName(), TestApp.className(blank));

        // Taps go to the blank screen's decor view: one tap alone leaves it open, and a second tap
        // 20 ms later finishes it.
        ActivityController<ActivityBlank> controller = Robolectric.buildActivity(ActivityBlank.class, blank).setup();
        View screen = controller.get().getWindow().getDecorView();
        tap(screen, MotionEvent.ACTION_DOWN);
        assertFalse(controller.get().isFinishing());
        pause(20);
        tap(screen, MotionEvent.ACTION_DOWN);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theUnlockOverlayStopsOnADoubleTap() {
        // Only create runs, with no start command; the overlay must already be attached as
        // TYPE_APPLICATION_OVERLAY.
        DoubleTapUnLockService service = Robolectric.buildService(DoubleTapUnLockService.class).create().get();
        View overlay = overlay(service);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        // 400 ms apart is too slow, so the second tap only opens a new pair. The third tap, 20 ms
        // after it, completes that pair and the service stops itself.
        tap(overlay, MotionEvent.ACTION_DOWN);
        pause(400);
        tap(overlay, MotionEvent.ACTION_DOWN);
        assertFalse(shadowOf(service).isStoppedBySelf());
        pause(20);
        tap(overlay, MotionEvent.ACTION_DOWN);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theAccessibilityServiceTracksTyping() {
        // Text and selection changes set the static flag; a click clears it.
        accessibility.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED));
        assertTrue(DoubleTapLockService.isInteracting);
        accessibility.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED));
        assertTrue(DoubleTapLockService.isInteracting);
        accessibility.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED));
        assertFalse(DoubleTapLockService.isInteracting);
    }

    @Test
    public void unlockingTheDeviceEndsTyping() {
        // The service is started first, because the flag reset is expected from the running
        // service receiving ACTION_USER_PRESENT.
        startLockService();
        DoubleTapLockService.isInteracting = true;
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        pause(10);
        assertFalse(DoubleTapLockService.isInteracting);
    }

    @Test
    public void theAccessibilityServiceTurnsBothModesOffWhenItIsNotEnabled() {
        AppPrefs.setTapServiceEnabled(TestApp.app(), true);
        AppPrefs.setUnlockServiceEnabled(TestApp.app(), true);
        // The enabled list names only another component, so this service counts as not enabled
        // even though it receives the event.
        android.provider.Settings.Secure.putString(TestApp.app().getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Service");
        accessibility.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED));
        assertFalse(AppPrefs.isTapServiceEnabled(TestApp.app()));
        assertFalse(AppPrefs.isUnlockServiceEnabled(TestApp.app()));
        // The permission prompt arrives as a started service carrying open=permissions, not as an
        // activity.
        Intent prompt = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals("permissions", prompt.getStringExtra("open"));
    }

    @Test
    public void bootStartsEachServiceWhosePreferenceIsOn() {
        // Only tap mode is on, so boot starts exactly one service and the second read of the
        // started-service queue is null.
        AppPrefs.setTapServiceEnabled(TestApp.app(), true);
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pause(10);
        assertEquals(DoubleTapLockService.class.getName(), TestApp.className(shadowOf(TestApp.app()).getNextStartedService()));
        assertNull(shadowOf(TestApp.app()).getNextStartedService());
    }

    @Test
    public void theScreenOffShortcutLocks() {
        // The shortcut activity sends the lock broadcast and finishes during setup; the 10 ms
        // pause delivers the broadcast to the lock path.
        ActivityController<ShortCutActivity> controller = Robolectric.buildActivity(ShortCutActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        pause(10);
        assertTrue(controller.get().isFinishing());
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), locks());
    }

    /**
     * Each event carries only its type, with no source or package set.
     */
    private static AccessibilityEvent event(int type) {
        AccessibilityEvent event = AccessibilityEvent.obtain();
        event.setEventType(type);
        return event;
    }
}
