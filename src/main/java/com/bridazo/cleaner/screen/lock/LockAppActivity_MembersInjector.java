/*
 * Fills the keyStorage field of a LockAppActivity with whatever the KeyStorage provider returns
 * each time injectMembers runs. create only builds the same injector from a provider.
 */
package com.bridazo.cleaner.screen.lock;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LockAppActivity_MembersInjector implements MembersInjector<LockAppActivity> {
  private final Provider<KeyStorage> keyStorageProvider;

  public LockAppActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<LockAppActivity> create(Provider<KeyStorage> keyStorageProvider) {
    return new LockAppActivity_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(LockAppActivity instance) {
    // Null targets are rejected first, so the provider is not called for them.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
