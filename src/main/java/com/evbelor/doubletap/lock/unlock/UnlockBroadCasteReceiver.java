/*
 * On an ACTION_USER_PRESENT broadcast, sent once the user gets past the keyguard, clears the
 * static DoubleTapLockService.isInteracting flag; every received broadcast is logged.
 */
package com.evbelor.doubletap.lock.unlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UnlockBroadCasteReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("unlock_trail","trail");
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.v("unlock_trail","Yup");
            DoubleTapLockService.isInteracting = false;
        }
    }

}
