/*
 * Splash screen that holds back MainActivity until a remote version check and splash-ad setup are
 * done. onCreate asks the application to fetch remote config, with a callback that runs
 * checkUpdateAndProceed. That method compares the installed version name with the mandatory and
 * optional versions held by the application. It then either shows an update dialog or initialises
 * ads, loads the splash ad and opens the main screen one second later. Each path out ends in
 * openMainActivity, which cancels the timer, starts MainActivity and finishes this activity. After
 * a trip to the store, onResume checks the versions again.
 */
package com.evbelor.doubletap.lock.unlock

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.evbelor.ads.library.util.VersionUtils

class SplashActivity : AppCompatActivity() {

    private var application: DoubleTapScreenLockUnlockApplication? = null

    /**
     * Set once the user taps the update button, so that onResume knows to check the versions
     * again.
     */
    private var returnedFromStore=false;

    /**
     * Ticks every 300 ms for up to 5 s. A tick leaves early when the splash ad is available or the
     * network is down, and finishing leaves in any case.
     */
    private val splashTimer=object : CountDownTimer(5000,300){
        override fun onTick(millisUntilFinished: Long) {
            val app= getAppOf(this@SplashActivity)


            if(app!!.isAdAvailable("splash_screen"))
                proceedToMain(this@SplashActivity)
            else if (!VersionUtils.isNetworkAvailable(this@SplashActivity)){
                proceedToMain(this@SplashActivity)
            }
        }

        override fun onFinish() {
            proceedToMain(this@SplashActivity)
        }
    }

    private fun getAppOf(splashActivity: SplashActivity): DoubleTapScreenLockUnlockApplication? {
      return splashActivity.application
    }

    private fun proceedToMain(splashActivity: SplashActivity) {
        splashActivity.openMainActivity()
    }

    /**
     * True only when at least one configured version is valid, the installed name is valid, and
     * neither parsed configured version exceeds the installed one. For example, parsed current 12
     * with optional 13 gives false.
     */
    private fun isAppUpToDate(): Boolean {
        if (!VersionUtils.isValidString(application!!.mandatoryVersion) && !VersionUtils.isValidString(
                application!!.optionalVersion
            )
        ) {
            // No valid required version configured
            return false
        }
        if (VersionUtils.isValidString(VersionUtils.getVersionName(this))) {
            val currentVersion = VersionUtils.parseVersionCode(VersionUtils.getVersionName(this))
            val mandatoryVersion = VersionUtils.parseVersionCode(application!!.mandatoryVersion)
            val optionalVersion = VersionUtils.parseVersionCode(application!!.optionalVersion)
            return !(mandatoryVersion > currentVersion || optionalVersion > currentVersion)
        } else {
            return false
        }
    }

    /**
     * The main screen opens after a fixed 1000 ms whether or not the splash ad has finished
     * loading.
     */
    private fun proceedAfterDelay() {
        application?.initAds()
        application?.loadAd("splash_screen")
        Handler().postDelayed(
            { openMainDelayed(this) },
            1000
        )
    }

    private fun openMainDelayed(splashActivity: SplashActivity) {
       splashActivity.openMainActivity()

    }

    private fun openMainActivity() {
        // Cancelling first stops later ticks or onFinish from opening MainActivity a second time.
        splashTimer.cancel()
        val intent= Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun onSplashClicked(splashActivity: SplashActivity, view: View?) {
        splashActivity.checkUpdateAndProceed();

    }

    /**
     * The dialog cannot be dismissed by back or outside taps. The Cancel button is added only when
     * isReady is false, so a mandatory update offers no way past it. Any exception while building
     * or showing it proceeds instead.
     */
    private fun showUpdateDialog() {
        try{
            val builder= AlertDialog.Builder(this)
            builder.setMessage(application?.message)
            builder.setTitle(getString(R.string.app_name))
            builder.setCancelable(false)
            val splashActivity=this@SplashActivity
            builder
                .setPositiveButton(application?.buttonTitle,DialogInterface.OnClickListener { dialog, which ->
                    onUpdateConfirmed(splashActivity, dialog,which)
                })
            if (!application!!.isReady) {
                builder.setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, which: Int ->
                    onUpdateDeferred(splashActivity, dialog, which)
                }
            }
            val alertDialog = builder.create()
            alertDialog.show()
        } catch (e: Exception) {
            proceedAfterDelay()
        }
    }

    /**
     * Re-shows the dialog before opening the store with ACTION_VIEW, so the dialog is still there
     * when the user returns.
     */
    private fun onUpdateConfirmed(splashActivity: SplashActivity, dialog: DialogInterface, which: Int) {
        VersionUtils.logDebug(splashActivity.application!!.storeUrl)
        splashActivity.returnedFromStore=true;
        splashActivity.showUpdateDialog();
        val intent =
            Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(splashActivity.application?.storeUrl)
        startActivity(intent)
    }

    /**
     * Deferring an optional update continues into the app as if no update were offered.
     */
    private fun onUpdateDeferred(splashActivity: SplashActivity, dialog: DialogInterface, which: Int) {
        splashActivity.proceedAfterDelay()
        dialog.cancel()
    }

    fun checkUpdateAndProceed() {
        try {
            if (!VersionUtils.isValidString(application!!.mandatoryVersion) && !VersionUtils.isValidString(
                    application!!.optionalVersion
                )
            ) {
                // Invalid version format, assume app is up-to-date
                proceedAfterDelay()
                return
            }
            // An unreadable installed version name proceeds rather than blocking the user.
            if (VersionUtils.isValidString(VersionUtils.getVersionName(this))) {
                val currentVersion =
                    VersionUtils.parseVersionCode(VersionUtils.getVersionName(this))
                val mandatoryVersion =
                    VersionUtils.parseVersionCode(application!!.mandatoryVersion)
                val optionalVersion =
                    VersionUtils.parseVersionCode(application!!.optionalVersion)
                // Mandatory wins over optional. With parsed current 12, mandatory 13 and optional
                // 14, the dialog shows with isReady true and no Cancel button.
                if (mandatoryVersion > currentVersion) {
                    application!!.isReady = true
                    showUpdateDialog()
                } else if (optionalVersion > currentVersion) {
                    application!!.isReady = false
                    showUpdateDialog()
                } else {
                    proceedAfterDelay()
                }
            } else {
                proceedAfterDelay()
            }
        } catch (e: Exception) {
            // Any failure, including a null application, proceeds rather than leaving the user
            // stuck on the splash.
            e.printStackTrace()
            proceedAfterDelay()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // navigationBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.black)
        }
        // Assumes the app's Application class is DoubleTapScreenLockUnlockApplication; any other
        // class throws here.
        application = this.getApplicationContext() as DoubleTapScreenLockUnlockApplication
        VersionUtils.logDebug("got into getApplicationContext")
        application?.fetchRemoteConfig(
            { v -> onSplashClicked(this, v) }
        )
    }

    override fun onResume() {
        super.onResume()
        // Continues only after a store visit that left both configured versions satisfied.
        // Otherwise the dialog shown before leaving stays up.
        if (returnedFromStore&&isAppUpToDate()) {
            proceedAfterDelay();
        }
    }

}
