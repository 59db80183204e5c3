/*
 * Fills the keyStorage field of an AntivirusCleanActivity through Dagger's MembersInjector
 * contract. It keeps one KeyStorage provider, passed in through the constructor or through the
 * static create() factory, which does nothing beyond calling that constructor.
 */
package com.bridazo.cleaner.screen.antivirus;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AntivirusCleanActivity_MembersInjector implements MembersInjector<AntivirusCleanActivity> {
    private final Provider<KeyStorage> keyStorageProvider;

    public AntivirusCleanActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
        this.keyStorageProvider = keyStorageProvider;
    }

    public static MembersInjector<com.bridazo.cleaner.screen.antivirus.AntivirusCleanActivity> create(
            Provider<KeyStorage> keyStorageProvider) {
        return new com.bridazo.cleaner.screen.antivirus.AntivirusCleanActivity_MembersInjector(
                keyStorageProvider);
    }

    @Override
    public void injectMembers(AntivirusCleanActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // A new call to the provider is made for each injected instance. Injecting the same
        // activity twice replaces its field with whatever the provider returns that time.
        instance.keyStorage = keyStorageProvider.get();
    }
}
