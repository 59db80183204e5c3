/*
 * Sets two fields of a ClearNotificationFragment that already exists: keyStorage from a KeyStorage
 * provider and dataRepository from a DataRepository provider. Both providers are passed in
 * together through the constructor or the create() factory. It follows Dagger's MembersInjector
 * contract, in which fields are filled after the fragment has been created.
 */
package com.bridazo.cleaner.screen.clear_notification;

import com.bridazo.cleaner.repository.DataRepository;
import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ClearNotificationFragment_MembersInjector implements MembersInjector<ClearNotificationFragment> {
    private final Provider<KeyStorage> keyStorageProvider;

    private final Provider<DataRepository> dataRepositoryProvider;

    public ClearNotificationFragment_MembersInjector(Provider<KeyStorage> keyStorageProvider,
            Provider<DataRepository> dataRepositoryProvider) {
        this.keyStorageProvider = keyStorageProvider;
        this.dataRepositoryProvider = dataRepositoryProvider;
    }

    public static MembersInjector<com.bridazo.cleaner.screen.clear_notification.ClearNotificationFragment> create(
            Provider<KeyStorage> keyStorageProvider, Provider<DataRepository> dataRepositoryProvider) {
        return new com.bridazo.cleaner.screen.clear_notification.ClearNotificationFragment_MembersInjector(
                keyStorageProvider, dataRepositoryProvider);
    }

    @Override
    public void injectMembers(ClearNotificationFragment instance) {
        // The null check runs first, so neither provider is called for a null target.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // keyStorage is set before dataRepository. If the DataRepository provider throws, the
        // fragment is left with keyStorage set and dataRepository unchanged. Each provider is
        // called again on every injection.
        instance.keyStorage = keyStorageProvider.get();
        instance.dataRepository = dataRepositoryProvider.get();
    }
}
