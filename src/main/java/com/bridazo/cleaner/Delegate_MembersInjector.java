/*
 * Dagger calls injectMembers once the component is built to set the Application's keyStorage from
 * the provider it was created with; create and the constructor differ only in how the injector is
 * obtained.
 */
package com.bridazo.cleaner;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector for the Application, filling its keyStorage field once the graph is built.
 */
public final class Delegate_MembersInjector implements MembersInjector<Delegate> {
  private final Provider<KeyStorage> keyStorageProvider;

  public Delegate_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<Delegate> create(Provider<KeyStorage> keyStorageProvider) {
    return new Delegate_MembersInjector(keyStorageProvider);
  }

  @Override
  public void injectMembers(Delegate instance) {
    // A null target fails here with a clear message rather than at the field write below.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks the provider again; this injector keeps no instance of its own.
    instance.keyStorage = keyStorageProvider.get();
  }
}
