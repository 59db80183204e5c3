package com.bridazo.cleaner.alarm;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector for AlarmBootReceiver; a receiver is a new instance per broadcast, so
 * this runs on every onReceive.
 */
public final class AlarmBootReceiver_MembersInjector implements MembersInjector<AlarmBootReceiver> {
  private final Provider<KeyStorage> keyStorageProvider;

  public AlarmBootReceiver_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<AlarmBootReceiver> create(Provider<KeyStorage> keyStorageProvider) {
    return new AlarmBootReceiver_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(AlarmBootReceiver instance) {
    // A null receiver is refused here instead of failing on the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Sets the field that onReceive reads right after. Each broadcast's new instance starts
    // without it.
    instance.keyStorage = keyStorageProvider.get();
  }
}
