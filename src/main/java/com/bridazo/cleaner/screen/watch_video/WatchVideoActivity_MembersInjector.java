/*
 * Sets the keyStorage field of an already-created WatchVideoActivity from a Provider whenever
 * injectMembers runs; create is a static factory doing the same as the constructor.
 */
package com.bridazo.cleaner.screen.watch_video;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector for WatchVideoActivity, assigning the keyStorage field after the activity
 * exists.
 */
public final class WatchVideoActivity_MembersInjector implements MembersInjector<WatchVideoActivity> {
    private final Provider<KeyStorage> keyStorageProvider;

    public WatchVideoActivity_MembersInjector(Provider<KeyStorage> keyStorageProvider) {
        this.keyStorageProvider = keyStorageProvider;
    }

    public static MembersInjector<com.bridazo.cleaner.screen.watch_video.WatchVideoActivity> create(
            Provider<KeyStorage> keyStorageProvider) {
        return new com.bridazo.cleaner.screen.watch_video.WatchVideoActivity_MembersInjector(keyStorageProvider);
    }

    @Override
    public void injectMembers(WatchVideoActivity instance) {
        // A null activity fails here, before the provider is asked for anything.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is asked on every call, so whether activities share one KeyStorage depends
        // on how that provider is bound.
        instance.keyStorage = keyStorageProvider.get();
    }
}
