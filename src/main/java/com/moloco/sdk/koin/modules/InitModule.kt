/*
 * Registers the Koin singletons for ad creation and SDK initialization, each built lazily on first
 * request and then reused. The singleOf entries get their constructor arguments from the container
 * by type. The lambda entries build their objects by hand, so every get in them must find a
 * definition in the same Koin application or resolution fails when first used.
 */
package com.moloco.sdk.koin.modules

import com.moloco.sdk.internal.AdFactory
import com.moloco.sdk.internal.AdFactoryImpl
import com.moloco.sdk.internal.applicationPackageName
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.init.InitApi
import com.moloco.sdk.internal.services.init.InitApiImpl
import com.moloco.sdk.internal.services.init.InitService
import com.moloco.sdk.internal.services.init.InitServiceImpl
import com.moloco.sdk.internal.services.init.InitTrackingApi
import com.moloco.sdk.internal.services.init.InitTrackingApiImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpClient
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import y.a.a.a.c

/**
 * Initialization module for the SDK.
 * Contains all dependencies required for SDK initialization and ad factory functionality.
 */
val InitModule: Module =
    module {
        // bind makes this one instance resolvable as AdFactory as well as AdFactoryImpl.
        singleOf(::AdFactoryImpl) {
            bind<AdFactory>()
        }
        // Typed as InitTrackingApi, so only the interface can be resolved here, not the
        // implementation class.
        single<InitTrackingApi> {
            InitTrackingApiImpl(
                "https://noti-{{region}}.ads.example/sdk/init",
                applicationPackageName(),
                c.a()
            )
        }
        single<InitApi> {
            // HttpClient is created inline, so this object gets its own client rather than one
            // shared through the container.
            InitApiImpl(
                get<DeviceInfoService>(),
                get<AppInfoService>(),
                get<UserTrackerService>(),
                "1.7.0",
                "https://sdkapi.dsp-api.example/sdkapiserver/v1",
                5000L,
                HttpClient()
            )
        }
        singleOf(::InitServiceImpl) {
            bind<InitService>()
        }
    }
