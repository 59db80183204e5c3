/*
 * Sets the keyStorage field of a ClearNotificationIgnoreActivity that already exists, using a
 * KeyStorage provider passed to the constructor or to create(). The caller uses it through
 * Dagger's MembersInjector interface.
 */
package com.bridazo.cleaner.screen.clear_notification;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ClearNotificationIgnoreActivity_MembersInjector
        implements MembersInjector<ClearNotificationIgnoreActivity> {
    private final Provider<KeyStorage> keyStorageProvider;

    public ClearNotificationIgnoreActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
        this.keyStorageProvider = keyStorageProvider;
    }

    public static MembersInjector<com.bridazo.cleaner.screen.clear_notification.ClearNotificationIgnoreActivity> create(
            Provider<KeyStorage> keyStorageProvider) {
        return new com.bridazo.cleaner.screen.clear_notification.ClearNotificationIgnoreActivity_MembersInjector(
                keyStorageProvider);
    }

    @Override
    public void injectMembers(ClearNotificationIgnoreActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Every injection asks the provider again. Whether repeated injections give the same
        // KeyStorage depends on how the provider is bound, since this class holds no value of its
        // own.
        instance.keyStorage = keyStorageProvider.get();
    }
}
