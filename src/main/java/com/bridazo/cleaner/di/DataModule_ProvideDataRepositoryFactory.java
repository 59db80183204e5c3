/*
 * Creates a DataRepository on each get by handing DataModule the database taken from the given
 * provider. With the component's cached database provider, every repository made here shares one
 * database.
 */
package com.bridazo.cleaner.di;

import com.bridazo.cleaner.db.AppDatabase;
import com.bridazo.cleaner.repository.DataRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataModule_ProvideDataRepositoryFactory implements Factory<DataRepository> {
  private final DataModule module;

  private final Provider<AppDatabase> appDatabaseProvider;

  public DataModule_ProvideDataRepositoryFactory(
      DataModule module, Provider<AppDatabase> appDatabaseProvider) {
    this.module = module;
    this.appDatabaseProvider = appDatabaseProvider;
  }

  @Override
  public DataRepository get() {
    // Asks for the database before calling the module, so this is the point where a
    // not-yet-created cached database gets opened.
    return Preconditions.checkNotNull(
        module.provideDataRepository(appDatabaseProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DataRepository> create(
      DataModule module, Provider<AppDatabase> appDatabaseProvider) {
    return new DataModule_ProvideDataRepositoryFactory(module, appDatabaseProvider);
  }
}
