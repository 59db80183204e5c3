/*
 * Builds one shared Context, KeyStorage, AppDatabase and DataRepository from a DataModule and
 * fills the fields of the app's activities, fragments, services, receiver and dialog on request.
 * The Builder collects the module and the Application, then the private constructor runs
 * initialize, which creates every provider and member injector exactly once. Each inject overload
 * just forwards its target to the injector prepared for that type. Every injector receives the
 * KeyStorage provider, while only NLService and ClearNotificationFragment also receive the
 * DataRepository provider.
 */
package com.bridazo.cleaner.di;

import android.app.Application;
import android.content.Context;

import com.bridazo.cleaner.Delegate;
import com.bridazo.cleaner.Delegate_MembersInjector;
import com.bridazo.cleaner.alarm.AlarmBootReceiver;
import com.bridazo.cleaner.alarm.AlarmBootReceiver_MembersInjector;
import com.bridazo.cleaner.db.AppDatabase;
import com.bridazo.cleaner.repository.DataRepository;
import com.bridazo.cleaner.repository.KeyStorage;
import com.bridazo.cleaner.screen.OptimizerActivity;
import com.bridazo.cleaner.screen.OptimizerActivity_MembersInjector;
import com.bridazo.cleaner.screen.antivirus.AntivirusActivity;
import com.bridazo.cleaner.screen.antivirus.AntivirusActivity_MembersInjector;
import com.bridazo.cleaner.screen.antivirus.AntivirusCleanActivity;
import com.bridazo.cleaner.screen.antivirus.AntivirusCleanActivity_MembersInjector;
import com.bridazo.cleaner.screen.antivirus.AntivirusFragment;
import com.bridazo.cleaner.screen.antivirus.AntivirusFragment_MembersInjector;
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationFragment;
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationFragment_MembersInjector;
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationIgnoreActivity;
import com.bridazo.cleaner.screen.clear_notification.ClearNotificationIgnoreActivity_MembersInjector;
import com.bridazo.cleaner.screen.exit.ExitAppDialog;
import com.bridazo.cleaner.screen.exit.ExitAppDialog_MembersInjector;
import com.bridazo.cleaner.screen.finish.FinishActivity;
import com.bridazo.cleaner.screen.finish.FinishActivity_MembersInjector;
import com.bridazo.cleaner.screen.lock.LockActivity;
import com.bridazo.cleaner.screen.lock.LockActivity_MembersInjector;
import com.bridazo.cleaner.screen.lock.LockAppActivity;
import com.bridazo.cleaner.screen.lock.LockAppActivity_MembersInjector;
import com.bridazo.cleaner.screen.lock.LockCreateActivity;
import com.bridazo.cleaner.screen.lock.LockCreateActivity_MembersInjector;
import com.bridazo.cleaner.screen.lock.LockFragment;
import com.bridazo.cleaner.screen.lock.LockFragment_MembersInjector;
import com.bridazo.cleaner.screen.reopen.ReopenActivity;
import com.bridazo.cleaner.screen.reopen.ReopenActivity_MembersInjector;
import com.bridazo.cleaner.screen.settings.SettingsFragment;
import com.bridazo.cleaner.screen.settings.SettingsFragment_MembersInjector;
import com.bridazo.cleaner.screen.splash.SplashActivity;
import com.bridazo.cleaner.screen.splash.SplashActivity_MembersInjector;
import com.bridazo.cleaner.screen.subscribe.SubscribeActivity;
import com.bridazo.cleaner.screen.subscribe.SubscribeActivity_MembersInjector;
import com.bridazo.cleaner.screen.watch_video.WatchVideoActivity;
import com.bridazo.cleaner.screen.watch_video.WatchVideoActivity_MembersInjector;
import com.bridazo.cleaner.service.LockService;
import com.bridazo.cleaner.service.LockService_MembersInjector;
import com.bridazo.cleaner.service.MainService;
import com.bridazo.cleaner.service.MainService_MembersInjector;
import com.bridazo.cleaner.service.NLService;
import com.bridazo.cleaner.service.NLService_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * All fields below are assigned only inside initialize, during construction, and are never
 * reassigned, so a built component keeps the same providers and injectors for its whole life.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Wrapped in DoubleCheck, so the context factory runs at most once per component and both
   * KeyStorage and AppDatabase are made from that same Context.
   */
  private Provider<Context> provideContextProvider;

  /**
   * Also cached, so each component holds a single KeyStorage, built on the first get from the
   * cached Context.
   */
  private Provider<KeyStorage> provideKeyStorageProvider;

  /**
   * Each MembersInjector field is created with the shared providers its target type needs and is
   * used only by the matching inject overload.
   */
  private MembersInjector<Delegate> delegateMembersInjector;

  private MembersInjector<LockCreateActivity> lockCreateActivityMembersInjector;

  private MembersInjector<LockFragment> lockFragmentMembersInjector;

  private MembersInjector<LockService> lockServiceMembersInjector;

  private MembersInjector<LockActivity> lockActivityMembersInjector;

  private MembersInjector<OptimizerActivity> optimizerActivityMembersInjector;

  /**
   * Cached like the others and lazy: the database is created on the first get, not when the
   * component is built.
   */
  private Provider<AppDatabase> provideAppDatabaseProvider;

  /**
   * Cached, so NLService and ClearNotificationFragment receive the same repository backed by the
   * same database.
   */
  private Provider<DataRepository> provideDataRepositoryProvider;

  private MembersInjector<NLService> nLServiceMembersInjector;

  private MembersInjector<ClearNotificationFragment> clearNotificationFragmentMembersInjector;

  private MembersInjector<ClearNotificationIgnoreActivity> clearNotificationIgnoreActivityMembersInjector;

  private MembersInjector<LockAppActivity> lockAppActivityMembersInjector;

  private MembersInjector<AntivirusCleanActivity> antivirusCleanActivityMembersInjector;

  private MembersInjector<AntivirusFragment> antivirusFragmentMembersInjector;

  private MembersInjector<AntivirusActivity> antivirusActivityMembersInjector;

  private MembersInjector<SplashActivity> splashActivityMembersInjector;

  private MembersInjector<SubscribeActivity> subscribeActivityMembersInjector;

  private MembersInjector<FinishActivity> finishActivityMembersInjector;

  private MembersInjector<ReopenActivity> reopenActivityMembersInjector;

  private MembersInjector<SettingsFragment> settingsFragmentMembersInjector;

  private MembersInjector<AlarmBootReceiver> alarmBootReceiverMembersInjector;

  private MembersInjector<WatchVideoActivity> watchVideoActivityMembersInjector;

  private MembersInjector<MainService> mainServiceMembersInjector;

  private MembersInjector<ExitAppDialog> exitAppDialogMembersInjector;

  /**
   * Private, so a component can only come from builder().build(), which has already rejected a
   * missing module or application.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Returns a new Builder on each call; two builders built separately yield two components with
   * separate cached instances.
   */
  public static AppComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each factory stores the provider reference it is given when it is created,
   * so a provider must be assigned before any line that passes it on.
   */
  private void initialize(final Builder builder) {
    // DoubleCheck caches the value returned by the first get; every later get, from any injector,
    // returns that same object.
    this.provideContextProvider = DoubleCheck.provider(DataModule_ProvideContextFactory.create(builder.dataModule));
    // Must come after the Context line; if provideContextProvider were still null here, the
    // factory would keep that null and every KeyStorage get would fail with a
    // NullPointerException.
    this.provideKeyStorageProvider = DoubleCheck.provider(DataModule_ProvideKeyStorageFactory.create(builder.dataModule, provideContextProvider));
    // From here on, every injector is given the same cached KeyStorage provider, so all injected
    // objects share one KeyStorage instance.
    this.delegateMembersInjector = Delegate_MembersInjector.create(provideKeyStorageProvider);
    this.lockCreateActivityMembersInjector = LockCreateActivity_MembersInjector.create(provideKeyStorageProvider);
    this.lockFragmentMembersInjector = LockFragment_MembersInjector.create(provideKeyStorageProvider);
    this.lockServiceMembersInjector = LockService_MembersInjector.create(provideKeyStorageProvider);
    this.lockActivityMembersInjector = LockActivity_MembersInjector.create(provideKeyStorageProvider);
    this.optimizerActivityMembersInjector = OptimizerActivity_MembersInjector.create(provideKeyStorageProvider);
    // Reads builder.dataModule now, so changing the builder's module after build has no effect on
    // this component.
    this.provideAppDatabaseProvider = DoubleCheck.provider(DataModule_ProvideAppDatabaseFactory.create(builder.dataModule, provideContextProvider));
    // Relies on provideAppDatabaseProvider from the line above, and is placed before the two
    // injectors that take a DataRepository provider.
    this.provideDataRepositoryProvider = DoubleCheck.provider(DataModule_ProvideDataRepositoryFactory.create(builder.dataModule, provideAppDatabaseProvider));
    // The provider arguments follow each injector's create signature: NLService takes the
    // repository first, while ClearNotificationFragment below takes KeyStorage first.
    this.nLServiceMembersInjector = NLService_MembersInjector.create(provideDataRepositoryProvider, provideKeyStorageProvider);
    this.clearNotificationFragmentMembersInjector = ClearNotificationFragment_MembersInjector.create(provideKeyStorageProvider, provideDataRepositoryProvider);
    this.clearNotificationIgnoreActivityMembersInjector = ClearNotificationIgnoreActivity_MembersInjector.create(provideKeyStorageProvider);
    this.lockAppActivityMembersInjector = LockAppActivity_MembersInjector.create(provideKeyStorageProvider);
    this.antivirusCleanActivityMembersInjector = AntivirusCleanActivity_MembersInjector.create(provideKeyStorageProvider);
    this.antivirusFragmentMembersInjector = AntivirusFragment_MembersInjector.create(provideKeyStorageProvider);
    this.antivirusActivityMembersInjector = AntivirusActivity_MembersInjector.create(provideKeyStorageProvider);
    this.splashActivityMembersInjector = SplashActivity_MembersInjector.create(provideKeyStorageProvider);
    this.subscribeActivityMembersInjector = SubscribeActivity_MembersInjector.create(provideKeyStorageProvider);
    this.finishActivityMembersInjector = FinishActivity_MembersInjector.create(provideKeyStorageProvider);
    this.reopenActivityMembersInjector = ReopenActivity_MembersInjector.create(provideKeyStorageProvider);
    this.settingsFragmentMembersInjector = SettingsFragment_MembersInjector.create(provideKeyStorageProvider);
    this.alarmBootReceiverMembersInjector = AlarmBootReceiver_MembersInjector.create(provideKeyStorageProvider);
    this.watchVideoActivityMembersInjector = WatchVideoActivity_MembersInjector.create(provideKeyStorageProvider);
    this.mainServiceMembersInjector = MainService_MembersInjector.create(provideKeyStorageProvider);
    this.exitAppDialogMembersInjector = ExitAppDialog_MembersInjector.create(provideKeyStorageProvider);
  }

  @Override
  public void inject(Delegate delegate) {
    // Fills the Delegate's fields from the shared cached providers, so calling it again on the
    // same object sets the same instances.
    delegateMembersInjector.injectMembers(delegate);
  }

  @Override
  public void inject(LockCreateActivity activity) {
    lockCreateActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(LockFragment fragment) {
    lockFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(LockService service) {
    lockServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(LockActivity activity) {
    lockActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(OptimizerActivity activity) {
    optimizerActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(NLService service) {
    // Injecting NLService or ClearNotificationFragment asks the DataRepository provider for its
    // value, which can be the first point where the cached database and repository are created.
    nLServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(ClearNotificationFragment fragment) {
    clearNotificationFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(ClearNotificationIgnoreActivity activity) {
    clearNotificationIgnoreActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(LockAppActivity activity) {
    lockAppActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(AntivirusCleanActivity activity) {
    antivirusCleanActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(AntivirusFragment fragment) {
    antivirusFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(AntivirusActivity activity) {
    antivirusActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(SplashActivity activity) {
    splashActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(SubscribeActivity activity) {
    subscribeActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(FinishActivity activity) {
    finishActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(ReopenActivity activity) {
    reopenActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(SettingsFragment fragment) {
    settingsFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(AlarmBootReceiver boot) {
    // A boot receiver gets the same cached KeyStorage as the activities, as long as it uses this
    // component instance.
    alarmBootReceiverMembersInjector.injectMembers(boot);
  }

  @Override
  public void inject(WatchVideoActivity activity) {
    watchVideoActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(MainService service) {
    mainServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(ExitAppDialog dialog) {
    // Java picks the overload by the argument's declared type, so the reference type passed in
    // decides which injector runs.
    exitAppDialogMembersInjector.injectMembers(dialog);
  }

  /**
   * Collects both required inputs; build refuses to create a component until both setters have
   * been called with non-null values.
   */
  private static final class Builder implements AppComponent.Builder {
    /**
     * Required; initialize passes this module to all the factories.
     */
    private DataModule dataModule;

    /**
     * Required by build even though initialize reads only dataModule.
     */
    private Application withApplication;

    @Override
    public AppComponent build() {
      // The checks run in this order, so if both inputs are missing the exception names
      // DataModule.
      if (dataModule == null) {
        throw new IllegalStateException(DataModule.class.getCanonicalName() + " must be set");
      }
      if (withApplication == null) {
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      // Hands the builder itself to the constructor; calling build twice creates two independent
      // components, each with its own KeyStorage and database instances.
      return new DaggerAppComponent(this);
    }

    @Override
    public Builder dataModule(DataModule dataModule) {
      // A null module throws a NullPointerException right away, so the check in build fires only
      // when this setter was never called.
      this.dataModule = Preconditions.checkNotNull(dataModule);
      return this;
    }

    @Override
    public Builder withApplication(Application application) {
      // Null is rejected here in the same way as in dataModule.
      this.withApplication = Preconditions.checkNotNull(application);
      return this;
    }
  }
}
