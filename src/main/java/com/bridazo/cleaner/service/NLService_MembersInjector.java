/*
 * Fills NLService's dataRepository and keyStorage fields from two providers each time
 * injectMembers runs; create is a static factory doing the same as the constructor.
 */
package com.bridazo.cleaner.service;

import com.bridazo.cleaner.repository.DataRepository;
import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector for NLService, filling dataRepository and keyStorage. The provider
 * order (DataRepository first) matches the call in DaggerAppComponent.
 */
public final class NLService_MembersInjector implements MembersInjector<NLService> {
  private final Provider<DataRepository> dataRepositoryProvider;

  private final Provider<KeyStorage> keyStorageProvider;

  /**
   * The two providers are of different types, so passing them in the wrong order fails to compile
   * rather than mixing them up.
   */
  public NLService_MembersInjector(Provider<DataRepository> dataRepositoryProvider,
      Provider<KeyStorage> keyStorageProvider) {
    this.dataRepositoryProvider = dataRepositoryProvider;
    this.keyStorageProvider = keyStorageProvider;
  }

  public static MembersInjector<NLService> create(
      Provider<DataRepository> dataRepositoryProvider, Provider<KeyStorage> keyStorageProvider) {
    return new NLService_MembersInjector(dataRepositoryProvider, keyStorageProvider);
  }

  @Override
  public void injectMembers(NLService instance) {
    if (instance == null) {
      // A null service fails here, before either provider is asked.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Both providers are asked anew on every call, with dataRepository filled before keyStorage.
    instance.dataRepository = dataRepositoryProvider.get();
    instance.keyStorage = keyStorageProvider.get();
  }
}
