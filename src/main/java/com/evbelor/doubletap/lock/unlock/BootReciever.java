/*
 * On any broadcast it receives, starts whichever of the lock and unlock services the saved
 * preferences have enabled.
 */
package com.evbelor.doubletap.lock.unlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        try {
            if (AppPrefs.isTapServiceEnabled(context)) {
                context.startService(new Intent(context, DoubleTapLockService.class));
            }


            if (AppPrefs.isUnlockServiceEnabled(context)) {
                context.startService(new Intent(context, DoubleTapUnLockService.class));
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();

        }


    }
}
