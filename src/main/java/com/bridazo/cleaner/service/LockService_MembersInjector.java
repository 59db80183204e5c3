/*
 * Assigns LockService's keyStorage from a Provider when injectMembers runs; create is a static
 * factory doing the same as the constructor.
 */
package com.bridazo.cleaner.service;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector for LockService, assigning keyStorage from its own onCreate.
 */
public final class LockService_MembersInjector implements MembersInjector<LockService> {
  private final Provider<KeyStorage> keyStorageProvider;

  public LockService_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<LockService> create(Provider<KeyStorage> keyStorageProvider) {
    return new LockService_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(LockService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The field is lateinit in LockService, so reading it before this assignment throws;
    // onCreate's loadPrefs reads it right after injection.
    instance.keyStorage = keyStorageProvider.get();
  }
}
