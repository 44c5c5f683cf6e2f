/*
 * Registers Android services and preference storage with Koin dependency injection.
 * AndroidServicesModule binds each implementation to its interface as a factory, so every
 * injection builds a fresh instance with its constructor arguments resolved from the Koin graph.
 * StorageModule exposes one shared DataStoreService and needs Koin to have been started with an
 * Android context.
 */
package com.moloco.sdk.koin.modules

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.moloco.sdk.internal.services.AdDataService
import com.moloco.sdk.internal.services.AdDataServiceImpl
import com.moloco.sdk.internal.services.AndroidDeviceInfoService
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.AppInfoServiceImpl
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.internal.services.AudioServiceImpl
import com.moloco.sdk.internal.services.DataStoreService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.NetworkInfoService
import com.moloco.sdk.internal.services.NetworkInfoServiceImpl
import com.moloco.sdk.internal.services.PreferencesDataStoreServiceImpl
import com.moloco.sdk.internal.services.ScreenInfoService
import com.moloco.sdk.internal.services.ScreenInfoServiceImpl
import com.moloco.sdk.internal.services.TimeProviderService
import com.moloco.sdk.internal.services.TimeProviderServiceImpl
import com.moloco.sdk.internal.services.proto.ProtoEncoderService
import com.moloco.sdk.internal.services.proto.ProtoEncoderServiceImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

/**
 * The name of the DataStore file, which preferencesDataStoreFile places under the app's files
 * directory with a ".preferences_pb" suffix.
 */
private const val MOLOCO_SDK_PREFERENCES_NAME = "moloco_sdk_preferences"

/**
 * A Koin module for android services.
 */
val AndroidServicesModule: Module = module {
    // factoryOf fills each constructor parameter with get(), so every dependency of these
    // implementations must be registered in a loaded module.
    factoryOf(::AppInfoServiceImpl) { bind<AppInfoService>() }
    factoryOf(::NetworkInfoServiceImpl) { bind<NetworkInfoService>() }
    factoryOf(::AndroidDeviceInfoService) { bind<DeviceInfoService>() }
    factoryOf(::ScreenInfoServiceImpl) { bind<ScreenInfoService>() }
    factoryOf(::TimeProviderServiceImpl) { bind<TimeProviderService>() }
    factoryOf(::ProtoEncoderServiceImpl) { bind<ProtoEncoderService>() }
    factoryOf(::AdDataServiceImpl) { bind<AdDataService>() }
    factoryOf(::AudioServiceImpl) { bind<AudioService>() }
}

val StorageModule: Module = module {
    // Kept as single because DataStore rejects more than one active instance for the same file in
    // a process.
    single<DataStoreService> {
        // The preferences file is resolved lazily from the Android context of this scope.
        val dataStore = PreferenceDataStoreFactory.create(
            produceFile = {
                androidContext().preferencesDataStoreFile(MOLOCO_SDK_PREFERENCES_NAME)
            }
        )
        // Consumers depend only on DataStoreService, so the DataStore instance never leaves this
        // module.
        PreferencesDataStoreServiceImpl(dataStore)
    }
}
