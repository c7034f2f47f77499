/*
 * Starts app-wide services when the process is created: Koin with the home module, crash
 * reporting, Firebase with remote config defaults, and push notifications. The remote config fetch
 * activates its values through FetchCompleteListener when it completes. Ads then take two paths.
 * The native ad loader is built and starts loading at once. The interstitial manager singleton
 * gets its preferences and ad inside a main-dispatcher coroutine after a delay. Cancelling the job
 * in onTerminate stops that coroutine if it is still waiting.
 */
package com.drasavik.facebook

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.crashlytics.android.Crashlytics
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.onesignal.OneSignal
import com.drasavik.facebook.di.homeModule
import io.fabric.sdk.android.Fabric
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

class App : Application() {
    /**
     * A SupervisorJob keeps a failure in one launched child from cancelling the whole scope.
     */
    private val job: Job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        startKoin {
            androidContext(this@App)
            modules(homeModule)
        }

        Fabric.with(this, Crashlytics())
        Fabric.with(this, Crashlytics())
        FirebaseApp.initializeApp(this)

        // Until FetchCompleteListener activates fetched values, remote config reads fall back to
        // these XML defaults.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults)
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(FetchCompleteListener)

        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()

        // Interstitial setup waits two seconds. Until then preferences and ad are null, and
        // showInterstitial only runs its callback.
        scope.launch {
            delay(2000)

            MobileAds.initialize(this@App, getString(R.string.app_admod_id))

            // The manager label lets the listener receive the manager, since inside the nested
            // apply this refers to the InterstitialAd.
            InterstitialAdManager.getInstance().apply manager@{
                this.preferences = this@App.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
                ad = InterstitialAd(this@App).apply {
                    adUnitId = getString(R.string.fullscreen_ad_id)
                    adListener = InterstitialAdListener(this@manager)
                }
                // Called after ad is assigned, because loadInterstitial does nothing while ad is
                // null.
                loadInterstitial()
            }
        }

        //Preload native ad
        NativeAdManager.getInstance().apply {
            Timber.d("Native Ads is preloading...")
            // adLoader is lateinit, so reading it before this assignment throws; each ad it
            // delivers goes to NativeAdListener.
            adLoader = AdLoader.Builder(this@App, getString(R.string.native_ad_id))
                .forUnifiedNativeAd(NativeAdListener(this))
                .withAdListener(NativeAdListenerAdapter())
                .build()
                .apply { loadAd(AdRequest.Builder().addTestDevice("3CC2D11BDFC3A2CD389C78F275672BDA").build()) }
        }

    }

    override fun onTerminate() {
        job.cancel()
        super.onTerminate()
    }
}
