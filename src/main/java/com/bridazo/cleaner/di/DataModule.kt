/*
 * Dagger module that provides the app's key storage, Context, Room database and data repository as
 * singletons, all built from the Context given to its constructor.
 */
package com.bridazo.cleaner.di

import android.content.Context

import androidx.room.Room

import com.bridazo.cleaner.db.AppDatabase
import com.bridazo.cleaner.repository.DataRepository
import com.bridazo.cleaner.repository.DefaultKeyStorage
import com.bridazo.cleaner.repository.DefaultRepository
import com.bridazo.cleaner.repository.KeyStorage
import com.orhanobut.hawk.Hawk

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class DataModule(private val context: Context) {

    init {
        // Runs when the module is constructed, so Hawk is initialised before any provider here is
        // called.
        Hawk.init(context).build()
    }

    companion object {
        const val DATABASE_NAME = "database.db"
    }

    @Singleton
    @Provides
    fun provideKeyStorage(context: Context) : KeyStorage {
        return DefaultKeyStorage(context)
    }

    @Singleton
    @Provides
    fun provideContext() : Context {
        return context
    }

    @Singleton
    @Provides
    fun provideDataRepository(appDatabase: AppDatabase) : DataRepository {
        return DefaultRepository(appDatabase)
    }

    @Singleton
    @Provides
    fun provideAppDatabase(context: Context) : AppDatabase {
        // On a schema version change without a matching migration, Room drops and recreates the
        // tables, so stored rows are lost.
        return Room.databaseBuilder(context, AppDatabase::class.java, DATABASE_NAME).fallbackToDestructiveMigration().build()
    }
}
