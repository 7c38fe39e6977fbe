/*
 * Runs the app's main settings screen, where the double-tap screen-off (lock) and screen-on
 * (unlock) features are turned on and off, along with the notification and accessibility options.
 * The state that lasts lives in AppPrefs: requestPermissions and restoreSwitchStates write and
 * read the tap and unlock flags, and the switches are redrawn from them. Turning a feature on goes
 * through a chain of checks, each cached in a field by refreshAdminState and UsageAccessHelper:
 * device admin (or the accessibility service on P and later), usage access, and the overlay
 * permission. Missing grants are requested through startActivityForResult, and onActivityResult
 * then re-enters requestPermissions. The screen-on switch, the shortcut row and the uninstall row
 * are each held behind a rewarded ad through pendingAction and runPendingAction. Pressing back
 * drives a stored counter that sometimes shows a rating prompt.
 */
package com.evbelor.doubletap.lock.unlock

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.evbelor.ads.library.core.CommonDialogHelper
import com.evbelor.ads.library.util.VersionUtils
import com.evbelor.ads.library.utils.showToast

import java.lang.ref.WeakReference

/**
 * Acts as the click listener for the plain rows wired in bindViews; the switches, the
 * accessibility row and the premium row get their own handlers in refreshSwitchStates.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * The progress overlay; setProgressVisible shows or hides it while a rewarded ad loads.
     */
    private var progressLayout: RelativeLayout? = null

    // 1 = screen on switch, 2 = shortcut, 3 = uninstall; run after a rewarded ad
    private var pendingAction = 0
    /**
     * Set to true by runPendingAction for action 1. After that, turning the screen-on switch on
     * goes straight to handleOverlayCheck without asking for an ad. It is kept only in memory, so
     * a new instance of this activity asks again.
     */
    private var screenOnReady = false
    /**
     * Set to true by runPendingAction for action 2; after that, onClick creates the shortcut
     * without the ad prompt.
     */
    private var shortcutReady = false
    /**
     * Set to true by runPendingAction for action 3; after that, onClick opens the uninstall flow
     * without the ad prompt.
     */
    private var uninstallReady = false
    private var adsContainer: RelativeLayout? = null

    /**
     * A cached copy of UsageAccessHelper.isUsageAccessDenied. Most paths refresh it before
     * reading, but handleOverlayCheck reads whatever the last caller stored.
     */
    private var usageAccessDenied = false
    /**
     * Mirrors the stored back-press counter. onBackPressed and onQuitClick keep it in the range 0
     * to 5.
     */
    private var appRatedCount = 0
    /**
     * Assigned in bindViews. refreshAdminState uses it below P, so bindViews has to run before any
     * permission check.
     */
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponent: ComponentName
    /**
     * Filled by refreshAdminState. On P and later it holds whether the accessibility service is
     * enabled, not whether device admin is active.
     */
    private var adminActive = false

    // 1 = screen off switch, 2 = screen on switch, -1 = none
    private var pendingRequest = -1
    private var rel1Layout: RelativeLayout? = null
    private var screenOffLayout: RelativeLayout? = null
    private var accessibilityLayout: RelativeLayout? = null
    private var notificationLayout: RelativeLayout? = null
    private var settingsLayout: RelativeLayout? = null
    private var shortcutLayout: RelativeLayout? = null
    private var rateText: TextView? = null
    private var shareText: TextView? = null
    private var feedbackText: TextView? = null
    private var uninstallText: TextView? = null
    private var screenOffText: TextView? = null
    private var screenOnText: TextView? = null
    private var rateLayout: RelativeLayout? = null
    private var shareLayout: RelativeLayout? = null
    private var uninstallLayout: RelativeLayout? = null
    private var feedbackLayout: RelativeLayout? = null
    /**
     * Shared by the accessibility and auto-start popups. Each of those popups dismisses the dialog
     * held here before it stores its own, so only the latest one is tracked.
     */
    private var deactivateDialog: Dialog? = null
    private var settingsDivider: View? = null
    private var notificationDivider: View? = null
    private var accessibilityDivider: View? = null
    /**
     * Built on the first call to showUpgradePopup and reused after that.
     */
    private var upgradeDialog: Dialog? = null
    private var premiumLayout: LinearLayout? = null
    private var screenOffSwitch: SwitchCompat? = null
    private var screenOnSwitch: SwitchCompat? = null
    private var notificationSwitch: SwitchCompat? = null
    private var accessibilitySwitch: SwitchCompat? = null
    private var alertBuilder: AlertDialog.Builder? = null
    private var homeTitleText: TextView? = null

    // Opens the permissions screen once an ad is ready, when offline, or on timeout
    private val timer = object : CountDownTimer(5000, 300) {
        // Called about every 300 ms during the 5 s countdown. Each tick where an ad is available,
        // or where the network is down, opens the permissions screen.
        override fun onTick(millisUntilFinished: Long) {
            val adAvailable =
                (application as DoubleTapScreenLockUnlockApplication).isAdAvailable(
                    "home_screen"
                )
            if (adAvailable) {
                openPermissionsActivity()
            } else {
                if (!VersionUtils.isNetworkAvailable(this@MainActivity)) {
                    openPermissionsActivity()
                }

            }
        }

        // When the countdown ends, the permissions screen opens whether or not an ad was found.
        override fun onFinish() {
            openPermissionsActivity()
        }
    }

    /**
     * bindAdsLayout runs before bindViews, so loadHomeAd is called while pendingAction is still 0.
     * If the ad library invokes its first callback, runPendingAction matches no branch and does
     * nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        bindAdsLayout()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.black)
        }
        bindViews()
        updatePremiumState(false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Runs again each time the user comes back from a system settings screen, so permissions
     * granted or revoked there show up on the switches.
     */
    override fun onResume() {
        super.onResume()
        // Below M there is no overlay permission to lose, so this condition is false and nothing
        // is disabled.
        if (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) !Settings.canDrawOverlays(this) else false) {
            disableAllServices()
        }
        try {
            if (accessibilitySwitch != null) {
                // This switch is made non-clickable in refreshSwitchStates, so this sync with the
                // system setting is the only thing that changes it.
                if (AdConfigReader.isAccessibilityServiceEnabled(this)) {
                    accessibilitySwitch!!.isChecked = true
                } else {
                    accessibilitySwitch!!.isChecked = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updatePremiumState(isPremium: Boolean) {
    }

    /**
     * Finds every view, creates the device-policy handles, wires the row clicks and then hands
     * over to refreshSwitchStates. The !! calls assume every ID exists in R.layout.main.
     */
    private fun bindViews() {
        progressLayout = findViewById(R.id.lay_pb)

        uninstallText = findViewById(R.id.txt_uninstall)

        adsContainer = findViewById(R.id.adsLayout)

        premiumLayout = findViewById(R.id.lay_premium)

        rel1Layout = findViewById(R.id.rel1)

        screenOffLayout = findViewById(R.id.rel_off1)

        feedbackLayout = findViewById(R.id.rel_feedback)

        shortcutLayout = findViewById(R.id.rel_shortcut)

        rateLayout = findViewById(R.id.rel_rate)

        shareLayout = findViewById(R.id.rel_share)

        uninstallLayout = findViewById(R.id.rel_uninstall)

        accessibilityLayout = findViewById(R.id.rel_accesbility)

        homeTitleText = findViewById(R.id.hometitletxt)

        feedbackText = findViewById(R.id.txt_feed)

        rateText = findViewById(R.id.rate_txt)

        screenOffText = findViewById(R.id.screen_off_txt)

        screenOnText = findViewById(R.id.screen_on_txt)

        shareText = findViewById(R.id.txt_share)

        accessibilityDivider = findViewById(R.id.v_accesbility)

        settingsDivider = findViewById(R.id.v_settings)

        notificationDivider = findViewById(R.id.v_notification)

        // This must come before refreshSwitchStates at the end of bindViews, because
        // refreshAdminState reads both lateinit fields below P.
        devicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, MyAdminReceiver::class.java)

        screenOffSwitch = findViewById(R.id.screen_off_switch)

        screenOnSwitch = findViewById(R.id.screen_on_switch)

        settingsLayout = findViewById(R.id.rel_lay_settings)

        notificationSwitch = findViewById(R.id.ic_notification_switch)

        accessibilitySwitch = findViewById(R.id.accesbility_switch)

        notificationLayout = findViewById(R.id.rel_lay_notification)

        // Only these rows go through onClick. The accessibility and premium rows get their own
        // lambdas later.
        shortcutLayout!!.setOnClickListener(this)
        rateLayout!!.setOnClickListener(this)
        feedbackLayout!!.setOnClickListener(this)
        shareLayout!!.setOnClickListener(this)
        settingsLayout!!.setOnClickListener(this)
        notificationLayout!!.setOnClickListener(this)
        uninstallLayout!!.setOnClickListener(this)

        refreshSwitchStates()

        // The settings row, which opens the auto-start popup, is shown only when the manufacturer
        // string matches, ignoring case. On every other device the row and its divider are removed
        // from the layout.
        val manufacturer = Build.MANUFACTURER
        val isXiaomi = manufacturer.equals("xiaomi", true)
        if (isXiaomi) {
            settingsLayout!!.visibility = View.VISIBLE
            settingsDivider!!.visibility = View.VISIBLE
        } else {
            settingsLayout!!.visibility = View.GONE
            settingsDivider!!.visibility = View.GONE
        }

        // From O on the notification row and its divider are hidden; below O they are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationLayout!!.visibility = View.GONE
            notificationDivider!!.visibility = View.GONE
        } else {
            notificationLayout!!.visibility = View.VISIBLE
            notificationDivider!!.visibility = View.VISIBLE
        }
    }

    /**
     * The switches get their first state here, before any listener is attached at the end of the
     * method. Because of that, this first sync does not start or stop services through the
     * handlers.
     */
    private fun refreshSwitchStates() {

        val notificationEnabled = AppPrefs.isNotificationDisplayed(this)
        if (notificationEnabled) {

            notificationSwitch!!.isChecked = true
        } else {

            notificationSwitch!!.isChecked = false
        }
        val accessibilityEnabled = AdConfigReader.isAccessibilityServiceEnabled(this)
        if (accessibilityEnabled) {

            accessibilitySwitch!!.isChecked = true
        } else {

            accessibilitySwitch!!.isChecked = false
        }

        // If the overlay permission is missing, checkOverlayPermission has already called
        // disableAllServices, so skipping this block still leaves everything turned off.
        if (checkOverlayPermission()) {
            refreshAdminState()

            usageAccessDenied = UsageAccessHelper.isUsageAccessDenied(this)

            // Saved switch states are brought back only when both admin (or accessibility) and
            // usage access are present; otherwise every preference and service is turned off.
            val shouldStart = adminActive && !usageAccessDenied
            if (shouldStart) {
                restoreSwitchStates()
            } else {
                disableAllServices()
            }
        }

        accessibilityLayout?.setOnClickListener { view ->
            onAccessibilityLayoutClick(view)
        }

        // The switch only shows state. Taps land on the row, which goes to
        // onAccessibilityLayoutClick.
        accessibilitySwitch?.isClickable = false
        screenOnSwitch?.setOnCheckedChangeListener(this::onScreenOnSwitchChanged)
        notificationSwitch?.setOnCheckedChangeListener(this::onNotificationSwitchChanged)
        screenOffSwitch?.setOnCheckedChangeListener(this::onScreenOffSwitchChanged)

        premiumLayout!!.setOnClickListener(this::noOpClick)

    }

    /**
     * On P and later, an already enabled service only gets a toast, because refreshAdminState
     * treats it as the required grant. Below P the row always opens the accessibility settings.
     */
    private fun onAccessibilityLayoutClick(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val enabled = AdConfigReader.isAccessibilityServiceEnabled(this)
            if (enabled) {
                Toast.makeText(this, "This is mandatory permission.", Toast.LENGTH_SHORT).show()
            } else {
                AdConfigReader.openAccessibilitySettings(this)
            }
        } else {
            AdConfigReader.openAccessibilitySettings(this)
        }
    }

    /**
     * When turned on with all three grants in place, this either continues at once (if the ad was
     * already watched) or asks for the ad. When any grant is missing, it sends the user to the
     * permissions screen.
     */
    private fun onScreenOnSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {

        if (isChecked) {
            refreshAdminState()

            usageAccessDenied = UsageAccessHelper.isUsageAccessDenied(this)

            val shouldStart = adminActive && !usageAccessDenied && checkOverlayPermission()
            if (shouldStart) {
                pendingAction = 1
                if (screenOnReady) {
                    handleOverlayCheck()
                } else {
                    // Unchecking the switch runs this handler again with false, which clears the
                    // unlock preference and stops the unlock service. The switch stays off until
                    // runPendingAction continues after the ad.
                    screenOnSwitch?.isChecked = false
                    showAdPrompt()
                }
            } else {
                // checkOverlayPermission may already have disabled everything before this point.
                restartPermissionFlow()
            }
        } else {
            AppPrefs.setUnlockServiceEnabled(this, false)
            stopUnlockService(false)
        }
    }

    /**
     * When turned on with all grants in place, it marks request 1 (tap only) and goes through
     * requestPermissions, which stores the preference and restores the switches.
     */
    private fun onScreenOffSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {

        if (isChecked) {
            refreshAdminState()

            usageAccessDenied = UsageAccessHelper.isUsageAccessDenied(this)

            val shouldStart = adminActive && !usageAccessDenied && checkOverlayPermission()
            if (shouldStart) {
                pendingRequest = 1
                requestPermissions()
            } else {
                restartPermissionFlow()
            }
        } else {
            // Turning screen off off also turns screen on off. The next line unchecks the
            // screen-on switch, which fires onScreenOnSwitchChanged(false) if it was checked.
            AppPrefs.setUnlockServiceEnabled(this, false)
            stopLockService()
            screenOnSwitch!!.isChecked = false
            stopUnlockService(false)
        }
    }

    /**
     * The preference is always saved. The running lock service is told only when the screen-off
     * switch is on, since only then is that service expected to be active.
     */
    private fun onNotificationSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {

        AppPrefs.setNotificationDisplayed(this, isChecked)
        if (screenOffSwitch!!.isChecked) {

            val intent = Intent(this, DoubleTapLockService::class.java)
            intent.action = "com.evbelor.doubletap.lock.unlock.stopforegroundonly"
            // The extra is sent as the string "true" or "false", not as a Boolean.
            intent.putExtra("status", "" + isChecked)
            startService(intent)
        }
    }

    private fun noOpClick(view: View) {
    }

    /**
     * The first lambda continues any pending action once the ad library signals success. The other
     * two callbacks do nothing here.
     */
    private fun loadHomeAd() {
        val application = applicationContext as DoubleTapScreenLockUnlockApplication
        application.showAdIfAllowed(
            "home_screen",
            WeakReference(this),
            { runPendingAction() },
            { },
            { }
        )
    }

    /**
     * If CommonDialogHelper invokes the trailing lambda, showWatchAdDialog loads and shows the
     * rewarded ad.
     */
    private fun showAdPrompt() {
        CommonDialogHelper.showDialogWithCallback(
            getString(R.string.ad_view_msg),
            getString(R.string.ad_header),
            supportFragmentManager,
            getString(R.string.watch_ad),
            getString(R.string.later)
        ) {
            showWatchAdDialog()
        }
    }

    /**
     * When the device is online but no ad could be served, the pending action is granted anyway.
     * The message about missing ads appears only when offline.
     */
    fun showNoAdsDialog() {
        if (VersionUtils.isNetworkAvailable(this)) {
            runPendingAction()
        } else {
            CommonDialogHelper.showDialog(
                "Please check your internet connection and try again later. No ads are available currently.",
                getString(R.string.ad_header),
                supportFragmentManager,
                getString(R.string.watch_later)
            )
        }
    }

    /**
     * Sets the matching ready flag so later taps skip the ad, then performs the action. For
     * example, pendingAction 2 sets shortcutReady and calls createShortcut. A value of 0 or
     * anything outside 1 to 3 does nothing.
     */
    fun runPendingAction() {
        when (pendingAction) {
            1 -> {
                screenOnReady = true
                handleOverlayCheck()
            }

            2 -> {
                shortcutReady = true
                createShortcut()
            }

            3 -> {
                uninstallReady = true
                openUninstallSettings()
            }
        }
    }

    /**
     * Both system screens can be launched in the same call when both grants are missing. Work
     * continues only when both are already present; otherwise onActivityResult comes back through
     * retryAfterPermission. pendingRequest still holds which switch asked, because only
     * refreshAfterAdmin resets it.
     */
    private fun requestPermissions() {
        refreshAdminState()
        usageAccessDenied = UsageAccessHelper.isUsageAccessDenied(this)

        if (!adminActive) {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, resources.getString(R.string.description))
            startActivityForResult(intent, 111)
        }

        if (usageAccessDenied) {
            val settingsIntent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            startActivityForResult(settingsIntent, 222)
        }

        val shouldContinue = adminActive && !usageAccessDenied
        if (shouldContinue) {

            // Request 2 (screen on) enables both the tap and unlock preferences, and request 1
            // (screen off) enables only the tap one. For -1, no preference changes, and
            // refreshAfterAdmin just re-applies what is stored.
            when (pendingRequest) {
                2 -> {
                    AppPrefs.setTapServiceEnabled(this, true)
                    AppPrefs.setUnlockServiceEnabled(this, true)
                }

                1 -> {
                    AppPrefs.setTapServiceEnabled(this, true)
                }
            }
            refreshAfterAdmin()
        }
    }

    private fun onUpgradeCancelClick(view: View) {
        upgradeDialog?.dismiss()
    }

    /**
     * The upgrade button of the upgrade popup. It turns everything off and then retries the
     * uninstall flow.
     */
    private fun onRemoveAdminClick(view: View) {
        devicePolicyManager.removeActiveAdmin(adminComponent)

        Toast.makeText(applicationContext, resources.getString(R.string.disableadmin), Toast.LENGTH_SHORT).show()

        AppPrefs.setTapServiceEnabled(this, false)
        AppPrefs.setUnlockServiceEnabled(this, false)

        // This stops the lock service with stopService directly, unlike stopLockService, which
        // sends the stop action.
        stopService(Intent(this, DoubleTapLockService::class.java))

        screenOffSwitch?.isChecked = false
        screenOnSwitch?.isChecked = false
        upgradeDialog?.dismiss()
        openUninstallSettings()
    }

    private fun restartPermissionFlow() {
        openPermissionsActivity()
    }

    /**
     * Preferences are cleared first, then any running service is stopped, then both switches are
     * unchecked. Since the listeners are attached by then, unchecking a checked switch re-enters
     * its handler, which only repeats work that turns things off.
     */
    private fun disableAllServices() {
        AppPrefs.setTapServiceEnabled(this, false)
        AppPrefs.setUnlockServiceEnabled(this, false)

        val lockServiceRunning = isServiceRunning(DoubleTapLockService::class.java)
        if (lockServiceRunning) {
            stopLockService()
        }

        val unlockServiceRunning = isServiceRunning(DoubleTapUnLockService::class.java)
        if (unlockServiceRunning) {
            val stopIntent = Intent(this, DoubleTapUnLockService::class.java)
            stopService(stopIntent)
        }

        screenOffSwitch!!.isChecked = false
        screenOnSwitch!!.isChecked = false
    }

    /**
     * Returns nothing, but leaves adminActive refreshed. pendingRequest goes back to -1 whether or
     * not the grants were complete.
     */
    fun refreshAfterAdmin() {
        val adminReady = refreshAdminState()
        val usageDenied = UsageAccessHelper.isUsageAccessDenied(this)
        if (adminReady && !usageDenied) {
            restoreSwitchStates()
        } else {

            disableAllServices()
        }
        pendingRequest = -1
    }

    /**
     * At most one popup is shown per call: the auto-start popup on matching devices until it has
     * been shown once, otherwise the accessibility popup while that service is off.
     */
    private fun restoreSwitchStates() {
        if ("xiaomi".equals(Build.MANUFACTURER, true) && !AppPrefs.isAutoStartSettingsShown(this)) {
            showAutoStartPopup(this)
        } else if (!AdConfigReader.isAccessibilityServiceEnabled(this)) {
            showAccessibilityPopup(this)
        }

        // Setting a switch to a new value here re-enters its handler, which can call
        // requestPermissions and come back to this method. The nested call stops once each switch
        // already holds its value, because CompoundButton notifies its listener only when the
        // value changes.
        val tapEnabled = AppPrefs.isTapServiceEnabled(this)
        if (tapEnabled) {
            screenOffSwitch!!.isChecked = true
            startLockService()
        } else {
            screenOffSwitch!!.isChecked = false
            val lockServiceRunning = isServiceRunning(DoubleTapLockService::class.java)
            if (lockServiceRunning) {
                stopLockService()
            }
        }

        // A stored unlock preference only checks the switch here; this method does not start the
        // unlock service.
        val unlockEnabled = AppPrefs.isUnlockServiceEnabled(this)
        if (unlockEnabled) {
            screenOnSwitch!!.isChecked = true
        } else {
            screenOnSwitch!!.isChecked = false
            val unlockServiceRunning = isServiceRunning(DoubleTapUnLockService::class.java)
            if (unlockServiceRunning) {
                stopService(Intent(this, DoubleTapUnLockService::class.java))
            }
        }
    }

    /**
     * Stops the unlock service only if isServiceRunning finds it running.
     */
    private fun stopUnlockService(enabled: Boolean) {
        val unlockServiceRunning = isServiceRunning(DoubleTapUnLockService::class.java)
        if (unlockServiceRunning) {
            stopService(Intent(this, DoubleTapUnLockService::class.java))
        }
    }

    /**
     * Below P, this reports device-admin status. On P and later it reports whether the
     * accessibility service is enabled, for example true with admin inactive but accessibility on.
     * The result is also cached in adminActive.
     */
    private fun refreshAdminState(): Boolean {
        val active = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AdConfigReader.isAccessibilityServiceEnabled(this)
        } else {
            devicePolicyManager.isAdminActive(adminComponent)
        }
        adminActive = active
        return active
    }

    /**
     * Below M this is always true. This check has a side effect: when the permission is missing it
     * calls disableAllServices before returning false.
     */
    private fun checkOverlayPermission(): Boolean {
        var granted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.canDrawOverlays(this)
        }
        if (!granted) {
            disableAllServices()
        }
        return granted
    }

    /**
     * From O on, the request goes to the pinned-shortcut API. Older launchers get the legacy
     * install-shortcut broadcast, which carries the launch intent, the label and the icon as
     * extras.
     */
    private fun createShortcut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createPinnedShortcut()
            return
        }
        // The shortcut starts ShortCutActivity with the MAIN action.
        val intent = Intent(applicationContext, ShortCutActivity::class.java)
        intent.action = "android.intent.action.MAIN"
        val installIntent = Intent()
        installIntent.putExtra("android.intent.extra.shortcut.INTENT", intent)
        installIntent.putExtra("android.intent.extra.shortcut.NAME", "Screen Off")
        installIntent.putExtra(
            "android.intent.extra.shortcut.ICON_RESOURCE",
            Intent.ShortcutIconResource.fromContext(applicationContext, R.drawable.ic_shortcut_main)
        )
        installIntent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
        applicationContext.sendBroadcast(installIntent)
    }

    /**
     * The "lockshortcut" broadcast is sent on every call, before any check on pin support.
     */
    private fun createPinnedShortcut() {
        val shortcutManager: ShortcutManager? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            getSystemService(ShortcutManager::class.java)
        } else {
            null
        }
        val broadcastIntent = Intent()
        broadcastIntent.action = "lockshortcut"
        sendBroadcast(broadcastIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val shortcutIntent = Intent(this, ShortCutActivity::class.java)
            shortcutIntent.action = "android.intent.action.MAIN"
            if (shortcutManager != null) {
                if (shortcutManager.isRequestPinShortcutSupported) {
                    // The shortcut ID is fixed, so every request describes the same shortcut.
                    val info = ShortcutInfo.Builder(this, "1001")
                        .setShortLabel("Screen Off")
                        .setLongLabel(resources.getString(R.string.app_name))
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_main))
                        .setIntent(shortcutIntent)
                        .build()
                    // The launcher shows its own confirmation. Passing null as the callback means
                    // this class gets no result.
                    shortcutManager.requestPinShortcut(info, null)
                } else {
                    Toast.makeText(this, "Pinned shortcuts are not supported!", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Android blocks uninstalling an app whose device admin is active. Below P, an active admin
     * therefore first gets the upgrade popup, whose button removes the admin. On P and later
     * refreshAdminState checks accessibility instead, so the package removal is started directly.
     */
    private fun openUninstallSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            uninstallApp()
        } else if (refreshAdminState()) {
            showUpgradePopup(this)
        } else {
            uninstallApp()
        }
    }

    /**
     * Logs the SDK level with the event, then asks the system to uninstall this package. Any
     * failure is caught and shown as a toast.
     */
    private fun uninstallApp() {
        try {
            val bundle = Bundle()
            bundle.putInt("os_version", Build.VERSION.SDK_INT)
            (application as DoubleTapScreenLockUnlockApplication).logEventWithParams("uninstall_app_data", bundle)
            startActivity(Intent("android.intent.action.DELETE", Uri.parse("package:" + packageName)))
        } catch (e: Exception) {
            val message = resources.getString(R.string.something_wrong)
            showToast(message)
        }
    }

    /**
     * The dialog is built once and reused; later calls only re-show it if it is hidden. Its width
     * is 90% of the visible window, and its height wraps the content.
     */
    private fun showUpgradePopup(context: Context) {
        // Any exception, including a failed cast when the context is not an Activity, is
        // swallowed, and then no popup appears.
        try {
            if (upgradeDialog == null) {
                val rect = Rect()
                (context as Activity).window.decorView.getWindowVisibleDisplayFrame(rect)
                val dialog = Dialog(context)
                upgradeDialog = dialog
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setCancelable(true)
                val view = LayoutInflater.from(context).inflate(R.layout.upgrade_account_popup, null)
                val cancelButton = view.findViewById<TextView>(R.id.btn_cancel)
                val upgradeButton = view.findViewById<TextView>(R.id.btn_upgrade)
                val buttonsLayout = view.findViewById<LinearLayout>(R.id.buttons_layout)
                buttonsLayout.setPadding(20, 0, 20, 25)
                // Cancel only dismisses the dialog. Upgrade removes the admin and reopens the
                // uninstall flow through onRemoveAdminClick.
                cancelButton.setOnClickListener { cancelClick ->
                    onUpgradeCancelClick(cancelClick)
                }
                upgradeButton.setOnClickListener { upgradeClick ->
                    onRemoveAdminClick(upgradeClick)
                }
                upgradeDialog?.setContentView(view)
                upgradeDialog?.window?.setLayout((rect.width() * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                upgradeDialog?.show()
            } else {
                val current = upgradeDialog
                if (current != null && !current.isShowing) {
                    upgradeDialog?.show()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Codes 111 and 222 come from requestPermissions (device admin and usage access), and 100 from
     * openPermissionsActivity. Each one either retries the permission chain or turns everything
     * off.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 111) {
            val success = resultCode == RESULT_OK
            if (success) {
                Toast.makeText(applicationContext, resources.getString(R.string.admin_active), Toast.LENGTH_SHORT).show()
                // Retrying may launch the usage access screen next, if that grant is still
                // missing.
                retryAfterPermission()
            } else {

                disableAllServices()
            }
        }

        // The usage access screen returns no OK, so the access itself is re-checked.
        if (requestCode == 222) {
            val consentGranted = !UsageAccessHelper.isUsageAccessDenied(this)
            if (consentGranted) {
                retryAfterPermission()
            } else {
                disableAllServices()
            }
        }

        // The permissions screen's result code is ignored; all three grants are checked again from
        // scratch.
        if (requestCode == 100) {

            refreshAdminState()
            usageAccessDenied = UsageAccessHelper.isUsageAccessDenied(this)

            val canStart = adminActive && !usageAccessDenied && checkOverlayPermission()
            if (canStart) {
                retryAfterPermission()
            } else {

                disableAllServices()
            }
        }
    }

    /**
     * Re-runs requestPermissions with pendingRequest unchanged, so the switch that started the
     * chain is still the one that gets enabled.
     */
    fun retryAfterPermission() {
        requestPermissions()
    }

    /**
     * Both branches call plain startService, whatever the API level.
     */
    fun startLockService() {
        val isHighVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        if (isHighVersion) {
            val serviceClass = DoubleTapLockService::class.java
            startService(Intent(this, serviceClass))
        } else {
            val serviceClass = DoubleTapLockService::class.java
            startService(Intent(this, serviceClass))
        }
    }

    /**
     * The stop is sent as an action to the service through startService rather than through
     * stopService.
     */
    fun stopLockService() {
        val stopIntent = Intent(this, DoubleTapLockService::class.java)
        stopIntent.action = "com.evbelor.doubletap.lock.unlock.stopforeground"
        startService(stopIntent)
    }

    /**
     * Compares class names against the list of running services and treats any exception as not
     * running.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        try {
            val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val services = manager.getRunningServices(Int.MAX_VALUE)
            for (serviceInfo in services) {
                val sameClass = serviceClass.name == serviceInfo.service.className
                if (sameClass) {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * The result arrives in onActivityResult as request 100.
     */
    private fun openPermissionsActivity() {
        val intent = Intent(this, PermissionsActivity::class.java)
        startActivityForResult(intent, 100)
    }

    private fun bindAdsLayout() {
        adsContainer = findViewById(R.id.adsLayout)
        loadHomeAd()
    }

    /**
     * The visibility is changed only when it differs from the requested one. A null progressLayout
     * is skipped.
     */
    fun setProgressVisible(show: Boolean) {
        if (show) {
            progressLayout?.takeIf { layout ->
                layout.visibility != View.VISIBLE
            }?.visibility = View.VISIBLE
        } else {
            progressLayout?.takeIf { layout ->
                layout.visibility != View.GONE
            }?.visibility = View.GONE
        }
    }

    /**
     * The shown flag is stored before anything else, so restoreSwitchStates will not offer the
     * popup again even if no settings screen opens.
     */
    private fun openAutoStartSettings() {
        try {
            AppPrefs.setAutoStartSettingsShown(this, true)
            val intent = Intent()
            val manufacturer = Build.MANUFACTURER
            // Explicit vendor components are set for five manufacturer strings. Any other
            // manufacturer leaves the intent without a component.
            when {
                manufacturer.equals("xiaomi", ignoreCase = true) -> intent.setComponent(
                    ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                    )
                )

                manufacturer.equals("oppo", ignoreCase = true) -> intent.setComponent(
                    ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                    )
                )

                manufacturer.equals("vivo", ignoreCase = true) -> intent.setComponent(
                    ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                    )
                )

                manufacturer.equals("Letv", ignoreCase = true) -> intent.setComponent(
                    ComponentName(
                        "com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.AutobootManageActivity"
                    )
                )

                manufacturer.equals("Honor", ignoreCase = true) -> intent.setComponent(
                    ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity"
                    )
                )
            }
            // The activity starts only when the package manager resolves at least one target.
            // Otherwise, and on any exception, nothing happens.
            val resolved = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            ).size > 0
            if (resolved) {
                startActivity(intent)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Dismisses any popup held in deactivateDialog, then builds a non-cancellable popup whose
     * enable button opens the accessibility settings.
     */
    private fun showAccessibilityPopup(context: Context) {
        try {
            deactivateDialog?.isShowing?.takeIf { it }?.let {
                deactivateDialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val rect = Rect()
            (context as Activity).window.decorView.getWindowVisibleDisplayFrame(rect)
            val dialog = Dialog(context)
            deactivateDialog = dialog
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCancelable(false)
            val view = LayoutInflater.from(context).inflate(R.layout.popup_for_deactivate, null)
            val accountTextView = view.findViewById<TextView>(R.id.tv_upgrade_account)
            val stringRes1 = resources.getString(R.string.settings_dialog_str_one)
            val stringRes2 = resources.getString(R.string.accebility_dialog_str_two)
            val stringRes3 = resources.getString(R.string.settings_dialog_str_three)
            val stringRes4 = resources.getString(R.string.accebility_dialog_str_four)
            val stringRes5 = resources.getString(R.string.settings_dialog_str_fice)
            // Example with string lengths 4, 6, 3, 5 and 2: the text is 22 characters. The first
            // bold span covers 5 to 11, which is the second string. The second starts at
            // 4+2+6+3+5=20 and ends at 21, so it covers the fifth string except its last
            // character.
            val finalString = "$stringRes1 $stringRes2 $stringRes3$stringRes4$stringRes5"
            val styledText: android.text.Spannable = android.text.SpannableString(finalString)
            val startBold1 = stringRes1.length + 1
            val endBold1 = startBold1 + stringRes2.length
            styledText.setSpan(android.text.style.StyleSpan(Typeface.BOLD), startBold1, endBold1, 0)
            val startBold2 =
                stringRes1.length + 2 + stringRes2.length + stringRes3.length + stringRes4.length
            val endBold2 = finalString.length - 1
            styledText.setSpan(android.text.style.StyleSpan(Typeface.BOLD), startBold2, endBold2, 0)
            accountTextView.text = styledText
            val cancelButton = view.findViewById<TextView>(R.id.btn_cancel)
            val enableButton = view.findViewById<TextView>(R.id.btn_upgrade)
            val buttonsLayout = view.findViewById<LinearLayout>(R.id.buttons_layout)
            buttonsLayout.setPadding(20, 0, 20, 25)
            enableButton.text = resources.getString(R.string.enable)
            cancelButton.setOnClickListener { cancelClick ->
                onAccessibilityCancelClick(cancelClick)
            }
            enableButton.setOnClickListener { enableClick ->
                onAccessibilityEnableClick(enableClick)
            }
            dialog.setContentView(view)
            // The width is 90 percent of the visible frame; for a frame 1080 pixels wide that is
            // 972.
            dialog.window!!.setLayout((rect.width() * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The !! relies on deactivateDialog still holding this popup, which holds as long as no other
     * popup has replaced it.
     */
    private fun onAccessibilityCancelClick(view: View) {
        deactivateDialog!!.dismiss()
    }

    private fun onAccessibilityEnableClick(view: View) {
        AdConfigReader.openAccessibilitySettings(this)
        deactivateDialog!!.dismiss()
    }

    /**
     * Uses the same layout and bold-span arithmetic as showAccessibilityPopup but different second
     * and fourth strings. Its enable button opens the vendor auto-start screen.
     */
    private fun showAutoStartPopup(context: Context) {
        try {
            deactivateDialog?.isShowing?.takeIf { it }?.let {
                deactivateDialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val rect = Rect()
            (context as Activity).window.decorView.getWindowVisibleDisplayFrame(rect)
            val dialog = Dialog(context)
            deactivateDialog = dialog
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCancelable(false)
            val view = LayoutInflater.from(context).inflate(R.layout.popup_for_deactivate, null)
            val accountTextView = view.findViewById<TextView>(R.id.tv_upgrade_account)
            val stringRes1 = resources.getString(R.string.settings_dialog_str_one)
            val stringRes2 = resources.getString(R.string.settings_dialog_str_two)
            val stringRes3 = resources.getString(R.string.settings_dialog_str_three)
            val stringRes4 = resources.getString(R.string.settings_dialog_str_four)
            val stringRes5 = resources.getString(R.string.settings_dialog_str_fice)
            val finalString = "$stringRes1 $stringRes2 $stringRes3$stringRes4$stringRes5"
            val styledText: android.text.Spannable = android.text.SpannableString(finalString)
            val startBold1 = stringRes1.length + 1
            val endBold1 = startBold1 + stringRes2.length
            styledText.setSpan(android.text.style.StyleSpan(Typeface.BOLD), startBold1, endBold1, 0)
            val startBold2 =
                stringRes1.length + 2 + stringRes2.length + stringRes3.length + stringRes4.length
            val endBold2 = finalString.length - 1
            styledText.setSpan(android.text.style.StyleSpan(Typeface.BOLD), startBold2, endBold2, 0)
            accountTextView.text = styledText
            val cancelButton = view.findViewById<TextView>(R.id.btn_cancel)
            val upgradeButton = view.findViewById<TextView>(R.id.btn_upgrade)
            val buttonsLayout = view.findViewById<LinearLayout>(R.id.buttons_layout)
            buttonsLayout.setPadding(20, 0, 20, 25)
            upgradeButton.text = resources.getString(R.string.enable)
            cancelButton.setOnClickListener { cancelClick ->
                onAutoStartCancelClick(cancelClick)
            }
            upgradeButton.setOnClickListener { upgradeClick ->
                onAutoStartEnableClick(upgradeClick)
            }
            dialog.setContentView(view)
            dialog.window!!.setLayout((rect.width() * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The auto-start screen is opened before the popup is dismissed, so the shown flag is already
     * stored.
     */
    private fun onAutoStartEnableClick(view: View) {
        openAutoStartSettings()
        deactivateDialog!!.dismiss()
    }

    private fun onAutoStartCancelClick(view: View) {
        deactivateDialog!!.dismiss()
    }

    /**
     * Runs after the screen-on ad gate. While the warning flag is stored as true, the battery
     * warning comes first. Otherwise it uses the cached grant fields and re-checks only the
     * overlay permission before marking request 2.
     */
    private fun handleOverlayCheck() {
        val shouldShowOverlay = AppPrefs.isWarningDialogShown(this)
        if (shouldShowOverlay) {
            showOverlayWarning()
        } else if (adminActive && !usageAccessDenied && checkOverlayPermission()) {
            pendingRequest = 2
            requestPermissions()
        } else {

            restartPermissionFlow()
        }
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons decides what happens to the
     * screen-on switch.
     */
    private fun showOverlayWarning() {
        val builder = AlertDialog.Builder(
            this,
            R.style.AppCompatAlertDialogStyle
        )
        alertBuilder = builder
        builder.setMessage(
            "Double tap to screen on, will consume more battery & it only adds an overlay , consider this before using"
        )
        builder.setCancelable(false)
        builder.setPositiveButton("OK, NEVER SHOW AGAIN") { okDialog, okWhich ->
            onOverlayWarningConfirm(okDialog, okWhich)
        }
        builder.setNegativeButton("CANCEL") { cancelDialog, cancelWhich ->
            onOverlayWarningCancel(cancelDialog, cancelWhich)
        }
        val dialog = builder.create()
        dialog.setTitle("Warning")
        dialog.show()
    }

    /**
     * Storing false stops handleOverlayCheck from showing the warning again. Unlike
     * handleOverlayCheck, this reads the grants fresh before marking request 2.
     */
    private fun onOverlayWarningConfirm(dialog: DialogInterface, which: Int) {
        dialog.cancel()
        AppPrefs.setWarningDialogShown(this, false)

        refreshAdminState()
        usageAccessDenied = UsageAccessHelper.isUsageAccessDenied(this)

        val shouldCheckAgain = adminActive && !usageAccessDenied && checkOverlayPermission()
        if (shouldCheckAgain) {
            pendingRequest = 2
            requestPermissions()
        } else {

            restartPermissionFlow()
        }
    }

    /**
     * Unchecking the switch runs onScreenOnSwitchChanged(false), which clears the unlock
     * preference and stops the unlock service.
     */
    private fun onOverlayWarningCancel(dialog: DialogInterface, which: Int) {
        dialog.cancel()
        screenOnSwitch?.isChecked = false
    }

    /**
     * appRatedCount was set to 5 in onBackPressed, so this wraps it to 0 and the cycle restarts.
     */
    private fun onQuitClick(dialog: Dialog, view: View) {
        // The counter is saved before finishing, so the next back press starts from 0.
        dialog.dismiss()
        appRatedCount++
        if (appRatedCount > 5) {
            appRatedCount = 0
        }
        AppPrefs.setAppRatedCount(this, appRatedCount)
        finish()
    }

    /**
     * Marking the app as rated stops the prompt from appearing again. The activity stays open
     * after the store page is launched.
     */
    private fun onRateClick(dialog: Dialog, view: View) {

        val intent = Intent(
            "android.intent.action.VIEW",
            Uri.parse("https://play.google.com/store/apps/details?id=com.evbelor.doubletap.lock.unlock&hl=en")
        )
        startActivity(intent)
        AppPrefs.setAppRated(this, true)
        dialog.dismiss()
    }

    /**
     * Below 5, the counter goes up and the activity finishes; for example, 3 becomes 4. At 5, an
     * unrated app shows the prompt. A rated app finishes without touching the counter, so it stays
     * at 5 and later presses just finish.
     */
    override fun onBackPressed() {
        val rated = AppPrefs.isAppRated(this)
        val count = AppPrefs.getAppRatedCount(this)
        appRatedCount = count
        if (count == 5) {
            if (!rated) {
                val rect = Rect()
                window.decorView.getWindowVisibleDisplayFrame(rect)
                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The dialog can be cancelled. Closing it without a button leaves the counter at
                // 5, so the next back press shows the prompt again.
                dialog.setCancelable(true)
                val view = LayoutInflater.from(this).inflate(R.layout.upgrade_account_popup, null)
                val accountTextView = view.findViewById<TextView>(R.id.tv_upgrade_account)
                val quitButton = view.findViewById<TextView>(R.id.btn_cancel)
                val rateButton = view.findViewById<TextView>(R.id.btn_upgrade)
                quitButton.text = resources.getString(R.string.Quit)
                rateButton.text = resources.getString(R.string.RateUs)
                accountTextView.text = resources.getString(R.string.ratetxt1)
                val buttonsLayout = view.findViewById<LinearLayout>(R.id.buttons_layout)
                buttonsLayout.setPadding(20, 0, 20, 25)
                quitButton.setOnClickListener { quitClick ->
                    onQuitClick(dialog, quitClick)
                }
                rateButton.setOnClickListener { rateClick ->
                    onRateClick(dialog, rateClick)
                }
                dialog.setContentView(view)
                dialog.window!!.setLayout((rect.width() * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.show()
            } else {
                finish()
            }
        } else {
            // Only a stored value above 5 can wrap here: 6 becomes 7, and 7 is above 5, so it
            // resets to 0.
            appRatedCount = count + 1
            if (appRatedCount > 5) {
                appRatedCount = 0
            }
            AppPrefs.setAppRatedCount(this, appRatedCount)
            finish()
        }
    }

    /**
     * IDs not listed here, such as the premium row, are ignored.
     */
    override fun onClick(v: View) {

        when (v.id) {

            R.id.rel_feedback -> {
                sendFeedbackEmail()
            }

            R.id.rel_lay_settings -> {
                showAutoStartPopup(this)
            }

            R.id.rel_rate -> {
                val intent = Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=com.evbelor.doubletap.lock.unlock&hl=en")
                )
                startActivity(intent)
                // The app is marked rated as soon as the store page is launched, which turns off
                // the back-press prompt.
                AppPrefs.setAppRated(this, true)
            }

            R.id.rel_share -> {
                val intent = Intent("android.intent.action.SEND")
                intent.type = "text/plain"
                // Clears the share target from this task when the task is reset, so returning to
                // the app does not land in it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                val shareText = "Checkout " + getResources().getString(R.string.app_name) +
                        " app:https://play.google.com/store/apps/details?id=com.evbelor.doubletap.lock.unlock&hl=en"
                intent.putExtra("android.intent.extra.TEXT", shareText)

                startActivity(
                    Intent.createChooser(
                        intent,
                        getResources().getString(R.string.how_share)
                    )
                )
            }

            R.id.rel_shortcut -> {
                // pendingAction is set before the gate so that runPendingAction knows to create
                // the shortcut when the ad completes.
                pendingAction = 2
                if (shortcutReady) {
                    createShortcut()
                } else {
                    showAdPrompt()
                }
            }

            R.id.rel_uninstall -> {
                (application as DoubleTapScreenLockUnlockApplication).trackEvent("uninstall_app_click")
                // Same gate as the shortcut row, with action 3 leading to openUninstallSettings.
                pendingAction = 3
                if (uninstallReady) {
                    openUninstallSettings()
                } else {
                    showAdPrompt()
                }
            }
        }
    }

    /**
     * Builds a mail subject from the OS release, the matching SDK code name and the app version,
     * then opens a chooser for a mailto intent.
     */
    private fun sendFeedbackEmail() {
        val intent = Intent("android.intent.action.SENDTO")
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // The !! throws if the package lookup failed and left packageInfo null.
        val versionName = packageInfo!!.versionName
        val builder = StringBuilder()
        builder.append("android : ")
        builder.append(Build.VERSION.RELEASE)

        // Every public field of VERSION_CODES is checked, and each one whose value equals SDK_INT
        // adds its name. For example, at SDK 26 the subject gains " , O , sdk=26".
        for (field in android.os.Build.VERSION_CODES::class.java.fields) {
            val fieldName = field.name
            var fieldValue = -1
            try {
                // The instance argument is ignored for these static fields. Errors leave
                // fieldValue at -1, which never matches SDK_INT.
                fieldValue = field.getInt(Any())
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            val match = fieldValue == Build.VERSION.SDK_INT
            if (match) {
                builder.append(" , ")
                    .append(fieldName).append(" , ")
                    .append("sdk=").append(fieldValue)
            }
        }
        builder.append(" ; App Version : ").append(versionName)
        val subjectText = builder.toString()
        // The subject is URI-encoded so that spaces and punctuation survive in the mailto URI.
        val emailSubject = "?subject=" + Uri.encode(subjectText)
        val emailUri = Uri.parse("mailto:" + Uri.encode("feedback@mail.example") + emailSubject)
        intent.setData(emailUri)
        startActivity(Intent.createChooser(intent, "Send mail..."))
    }

    /**
     * The progress overlay is shown first, and the ad library's callbacks take it from there.
     * Success runs the pending action, the Boolean callback shows or hides the progress overlay,
     * and the failure callback goes to showNoAdsDialog.
     */
    private fun showWatchAdDialog() {
        setProgressVisible(true)
        val application = applicationContext as DoubleTapScreenLockUnlockApplication
        application.showAdWithCallbacks(
            "home_screen",
            WeakReference(this),
            {
                runPendingAction()
            },
            {
                setProgressVisible(it)
            },
            {
                showNoAdsDialog()
            }
        )
    }
}
