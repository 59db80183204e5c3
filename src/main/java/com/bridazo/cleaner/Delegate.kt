package com.bridazo.cleaner

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

import androidx.lifecycle.ProcessLifecycleOwner

import com.bridazo.cleaner.di.AppComponent
import com.bridazo.cleaner.di.DaggerAppComponent
import com.bridazo.cleaner.di.DataModule
import com.bridazo.cleaner.repository.KeyStorage
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import javax.inject.Inject

/**
 * The Application. It builds the Dagger graph before any screen, service or receiver runs, since
 * they all inject themselves through [component] from their own onCreate.
 */
class Delegate : Application() {

    lateinit var component: AppComponent
        private set

    @Inject
    lateinit var keyStorage: KeyStorage

    /**
     * The interstitials of the last action started through initAdHelper; FinishActivity shows
     * one of them. Null for a subscriber, so FinishActivity goes straight to its result.
     */
    var adHelper: AdHelper? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // DataModule initialises Hawk, so KeyStorage is usable once the component is built.
        component = DaggerAppComponent.builder()
            .withApplication(this)
            .dataModule(DataModule(this))
            .build()
        // Fills keyStorage. initAdHelper reads it, so this must run before any screen can call
        // that.
        component.inject(this)

        // Every screen reports to AppMetrica, and its reports throw until it is activated.
        YandexMetrica.activate(
            this,
            YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex_api_key)).build()
        )

        // Images.loadImageFromAppInfo hands Glide an ApplicationInfo; without this loader no
        // icon shows.
        Glide.get(this).registry.prepend(
            ApplicationInfo::class.java,
            Drawable::class.java,
            AppIconLoaderFactory(packageManager)
        )

        // A single observer for the whole process. Its flag lives in the companion object, so
        // screens read it without holding the observer.
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationObserver())
    }

    /**
     * Starts loading the action's interstitials (ids in priority order third, second, first)
     * without showing them, replacing the previous action's helper. Subscribers get none.
     */
    fun initAdHelper(thirdId: Int, secondId: Int, firstId: Int) {
        // Read on every call, so a subscription bought during the session drops the helper at the
        // next action.
        if (keyStorage.isSubscribe) {
            adHelper = null
            return
        }
        // A new helper for each action. The previous one is replaced, not reused.
        val helper = AdHelper(false)
        helper.initInterAds(this, thirdId, secondId, firstId)
        adHelper = helper
    }
}

/**
 * Lets Glide load an app's icon from its ApplicationInfo, keyed by package name.
 */
private class AppIconLoaderFactory(private val packageManager: PackageManager) :
    ModelLoaderFactory<ApplicationInfo, Drawable> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<ApplicationInfo, Drawable> {
        return AppIconLoader(packageManager)
    }

    override fun teardown() {}
}

private class AppIconLoader(private val packageManager: PackageManager) :
    ModelLoader<ApplicationInfo, Drawable> {

    override fun buildLoadData(
        model: ApplicationInfo,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<Drawable>? {
        // Keyed by package name alone, so two ApplicationInfo objects for the same package share
        // one cache entry.
        return ModelLoader.LoadData(ObjectKey(model.packageName), AppIconFetcher(packageManager, model))
    }

    /**
     * Every ApplicationInfo is taken. Because the factory is prepended, this loader is tried ahead
     * of any other for that model.
     */
    override fun handles(model: ApplicationInfo): Boolean = true
}

private class AppIconFetcher(
    private val packageManager: PackageManager,
    private val applicationInfo: ApplicationInfo
) : DataFetcher<Drawable> {

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Drawable>) {
        try {
            // Any exception goes to Glide as a failed load instead of being thrown from the
            // fetcher.
            callback.onDataReady(packageManager.getApplicationIcon(applicationInfo))
        } catch (e: Exception) {
            callback.onLoadFailed(e)
        }
    }

    /**
     * Nothing to release or stop: the icon is read in one synchronous call.
     */
    override fun cleanup() {}

    override fun cancel() {}

    override fun getDataClass(): Class<Drawable> = Drawable::class.java

    override fun getDataSource(): DataSource = DataSource.LOCAL
}
