/*
 * Fills the keyStorage field of a SplashActivity with whatever the KeyStorage provider returns on
 * each injectMembers call. create is a static factory over the same constructor.
 */
package com.bridazo.cleaner.screen.splash;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<KeyStorage> keyStorageProvider;

  public SplashActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<SplashActivity> create(Provider<KeyStorage> keyStorageProvider) {
    return new SplashActivity_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    // Null is rejected before the provider is consulted, so no value is fetched for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
