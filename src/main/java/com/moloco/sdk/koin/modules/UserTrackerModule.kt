/*
 * Registers the user-tracker implementations with Koin so callers can request them by their
 * interface types, and Koin supplies each implementation's constructor arguments from the same
 * container.
 */
package com.moloco.sdk.koin.modules

import com.moloco.sdk.internal.services.usertracker.UUIDUserIdentifierGenerator
import com.moloco.sdk.internal.services.usertracker.UserIdentifierRepository
import com.moloco.sdk.internal.services.usertracker.UserIdentifierRepositoryImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerIdentifierGenerator
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.internal.services.usertracker.UserTrackerServiceImpl
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val UserTrackerModule: Module = module {
    singleOf(::UserIdentifierRepositoryImpl) { bind<UserIdentifierRepository>() }
    // factoryOf builds a new generator on every request, while the two singleOf entries each keep
    // one shared instance per container.
    factoryOf(::UUIDUserIdentifierGenerator) { bind<UserTrackerIdentifierGenerator>() }
    singleOf(::UserTrackerServiceImpl) { bind<UserTrackerService>() }
}
