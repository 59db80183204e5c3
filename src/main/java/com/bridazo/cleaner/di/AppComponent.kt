/*
 * Dagger component that builds the app's object graph from DataModule and fills @Inject members of
 * the activities, fragments, services, receiver, dialog and delegate listed here. A caller builds
 * it once through Builder with the Application and a DataModule. Each listed class then passes
 * itself to its inject overload. @Singleton bindings are shared by every object injected from the
 * same component instance.
 */
package com.bridazo.cleaner.di

import android.app.Application

import com.bridazo.cleaner.Delegate
import com.bridazo.cleaner.alarm.AlarmBootReceiver
import com.bridazo.cleaner.screen.OptimizerActivity
import com.bridazo.cleaner.screen.antivirus.AntivirusActivity
import com.bridazo.cleaner.screen.antivirus.AntivirusCleanActivity
import com.bridazo.cleaner.screen.antivirus.AntivirusFragment
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationFragment
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationIgnoreActivity
import com.bridazo.cleaner.screen.exit.ExitAppDialog
import com.bridazo.cleaner.screen.finish.FinishActivity
import com.bridazo.cleaner.screen.lock.LockActivity
import com.bridazo.cleaner.screen.lock.LockAppActivity
import com.bridazo.cleaner.screen.lock.LockCreateActivity
import com.bridazo.cleaner.screen.lock.LockFragment
import com.bridazo.cleaner.screen.reopen.ReopenActivity
import com.bridazo.cleaner.screen.settings.SettingsFragment
import com.bridazo.cleaner.screen.splash.SplashActivity
import com.bridazo.cleaner.screen.subscribe.SubscribeActivity
import com.bridazo.cleaner.screen.watch_video.WatchVideoActivity
import com.bridazo.cleaner.service.LockService
import com.bridazo.cleaner.service.MainService
import com.bridazo.cleaner.service.NLService

import dagger.BindsInstance
import dagger.Component

import javax.inject.Singleton

@Component(modules = [DataModule::class])
@Singleton
interface AppComponent {

    /**
     * Each inject overload fills only members declared on the parameter's static type and its
     * supertypes, so a subclass needs its own overload to get its own fields injected.
     */
    fun inject(delegate: Delegate)

    fun inject(activity: OptimizerActivity)

    fun inject(service: NLService)

    fun inject(receiver: AlarmBootReceiver)

    fun inject(fragment: ClearNotificationFragment)

    fun inject(activity: ClearNotificationIgnoreActivity)

    fun inject(fragment: SettingsFragment)

    @Component.Builder
    interface Builder {
        // Binds the Application itself; this is a separate binding from the Context that
        // DataModule provides.
        @BindsInstance
        fun withApplication(app: Application): Builder

        // Must be called because DataModule takes a constructor argument Dagger cannot supply;
        // build fails if it was not set.
        fun dataModule(dataModule: DataModule): Builder

        fun build(): AppComponent
    }

    fun inject(mainService: MainService)

    fun inject(activity: AntivirusActivity)
    fun inject(splashActivity: SplashActivity)
    fun inject(exitAppDialog: ExitAppDialog)
    fun inject(activity: ReopenActivity)
    fun inject(finishActivity: FinishActivity)
    fun inject(watchVideoActivity: WatchVideoActivity)
    fun inject(lockActivity: LockActivity)
    fun inject(antivirusFragment: AntivirusFragment)
    fun inject(activity: AntivirusCleanActivity)
    fun inject(activity: LockCreateActivity)
    fun inject(lockAppActivity: LockAppActivity)
    fun inject(lockFragment: LockFragment)
    fun inject(lockService: LockService)
    fun inject(subscribeActivity: SubscribeActivity)

}
