/*
 * Fills the keyStorage field of an ExitAppDialog that already exists from a KeyStorage provider
 * kept since construction. It follows Dagger's MembersInjector contract for objects created before
 * their fields are filled.
 */
package com.bridazo.cleaner.screen.exit;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ExitAppDialog_MembersInjector implements MembersInjector<ExitAppDialog> {
    private final Provider<KeyStorage> keyStorageProvider;

    public ExitAppDialog_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
        this.keyStorageProvider = keyStorageProvider;
    }

    public static MembersInjector<com.bridazo.cleaner.screen.exit.ExitAppDialog> create(
            Provider<KeyStorage> keyStorageProvider) {
        return new com.bridazo.cleaner.screen.exit.ExitAppDialog_MembersInjector(keyStorageProvider);
    }

    @Override
    public void injectMembers(ExitAppDialog instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The dialog's keyStorage stays unset until this line runs. Any code in the dialog that
        // reads it earlier sees no value.
        instance.keyStorage = keyStorageProvider.get();
    }
}
