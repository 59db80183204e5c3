/*
 * Assigns a KeyStorage from its provider to the keyStorage field of an AntivirusFragment. The
 * fragment must exist first, because the value is written straight into its field after
 * construction, as Dagger's MembersInjector contract expects.
 */
package com.bridazo.cleaner.screen.antivirus;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AntivirusFragment_MembersInjector implements MembersInjector<AntivirusFragment> {
    private final Provider<KeyStorage> keyStorageProvider;

    public AntivirusFragment_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
        this.keyStorageProvider = keyStorageProvider;
    }

    public static MembersInjector<com.bridazo.cleaner.screen.antivirus.AntivirusFragment> create(
            Provider<KeyStorage> keyStorageProvider) {
        return new com.bridazo.cleaner.screen.antivirus.AntivirusFragment_MembersInjector(
                keyStorageProvider);
    }

    @Override
    public void injectMembers(AntivirusFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The field is written directly, so it has to stay visible to this package. It holds
        // nothing until injectMembers has run.
        instance.keyStorage = keyStorageProvider.get();
    }
}
