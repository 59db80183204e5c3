/*
 * Sets the keyStorage field of an existing OptimizerActivity from a KeyStorage provider it keeps
 * from construction. Dagger uses it through the MembersInjector contract, for objects whose fields
 * are filled after creation.
 */
package com.bridazo.cleaner.screen;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OptimizerActivity_MembersInjector implements MembersInjector<OptimizerActivity> {
    private final Provider<KeyStorage> keyStorageProvider;

    public OptimizerActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
        this.keyStorageProvider = keyStorageProvider;
    }

    public static MembersInjector<com.bridazo.cleaner.screen.OptimizerActivity> create(
            Provider<KeyStorage> keyStorageProvider) {
        return new com.bridazo.cleaner.screen.OptimizerActivity_MembersInjector(keyStorageProvider);
    }

    @Override
    public void injectMembers(OptimizerActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // get() runs on every injection, so whether separate activities share one KeyStorage
        // depends on how the provider is bound, not on this class.
        instance.keyStorage = keyStorageProvider.get();
    }
}
