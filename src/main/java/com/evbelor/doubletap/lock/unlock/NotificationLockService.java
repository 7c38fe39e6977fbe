/*
 * Broadcast receiver behind the notification's Lock button. On the lock action it locks the device
 * much as the tap service does: the blank activity when the unlock feature is on, otherwise the
 * accessibility global lock on Android 9+, with device-admin lockNow as the next option. If
 * accessibility is missing on Android 9+, both features are disabled and the tap service is asked
 * to stop and show its permission toast. The admin component and manager fields are set again on
 * each lock.
 */
package com.evbelor.doubletap.lock.unlock;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NotificationLockService extends BroadcastReceiver {

    /**
     * Extra key under which createLockIntent stores the notification id; onReceive does not read
     * it.
     */
    private static String notificationIdKey = "key_noticiation_id";

    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;


    private void lockDevice(Context context) {

        Log.v("bbbbbbbbbbbbbbbb","bbbbbbbbbbbbbbbb");


        if (handleAccessibilityMissing(context)) {
            return;
        }
        if (AppPrefs.isUnlockServiceEnabled(context)) {
            context.startActivity(new Intent(context, ActivityBlank.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {


                    AccessibilityServiceTyping.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);

                    // If the accessibility call throws, control falls through to the device-admin
                    // attempt below.
                    return;

                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            try {

                devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                adminComponent = new ComponentName(context, MyAdminReceiver.class);

                // lockNow is tried only when the admin component is active, so without admin
                // rights nothing happens.
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    devicePolicyManager.lockNow();
                    context.stopService(new Intent(context, DoubleTapUnLockService.class));
                }

                return;


            } catch (Exception e) {

                e.printStackTrace();
            }

        }

    }

    private boolean handleAccessibilityMissing(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !AdConfigReader.INSTANCE.isAccessibilityServiceEnabled(context)) {


            AppPrefs.setUnlockServiceEnabled(context, false);
            AppPrefs.setTapServiceEnabled(context, false);

            openPermissionsScreen(context);

            return true;

        }

        return false;
    }


    /**
     * Explicit intent to this receiver with lockAction plus "from" and id extras; onReceive checks
     * only the action.
     */
    public static Intent createLockIntent(Context context, int id) {
        Intent intent = new Intent(context, NotificationLockService.class);
        intent.setAction(DoubleTapLockService.lockAction);
        intent.putExtra("from", "notification");
        intent.putExtra(notificationIdKey, id);

        return intent;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Any failure while locking is only logged.
            if (DoubleTapLockService.lockAction.equals(intent.getAction())) {


                Log.v("sample_test_double_tap"," Service");
                lockDevice(context);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void openPermissionsScreen(Context context) {

        Intent startIntent = new Intent(context, DoubleTapLockService.class);
        startIntent.setAction("com.evbelor.doubletap.lock.unlock.stopforeground");
        // The "open" extra makes the tap service show its toast before stopping.
        startIntent.putExtra("open", "permissions");
        context.startService(startIntent);

    }


}
