/*
 * Fills the keyStorage field of a ReopenActivity with whatever the KeyStorage provider returns on
 * each injectMembers call. create is a static factory over the same constructor.
 */
package com.bridazo.cleaner.screen.reopen;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReopenActivity_MembersInjector implements MembersInjector<ReopenActivity> {
  private final Provider<KeyStorage> keyStorageProvider;

  public ReopenActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<ReopenActivity> create(Provider<KeyStorage> keyStorageProvider) {
    return new ReopenActivity_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(ReopenActivity instance) {
    // The null check runs before the provider is called, so a null target never triggers a get.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
