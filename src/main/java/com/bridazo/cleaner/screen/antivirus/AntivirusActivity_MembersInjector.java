/*
 * Fills the keyStorage field of an AntivirusActivity that already exists, using a KeyStorage
 * provider passed in through the constructor or create(). It follows Dagger's MembersInjector
 * contract, which assigns fields on a finished object.
 */
package com.bridazo.cleaner.screen.antivirus;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AntivirusActivity_MembersInjector implements MembersInjector<AntivirusActivity> {
    private final Provider<KeyStorage> keyStorageProvider;

    public AntivirusActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
        this.keyStorageProvider = keyStorageProvider;
    }

    public static MembersInjector<com.bridazo.cleaner.screen.antivirus.AntivirusActivity> create(
            Provider<KeyStorage> keyStorageProvider) {
        return new com.bridazo.cleaner.screen.antivirus.AntivirusActivity_MembersInjector(
                keyStorageProvider);
    }

    @Override
    public void injectMembers(AntivirusActivity instance) {
        // A null target fails at once with a NullPointerException, before the provider is ever
        // asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.keyStorage = keyStorageProvider.get();
    }
}
