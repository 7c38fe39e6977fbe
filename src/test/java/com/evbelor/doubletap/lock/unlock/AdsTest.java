/*
 * Robolectric tests that drive the ad code through the app's preferences. configure writes the ad
 * settings and rebuilds the ads with TestApp.freshAds. Each test then idles the main looper so
 * queued loads complete, and checks availability, banner view sizes and the events read from
 * TestApp.events. The unit ids decide the outcome: ids of the form ca-app-pub-1/… are expected to
 * fill and ADMOB_UNIT to fail, so swapping them flips the results. AdsLoadingActivity is launched
 * directly with extras, the same way a service would start it.
 */
package com.evbelor.doubletap.lock.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.RelativeLayout;

import com.evbelor.ads.library.AdManager2;
import com.evbelor.ads.library.AdsLoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;

/** Interstitials with their fallback, banners, and the ad screen a service starts. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Casts TestApp.app() to the app's Application class so its ad availability methods can be
     * called.
     */
    private static DoubleTapScreenLockUnlockApplication app() {
        return (DoubleTapScreenLockUnlockApplication) TestApp.app();
    }

    /**
     * The primary ad type is always admob. The other arguments set the fallback type, the AdMob
     * and Facebook interstitial ids and the banner id. freshAds runs last, with the rewarded unit
     * id, after every preference write.
     */
    private static void configure(String interstitial, String alternative, String facebookInterstitial, String banner)
            throws Exception {
        AppPrefs.setAdType(app(), "admob");
        AppPrefs.setFallbackAdType(app(), alternative);
        AppPrefs.setInterstitial(app(), interstitial);
        AppPrefs.setFbInterstitial(app(), facebookInterstitial);
        AppPrefs.setBanner(app(), banner);
        // The banner test calls this again after setFbBanner, which shows that rebuilt ads take up
        // preferences written before the rebuild.
        TestApp.freshAds("ca-app-pub-1/3");
    }

    @Test
    public void anAdmobInterstitialLoadsAndShowsOnThePermissionsScreen() throws Exception {
        configure("ca-app-pub-1/2", "admob", "11_22", "ca-app-pub-1/4");
        // Nothing is available until the looper runs the queued load; one idle is enough for the
        // AdMob interstitial to fill for permission_screen.
        assertFalse(app().isAdAvailable("permission_screen"));
        ShadowLooper.idleMainLooper();
        assertTrue(app().isAdAvailable("permission_screen"));

        // Setting up PermissionsActivity shows the preloaded interstitial, and the show is logged
        // as admob_intestrial_total_showed.
        Robolectric.buildActivity(PermissionsActivity.class).setup();
        assertTrue(TestApp.events().contains("admob_intestrial_total_showed"));
    }

    @Test
    public void aFailedAdmobLoadFallsBackToTheFacebookInterstitial() throws Exception {
        // The Facebook fallback is exercised with the package com.facebook.katana installed in the
        // shadow package manager.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app().getPackageManager()).installPackage(facebook);
        // ADMOB_UNIT is expected to fail to load, with facebook as the fallback type and an empty
        // banner id.
        configure("ADMOB_UNIT", "facebook", "11_22", "");
        assertFalse(app().isAdAvailable("home_screen"));
        // Two idles are needed: the first lets the AdMob load fail, and the second lets the
        // Facebook interstitial that the failure triggers finish loading.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        assertTrue(TestApp.events().contains("admob_intestrial_total_fail"));
        assertTrue(AdManager2.INSTANCE.isFacebookInterstitialReady());
        // home_screen counts as available once the fallback is ready, even though AdMob failed.
        assertTrue(app().isAdAvailable("home_screen"));
    }

    @Test
    public void bannersAreSizedByScreenHeight() throws Exception {
        // The screen is 800dp high. With large=true the AdMob banner comes out as
        // MEDIUM_RECTANGLE, and with large=false as BANNER.
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-xxhdpi");
        configure("ca-app-pub-1/2", "admob", "11_22", "ca-app-pub-1/4");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout large = new RelativeLayout(activity);
        RelativeLayout small = new RelativeLayout(activity);
        // The boolean argument chooses between the large and the small banner size for the same
        // placement.
        AdManager2.INSTANCE.loadAdmobBanner("home_screen", new WeakReference<>(activity), large, true);
        AdManager2.INSTANCE.loadAdmobBanner("home_screen", new WeakReference<>(activity), small, false);
        ShadowLooper.idleMainLooper();
        assertEquals(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE,
                ((com.google.android.gms.ads.AdView) large.getChildAt(0)).getAdSize());
        assertEquals(com.google.android.gms.ads.AdSize.BANNER,
                ((com.google.android.gms.ads.AdView) small.getChildAt(0)).getAdSize());
        assertTrue(TestApp.events().contains("admob_banner_total_showed"));

        // With a Facebook banner id and freshly rebuilt ads, the large Facebook banner lands as
        // the second child of the same layout. It sits after the AdMob view at index 0 and is
        // sized RECTANGLE_HEIGHT_250.
        AppPrefs.setFbBanner(app(), "11_33");
        TestApp.freshAds("ca-app-pub-1/3");
        AdManager2.INSTANCE.loadFacebookBanner("home_screen", new WeakReference<>(activity), large, true);
        ShadowLooper.idleMainLooper();
        assertEquals(com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250,
                ((com.facebook.ads.AdView) large.getChildAt(1)).getAdSize());
        assertTrue(TestApp.events().contains("facebook_intestrial_total_showed"));
    }

    /**
     * ad_type names the network. The id goes under the extra key that network reads: admob_id or
     * facebook_intestrial.
     */
    private static Activity adScreen(String type, String key, String id) {
        Intent intent = new Intent().putExtra("ad_type", type).putExtra(key, id);
        return Robolectric.buildActivity(AdsLoadingActivity.class, intent).setup().get();
    }

    @Test
    public void theAdScreenShowsTheNamedNetworksAdThenCloses() {
        // After one idle the ad has loaded and shown, and the screen has finished itself and
        // logged the daily success event.
        Activity admob = adScreen("admob", "admob_id", "ca-app-pub-1/2");
        ShadowLooper.idleMainLooper();
        assertTrue(admob.isFinishing());
        assertTrue(TestApp.events().contains("admob_intestrial_service_daily_success"));

        Activity facebook = adScreen("facebook", "facebook_intestrial", "11_22");
        ShadowLooper.idleMainLooper();
        assertTrue(facebook.isFinishing());
        assertTrue(TestApp.events().contains("facebook intestrial_service_daily_success"));
    }

    @Test
    public void theAdScreenClosesWhenNoAdLoadsOrNoNetworkMatches() {
        // A unit that fails to load still finishes the screen, and the daily fail event is logged
        // instead.
        Activity failed = adScreen("admob", "admob_id", "ADMOB_UNIT");
        ShadowLooper.idleMainLooper();
        assertTrue(failed.isFinishing());
        assertTrue(TestApp.events().contains("admob_intestrial_service_daily_fail"));

        // An ad_type that matches no network finishes the screen during setup, without any looper
        // idle.
        assertTrue(adScreen("other", "admob_id", "ca-app-pub-1/2").isFinishing());
    }
}
