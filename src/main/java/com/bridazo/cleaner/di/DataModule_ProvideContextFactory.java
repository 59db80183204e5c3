package com.bridazo.cleaner.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for the Context held by DataModule. It has no dependencies; the component's DoubleCheck
 * wrapper makes it a single shared instance.
 */
public final class DataModule_ProvideContextFactory implements Factory<Context> {
  private final DataModule module;

  public DataModule_ProvideContextFactory(DataModule module) {
    this.module = module;
  }

  /**
   * Each call asks the module again. This class keeps nothing between calls.
   */
  @Override
  public Context get() {
    // A null Context from the module throws here with this message instead of being handed on.
    return Preconditions.checkNotNull(
        module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(DataModule module) {
    return new DataModule_ProvideContextFactory(module);
  }
}
