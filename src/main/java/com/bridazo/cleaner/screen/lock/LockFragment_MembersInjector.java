/*
 * Fills the keyStorage field of a LockFragment with whatever the KeyStorage provider returns on
 * each injectMembers call. create just wraps a provider in this injector.
 */
package com.bridazo.cleaner.screen.lock;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LockFragment_MembersInjector implements MembersInjector<LockFragment> {
  private final Provider<KeyStorage> keyStorageProvider;

  public LockFragment_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<LockFragment> create(Provider<KeyStorage> keyStorageProvider) {
    return new LockFragment_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(LockFragment instance) {
    // A null fragment throws before the provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
