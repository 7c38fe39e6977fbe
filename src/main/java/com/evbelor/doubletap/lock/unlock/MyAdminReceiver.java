package com.evbelor.doubletap.lock.unlock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin, whose force-lock policy lets lockNow lock the screen below Android 9.
 */
public class MyAdminReceiver extends DeviceAdminReceiver {
}
