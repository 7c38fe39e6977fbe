/*
 * Foreground service that watches for double taps through a 2×2 pixel overlay window that is told
 * of touches outside itself, then locks the screen or shows the blank activity. A touch passes
 * from onTouch to handleTouch, which pairs down or outside events within 200 ms, and then to
 * shouldHandleTap, which drops taps while isInteracting is set and, when ads are allowed, accepts
 * them only over this app or a home screen. onStartCommand builds the ongoing notification with a
 * Lock action and registers a receiver that clears isInteracting on unlock. A start with the
 * "stopforeground" action stops the service.
 */
package com.evbelor.doubletap.lock.unlock;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class DoubleTapLockService extends Service implements View.OnTouchListener {
    /**
     * True from onCreate until onDestroy; other components can read it.
     */
    public static volatile boolean isRunning;
    private ImageView overlayView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams overlayParams;
    private Notification notification;
    private boolean isForeground;
    /**
     * Filled once in onCreate; when usage access is available, taps are accepted only while one of
     * these packages is in front.
     */
    private List<String> packageWhitelist;
    private UnlockBroadCasteReceiver unlockReceiver = null;
    private IntentFilter userPresentFilter = null;

    /**
     * Set by the accessibility service while text changes and cleared on ACTION_USER_PRESENT;
     * while it is true, no tap counts.
     */
    public static boolean isInteracting = false;

    /**
     * Serves both as the foreground notification id and as the request code of the Lock action's
     * PendingIntent.
     */
    private int notificationId = 101;

    private void removeOverlay() {
        try {
            // The view is hidden before removal and nulled afterwards, so a second call does
            // nothing.
            if (overlayView != null) {

                overlayView.setVisibility(View.GONE);
                windowManager.removeView(overlayView);
                overlayView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PendingIntent createLockPendingIntent() {
        Intent intent = NotificationLockService.createLockIntent(this, notificationId);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and refreshes its
        // extras on each start.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Action string shared with NotificationLockService, which reacts only to broadcasts carrying
     * it.
     */
    public static String lockAction = "www.sample-action.example";
    private PendingIntent lockPendingIntent = null;
    NotificationManager notificationManager;


    private Bitmap launcherIcon;

    NotificationCompat.Action lockNotificationAction = null;

    private void lockScreen() {

        // If accessibility is missing on Android 9+, both features are switched off and this
        // service is stopped instead of locking.
        if (handleAccessibilityMissing()) {
            return;
        }
        // With the unlock feature on, a double tap shows the black activity instead of the real
        // lock, and a double tap there closes it again.
        if (AppPrefs.isUnlockServiceEnabled(this)) {
            startActivity(new Intent(this, ActivityBlank.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {

            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    // On Android 9+ the lock goes through the accessibility service's global
                    // action instead of device admin, and the unlock overlay is stopped
                    // afterwards.
                    AccessibilityServiceTyping.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                    stopService(new Intent(this, DoubleTapUnLockService.class));
                    return;

                }


                DevicePolicyManager manager = (DevicePolicyManager) this.getSystemService(DEVICE_POLICY_SERVICE);
                // Older versions lock through device policy, which needs this app to be an active
                // device admin; without it lockNow throws, and the error is only logged.
                manager.lockNow();
                stopService(new Intent(this, DoubleTapUnLockService.class));


            } catch (Exception e) {


                e.printStackTrace();
            }

        }

    }


    // Tap Handling.

    private volatile int tapCount = 0;
    /**
     * Together with tapCount, this holds a half-finished double tap between touch events.
     */
    private volatile long lastTapTime = 0;


    private boolean handleAccessibilityMissing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !AdConfigReader.INSTANCE.isAccessibilityServiceEnabled(this)) {
            AppPrefs.setUnlockServiceEnabled(this, false);
            AppPrefs.setTapServiceEnabled(this, false);

            sendPermissionsPrompt();
            return true;

        }
        return false;
    }

    private void handleTouch(MotionEvent event) {


        // FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside the tiny overlay as ACTION_OUTSIDE, so
        // taps elsewhere on the screen arrive that way.
        boolean isDetectableEvent = (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                || (event.getAction() == MotionEvent.ACTION_DOWN);

        if (!isDetectableEvent) {
            return;
        }

        if (!shouldHandleTap()) {
            return;
        }

        if (tapCount == 0) {
            // W8 for another click.
            tapCount++;
            lastTapTime = System.currentTimeMillis();
        } else {

            long currentTimeMillis = System.currentTimeMillis();
            long eventDelta = currentTimeMillis - lastTapTime;

            // Suppose the first tap is at 1000 ms. A second tap at 1150 ms gives 150, which is
            // within 200, so the screen locks and the state resets. A second tap at 1300 ms gives
            // 300, so that tap becomes the new first tap.
            if (eventDelta > 200) {


                // Long time between two taps, set the second Tap as the first.
                tapCount = 1;
                lastTapTime = currentTimeMillis;
            } else {


                // Double tap Completed.
                tapCount = 0;
                lastTapTime = 0;

                lockScreen();
            }
        }
    }

    private boolean shouldHandleTap() {

        // While text is being edited, no tap counts, so quick taps while typing do not lock the
        // screen.
        if (isInteracting) {
            return false;
        }

        // When ads are not allowed, taps count over any app; the foreground checks below apply
        // only when ads are allowed.
        if (!AppPrefs.isAdsAllowed(DoubleTapLockService.this)) {
            return true;
        }
        boolean shouldHandleTap = false;

        // Above KitKat watch, when usage access is granted, the foreground package reported by
        // UsageAccessHelper must be in packageWhitelist.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !UsageAccessHelper.isUsageAccessDenied(this)) {


            String currentApp = UsageAccessHelper.getForegroundPackageName(this);

            System.out.println(currentApp);

            if (currentApp != null && packageWhitelist.contains(currentApp)) {
                shouldHandleTap = true;
            }

        } else {

            // Otherwise a tap counts while the blank activity is resumed, while this app is on
            // top, or while a home screen is on top, checked in that order.
            if (ActivityBlank.current != null) {
                shouldHandleTap = true;


            } else if (isAppForeground()) {

                shouldHandleTap = true;

            } else if (isLauncherForeground()) {


                shouldHandleTap = true;

            }


        }
        return shouldHandleTap;
    }


    private void addOverlay() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The 2×2 window at the top-left corner takes no focus and does not block touches to
            // other windows, yet it is told of touches outside itself; Android 8+ requires
            // TYPE_APPLICATION_OVERLAY for such windows.
            overlayParams = new WindowManager.LayoutParams(2, 2, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        } else {
            overlayParams = new WindowManager.LayoutParams(2, 2, WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        }

        overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowManager.addView(overlayView, overlayParams);
        overlayView.setVisibility(View.VISIBLE);
    }

    private void stopForegroundIfNeeded() {
        if (isForeground) {
            stopForeground(true);
        }
    }

    public boolean isLauncherForeground() {

        String foregroundApp = getTopPackage(this);
        String homePackagestr = getDefaultHomePackage(this);

        boolean shouldHandle = false;


        // An empty foreground package means no. When the default home resolves to "android", as
        // when no single default launcher is chosen, any package containing ".home" or "launcher"
        // counts; otherwise it must equal the default home package, ignoring case.
        shouldHandle = !foregroundApp.isEmpty() && (

                homePackagestr.equalsIgnoreCase("android")
                        ? (foregroundApp.toLowerCase().contains(".home") || foregroundApp.toLowerCase().contains("launcher"))
                        : foregroundApp.equalsIgnoreCase(homePackagestr));

        return shouldHandle;

    }

    public String getDefaultHomePackage(Context context) {

        Intent homeIntent = new Intent("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.HOME");
        // Resolves the activity that would answer a HOME intent with MATCH_DEFAULT_ONLY and
        // returns its package.
        return context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
    }

    private List<String> getWhitelistedPackages() {

        List<String> whiteListPackages = new ArrayList<String>();
        // The list starts with this app's package, adds the package of each home activity, and
        // adds "android" once if it is absent; a package that offers several home activities
        // appears more than once.
        whiteListPackages.add(getPackageName());

        // Add every installed home screen app.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);


        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(startMain, 0);

        for (int i = 0; i < resolveInfoList.size(); i++) {
            whiteListPackages.add(resolveInfoList.get(i).activityInfo.packageName);
        }
        if (!whiteListPackages.contains("android")) {

            whiteListPackages.add("android");
        }
        return whiteListPackages;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        isRunning = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        packageWhitelist = getWhitelistedPackages();


        for (int i = 0; i < packageWhitelist.size(); i++) {
            Log.v("tracking_packkss ", " " + packageWhitelist.get(i));
        }

        // The overlay's own onTouchEvent returns false and the listener also returns false, so
        // each event reaches handleTouch and none is consumed.
        overlayView = new AppCompatImageView(this) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        overlayView.setBackgroundColor(Color.TRANSPARENT);


        overlayView.setOnTouchListener(this);

        // If the overlay cannot be added, such as when drawing over other apps is not permitted,
        // MainActivity is opened in a new task.
        try {
            //create overlay
            addOverlay();
        } catch (Exception e) {

            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // Cleanup runs in this order: overlay, all notifications, unlock receiver, then foreground
        // state; the notification and receiver steps are each guarded so that their failures are
        // only logged.
        if (overlayView != null) {

            removeOverlay();
        }

        try {
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        try
        {

            if (unlockReceiver != null)
            {
                unregisterReceiver(unlockReceiver);


            }

        }
        catch (Exception e)
        {

          e.printStackTrace();
        }


        stopForegroundIfNeeded();
    }

    protected boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is fetched, and an empty list gives false.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        ComponentName topActivity = tasks.get(0).topActivity;
        String topPackage = topActivity.getPackageName();
        if (topPackage.equalsIgnoreCase(getPackageName()))
            return true;

        return false;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public String getTopPackage(Context context) {

        // An empty string is returned when no task is listed, and isLauncherForeground treats that
        // as not on a home screen.
        String currentApp = "";
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return currentApp;
        }

        ComponentName topActivity = tasks.get(0).topActivity;

        currentApp = topActivity.getPackageName();

        return currentApp;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A "stopforeground" start ends the service; with the "open" extra it first shows a
            // toast on Android 9+ asking for permissions.
            if (intent != null &&

                    intent.getAction() != null &&

                    intent.getAction().equalsIgnoreCase("com.evbelor.doubletap.lock.unlock.stopforeground")) {

                if (intent.hasExtra("open")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Toast.makeText(this, "Please enable all mandatory permissions to have better performance.", Toast.LENGTH_SHORT).show();
                    }

                }

                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The notification switch's "false" takes the service out of the foreground and its
        // notification away; the overlay keeps running.
        if (intent != null && "com.evbelor.doubletap.lock.unlock.stopforegroundonly".equals(intent.getAction())
                && "false".equals(intent.getStringExtra("status"))) {
            stopForeground(true);
            return START_STICKY;
        }

        // The notification is built on Android 8+, or on earlier versions when the preference says
        // to show it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || AppPrefs.isNotificationDisplayed(this)) {


            Intent notificationIntent = new Intent(this, MainActivity.class);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |

                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,

                    notificationIntent, 0);


            launcherIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            Bitmap scaledLargeIcon = Bitmap.createScaledBitmap(launcherIcon, 128, 128, false);

            NotificationCompat.Builder mBuilder;

            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }



            // Uses channel "service_channel" at IMPORTANCE_MIN and hidden on the lock screen;
            // creating a channel that already exists does not fail, so repeated starts can run
            // this again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                // create channel group first
                CharSequence name = "Chats";
                String groupId = "chats_group";
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, name));


                NotificationChannel notificationChannel = new NotificationChannel("service_channel", "Service Notifications", NotificationManager.IMPORTANCE_MIN);
                notificationChannel.enableLights(false);

                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);


                notificationManager.createNotificationChannel(notificationChannel);

            }

            // Versions below Android 8 ignore the channel id.
            mBuilder = new NotificationCompat.Builder(this, "service_channel");


            mBuilder.setContentTitle(getResources().getString(R.string.app_name) + " is running");
            mBuilder.setTicker(getResources().getString(R.string.app_name) + " is running");
            mBuilder.setContentText("Touch to open");
            mBuilder.setSmallIcon(R.drawable.ic_small_noti_circle);

            mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            mBuilder.setWhen(0L);
            mBuilder.setOnlyAlertOnce(true);


            mBuilder.setLargeIcon(scaledLargeIcon);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setOngoing(true);


            mBuilder.setColor(getResources().getColor(R.color.greensea));


            // The Lock action is added only on Android 7+; pressing it sends the lockAction
            // broadcast to NotificationLockService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    lockPendingIntent = createLockPendingIntent();
                    lockNotificationAction = new NotificationCompat.Action.Builder(R.mipmap.ic_small_notification,

                            "Lock",


                            lockPendingIntent).build();
                    mBuilder.addAction(lockNotificationAction);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            notification = mBuilder.build();
            // Each start posts under the same id, so the notification is replaced rather than
            // duplicated.
            startForeground(notificationId, notification);

            try {
                userPresentFilter = new IntentFilter(

                        Intent.ACTION_USER_PRESENT);
                // A receiver from an earlier start is replaced, not left registered.
                if (unlockReceiver != null) {
                    unregisterReceiver(unlockReceiver);
                }
                unlockReceiver = new UnlockBroadCasteReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {

                        super.onReceive(context, intent);


                        // ACTION_USER_PRESENT arrives once the user unlocks, and resetting
                        // isInteracting lets taps count again.
                        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

                                  Log.v("unlock_trail222","Yup");
                            isInteracting = false;
                        }
                    }
                };
                registerReceiver(unlockReceiver, userPresentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return START_STICKY;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        handleTouch(event);


        // Returning false leaves the touch unconsumed.
        return false;
    }

    public void sendPermissionsPrompt() {


        // Starting itself with "stopforeground" and no "open" extra stops the service without
        // showing the toast.
        Intent intent = new Intent(this, DoubleTapLockService.class);
        intent.setAction("com.evbelor.doubletap.lock.unlock.stopforeground");
        startService(intent);


    }

}
