/*
 * Creates a KeyStorage on each get by passing a Context from the given provider to DataModule. The
 * component caches the result through DoubleCheck, so this normally runs once.
 */
package com.bridazo.cleaner.di;

import android.content.Context;

import com.bridazo.cleaner.repository.KeyStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvideKeyStorageFactory implements Factory<KeyStorage> {
  private final DataModule module;

  private final Provider<Context> contextProvider;

  public DataModule_ProvideKeyStorageFactory(
      DataModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public KeyStorage get() {
    // A null result from provideKeyStorage throws a NullPointerException with this message instead
    // of being handed to an injector.
    return Preconditions.checkNotNull(
        module.provideKeyStorage(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<KeyStorage> create(
      DataModule module, Provider<Context> contextProvider) {
    return new DataModule_ProvideKeyStorageFactory(module, contextProvider);
  }
}
