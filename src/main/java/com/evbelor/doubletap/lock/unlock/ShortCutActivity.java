/*
 * Builds the lock broadcast with NotificationLockService.createLockIntent, sends it from onCreate
 * and finishes at once, so the shortcut leaves no screen open.
 */
package com.evbelor.doubletap.lock.unlock;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the "Screen Off" shortcut. It locks the screen the way the notification's Lock action
 * does, then closes.
 */
public class ShortCutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendBroadcast(NotificationLockService.createLockIntent(this, 0));
        finish();
    }
}
