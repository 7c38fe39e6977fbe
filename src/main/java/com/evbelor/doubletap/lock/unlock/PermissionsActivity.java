/*
 * Shows a permission screen with rows for device admin (an accessibility-service row on Android P
 * and later), usage access and drawing over other apps, each with a button labelled done or enable
 * now. onCreate requests the screen's ad, then initViews binds the views, wires each button to the
 * matching settings or admin screen, and runs refreshPermissionState. That method reads the
 * current grants into deviceAdminActive and usageAccessDenied and relabels the buttons; onResume
 * runs it again, so labels update after the user returns from settings. Click handlers act on the
 * state of the last refresh.
 */
package com.evbelor.doubletap.lock.unlock;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class PermissionsActivity extends AppCompatActivity {

   /**
    * Both are set in initViews and read by refreshPermissionState and the admin button; the
    * component names MyAdminReceiver as the admin to activate or check.
    */
   private DevicePolicyManager devicePolicyManager;
   private ComponentName adminComponent;
   // Device Admin active state and whether usage access is still missing
   private boolean deviceAdminActive = false, usageAccessDenied = false;

   /**
    * Built on the first showConsentDialog call and kept; later calls only show it again if it is
    * hidden.
    */
   private Dialog consentDialog = null;

   private LinearLayout drawOverlayLayout, deviceAdminLayout, usageAccessLayout;
   private TextView deviceAdminButton, usageAccessButton, drawOverlayButton;
   private TextView deviceAdminHeader, deviceAdminMessage;

   private RelativeLayout adsLayout, homeBackLayout;

   /**
    * Before Android M overlay permission has no runtime grant, so it counts as granted; from M on
    * the system setting decides.
    */
   private boolean isOverlayPermissionGranted() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.canDrawOverlays(PermissionsActivity.this);
      } else {
         return true;
      }
   }

   /**
    * All checks sit in one try block: an exception, such as from a null manager, is printed and
    * the remaining label updates for that call are skipped.
    */
   private void refreshPermissionState() {
      try {
         deviceAdminActive = devicePolicyManager.isAdminActive(adminComponent);
         usageAccessDenied = UsageAccessHelper.isUsageAccessDenied(this);

         // From P on the device admin button follows the accessibility service state instead of
         // deviceAdminActive, matching the row texts set in initViews.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (AdConfigReader.INSTANCE.isAccessibilityServiceEnabled(this)) {
               if (deviceAdminButton != null) {
                  markPermissionDone(deviceAdminButton);
               }
            } else {
               if (deviceAdminButton != null) {
                  markPermissionPending(deviceAdminButton);
               }
            }
         } else {
            if (deviceAdminActive) {
               if (deviceAdminButton != null) {
                  markPermissionDone(deviceAdminButton);
               }
            } else {
               if (deviceAdminButton != null) {
                  markPermissionPending(deviceAdminButton);
               }
            }
         }

         if (!usageAccessDenied) {
            if (usageAccessButton != null) {
               markPermissionDone(usageAccessButton);
            }
         } else {
            if (usageAccessButton != null) {
               markPermissionPending(usageAccessButton);
            }
         }

         if (drawOverlayLayout != null) {

            // The overlay row is shown only from M on, where the permission is granted at runtime;
            // older versions hide it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               drawOverlayLayout.setVisibility(View.VISIBLE);
               if (isOverlayPermissionGranted()) {
                  if (drawOverlayButton != null) {
                     markPermissionDone(drawOverlayButton);
                  }
               } else {
                  if (usageAccessButton != null) {
                     markPermissionPending(drawOverlayButton);
                  }
               }
            } else {
               drawOverlayLayout.setVisibility(View.GONE);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Done buttons are dimmed to half opacity but stay clickable; the usage, overlay and pre-P
    * admin handlers do nothing once their grant is in place.
    */
   private void markPermissionDone(TextView permissionView) {
      permissionView.setText(getResources().getString(R.string.done_lable));
      permissionView.setAlpha(0.5f);
   }

   private void markPermissionPending(TextView permissionView) {
      permissionView.setText(getResources().getString(R.string.enable_now));
      permissionView.setAlpha(1);
   }

   /**
    * Must run after setContentView, since every lookup is by id in the inflated layout; a missing
    * view makes the following setText or setOnClickListener throw.
    */
   private void initViews() {

      devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
      adminComponent = new ComponentName(this, MyAdminReceiver.class);
      drawOverlayLayout = (LinearLayout) findViewById(R.id.ll_draw_overlay);
      deviceAdminLayout = (LinearLayout) findViewById(R.id.ll_device_admin);
      usageAccessLayout = (LinearLayout) findViewById(R.id.ll_usage_acces);
      homeBackLayout = (RelativeLayout) findViewById(R.id.rl_home_back);

      deviceAdminHeader = (TextView) findViewById(R.id.tv_header_device_admin);
      deviceAdminMessage = (TextView) findViewById(R.id.tv_msg_device_admin);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         deviceAdminHeader.setText(getResources().getText(R.string.accebilty));
         deviceAdminMessage.setText(getResources().getText(R.string.accesbility_permissions));
      }

      usageAccessButton = (TextView) findViewById(R.id.btn_usage_acces);
      deviceAdminButton = (TextView) findViewById(R.id.btn_device_admin);
      drawOverlayButton = (TextView) findViewById(R.id.btn_draw_overlay);

      deviceAdminButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // From P on the button always opens the consent dialog, whatever deviceAdminActive
            // holds; before P it asks the system to add the admin only while it is not active.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
               showConsentDialog(PermissionsActivity.this);
            } else {
               if (!deviceAdminActive) {
                  Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                  intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                  intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.description));
                  // Request code 111 tags this request; the new state is picked up when onResume
                  // refreshes after the system screen closes.
                  startActivityForResult(intent, 111);
               }
            }
         }
      });

      usageAccessButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (usageAccessDenied) {
               Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
               startActivityForResult(intent, 222);
            }
         }
      });

      drawOverlayButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               if (!isOverlayPermissionGranted()) {
                  // The "package:" URI points the overlay setting at this app's own entry rather
                  // than the full list.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
                  startActivityForResult(intent, 333);
               }
            }
         }
      });

      homeBackLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackPressed();
         }
      });

      // First refresh of the labels; onResume runs another right after onCreate, so a fresh launch
      // refreshes twice.
      refreshPermissionState();
   }

   /**
    * Takes a Context but casts it to Activity to read its window; it is called with this activity.
    * Any exception is swallowed, leaving no dialog and no log.
    */
   private void showConsentDialog(Context context) {
      try {
         if (consentDialog == null) {
            Rect displayRectangle = new Rect();
            Window window = ((Activity) context).getWindow();
            // The visible frame sets the dialog width: a frame 1080 pixels wide gives 1080 × 0.9 =
            // 972 pixels.
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

            consentDialog = new Dialog(context);
            consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            consentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            consentDialog.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.consent_dialog, null);

            TextView text_upgrade_account = (TextView) v.findViewById(R.id.tv_upgrade_account);
            text_upgrade_account.setText(getResources().getString(R.string.accesbility_permissions));

            TextView upgradeHeader = (TextView) v.findViewById(R.id.tv_upgrade_header);
            upgradeHeader.setText(getResources().getString(R.string.accesbility_permissions_header));
            upgradeHeader.setVisibility(View.VISIBLE);

            // Cancel Btn
            TextView cancelBtn = (TextView) v.findViewById(R.id.btn_cancel);
            cancelBtn.setText(getResources().getString(R.string.not_now));
            // Upgrade Btn
            TextView upgradeBtn = (TextView) v.findViewById(R.id.btn_upgrade);
            upgradeBtn.setText(getResources().getString(R.string.agree));

            LinearLayout btnesLayout = (LinearLayout) v.findViewById(R.id.buttons_layout);

            // setPadding takes raw pixels, so 20 and 25 do not scale with screen density.
            btnesLayout.setPadding(20, 0, 20, 25);

            cancelBtn.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  consentDialog.dismiss();
               }
            });

            upgradeBtn.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // The dialog closes first; settings open only if the accessibility service is
                  // not yet enabled, otherwise agreeing just closes it.
                  consentDialog.dismiss();
                  if (!AdConfigReader.INSTANCE.isAccessibilityServiceEnabled(PermissionsActivity.this)) {
                     AdConfigReader.INSTANCE.openAccessibilitySettings(PermissionsActivity.this);
                  }
               }
            });
            consentDialog.setContentView(v);
            // The width comes from the frame measured when the dialog was first built, and the
            // reused dialog keeps it on later shows.
            consentDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9), LayoutParams.WRAP_CONTENT);
            consentDialog.show();
         } else if (!consentDialog.isShowing()) {
            consentDialog.show();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Casts the application to DoubleTapScreenLockUnlockApplication, which throws
    * ClassCastException under any other application class, and passes a weak reference so the
    * application side does not keep this activity reachable through it.
    */
   private void initAds() {
      adsLayout = (RelativeLayout) findViewById(R.id.adsLayout);

      ((DoubleTapScreenLockUnlockApplication) getApplicationContext()).showAdForScreen("permission_screen",
              new WeakReference<>(PermissionsActivity.this));
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.permissions_screen);

      initAds();
      initViews();
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      refreshPermissionState();
   }
}
