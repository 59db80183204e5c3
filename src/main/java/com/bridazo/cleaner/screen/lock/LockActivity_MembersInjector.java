/*
 * Fills the keyStorage field of a LockActivity with whatever the KeyStorage provider returns each
 * time injectMembers runs. create is only a factory for the same injector.
 */
package com.bridazo.cleaner.screen.lock;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LockActivity_MembersInjector implements MembersInjector<LockActivity> {
  private final Provider<KeyStorage> keyStorageProvider;

  public LockActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<LockActivity> create(Provider<KeyStorage> keyStorageProvider) {
    return new LockActivity_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(LockActivity instance) {
    // A null target fails here, before the provider is ever asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
