/*
 * Fills the keyStorage field of a LockCreateActivity with whatever the KeyStorage provider returns
 * on each injectMembers call. create is a static factory that wraps the given provider.
 */
package com.bridazo.cleaner.screen.lock;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LockCreateActivity_MembersInjector implements MembersInjector<LockCreateActivity> {
  private final Provider<KeyStorage> keyStorageProvider;

  public LockCreateActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<LockCreateActivity> create(Provider<KeyStorage> keyStorageProvider) {
    return new LockCreateActivity_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(LockCreateActivity instance) {
    // Rejecting null up front means the provider is never asked for a value in that case.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
