/*
 * Assigns MainService's keyStorage from a Provider when injectMembers runs; create is a static
 * factory doing the same as the constructor.
 */
package com.bridazo.cleaner.service;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector for MainService, assigning keyStorage from its own onCreate.
 */
public final class MainService_MembersInjector implements MembersInjector<MainService> {
  private final Provider<KeyStorage> keyStorageProvider;

  public MainService_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<MainService> create(Provider<KeyStorage> keyStorageProvider) {
    return new MainService_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(MainService instance) {
    // A null service fails here, before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyStorage = keyStorageProvider.get();
  }
}
