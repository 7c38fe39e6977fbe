/*
 * Robolectric tests of PermissionsActivity's three permission rows. One test grants everything
 * through TestApp.grantAll and then expects each row's button to read the done label. The other
 * test grants nothing and clicks each button, checking the intent that Robolectric records for the
 * system screen it opens. The device-admin button first shows a consent dialog, and only that
 * dialog's button starts the accessibility settings.
 */
package com.evbelor.doubletap.lock.unlock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The permissions screen: each row's state and the system screen its button opens. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /**
     * Reads a view's text by id; the cast throws ClassCastException if the id names a view that is
     * not a TextView.
     */
    private static String text(PermissionsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsReadDoneOnceGranted() {
        // The grants must come before the activity is built, because the rows already read done
        // once setup() has taken the activity to resumed.
        TestApp.grantAll();
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        String done = activity.getString(R.string.done_lable);
        assertEquals(done, text(activity, R.id.btn_device_admin));
        assertEquals(done, text(activity, R.id.btn_usage_acces));
        assertEquals(done, text(activity, R.id.btn_draw_overlay));
    }

    @Test
    public void eachPendingRowsButtonOpensItsSystemScreen() {
        // Nothing is granted, so every row starts pending in the fresh Robolectric settings.
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        String enable = activity.getString(R.string.enable_now);
        assertEquals(enable, text(activity, R.id.btn_device_admin));
        // The row under the device-admin id carries the accessibility header, and its button leads
        // to the accessibility consent checked below.
        assertEquals(activity.getString(R.string.accebilty), text(activity, R.id.tv_header_device_admin));

        activity.findViewById(R.id.btn_usage_acces).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // right after that click.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.btn_draw_overlay).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The data URI names this package, so the overlay screen opens on this app's own entry.
        assertEquals("package:" + activity.getPackageName(), overlay.getDataString());

        activity.findViewById(R.id.btn_device_admin).performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.accesbility_permissions_header),
                ((TextView) consent.findViewById(R.id.tv_upgrade_header)).getText().toString());
        // The dialog's own button starts the settings screen, so that intent is read from the
        // application's shadow.
        consent.findViewById(R.id.btn_upgrade).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(TestApp.app()).getNextStartedActivity().getAction());
    }
}
