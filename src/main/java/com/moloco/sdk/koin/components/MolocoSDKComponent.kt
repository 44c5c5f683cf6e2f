package com.moloco.sdk.koin.components

import android.content.Context
import com.moloco.sdk.Init
import com.moloco.sdk.internal.AdFactory
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.init.InitService
import com.moloco.sdk.internal.services.init.InitTrackingApi
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.koin.XenossKoinContext
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * The Moloco SDK Component class.
 *
 * This class is responsible for initializing the Moloco SDK Koin context and providing access to the required services via injection.
 */
class MolocoSDKComponent(context: Context) : KoinComponent {
    init {
        // Init the SDK context
        MolocoSDKKoinContext.init(context)
        // Must run after MolocoSDKKoinContext.init, since getKoin() reads that context.
        XenossKoinContext.init(getKoin())
    }

    /**
     * These properties are lazy: each service is looked up on first access, not when the component
     * is built.
     */
    val appInfoService: AppInfoService by inject()
    val deviceInfoService: DeviceInfoService by inject()
    val audioService: AudioService by inject()

    val userTrackerService: UserTrackerService by inject()

    val initTrackingApi: InitTrackingApi by inject()
    val initService: InitService by inject()

    val userEventConfigService: CustomUserEventConfigService by inject()
    val customUserEventBuilderService: CustomUserEventBuilderService by inject()
    val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker by inject()
    /**
     * Resolves on every call, passing initResponse as the injection parameter, and reads value at
     * once so nothing is deferred.
     */
    fun adFactory(initResponse: Init.SDKInitResponse): AdFactory =
        inject<AdFactory> { parametersOf(initResponse) }.value

    /**
     * Routes every inject() in this class to the SDK's own Koin context instead of Koin's global
     * one.
     */
    override fun getKoin(): Koin = MolocoSDKKoinContext.getKoin()

    /**
     * Built directly on each call rather than resolved from Koin.
     */
    fun persistentHttpRequest(): PersistentHttpRequest =
        PersistentHttpRequest()

    companion object {
        /**
         * The current Moloco SDK Koin Component instance, to be injected at entry point of SDK.
         * Can check initialization by invoking [isSDKComponentInitialized].
         */
        lateinit var component: MolocoSDKComponent

        /**
         * Check if the current SDK Component instance has been initialized.
         * Only when it's initialized can we access the [component] variable.
         *
         * @return true if initialized, false otherwise.
         */
        fun isSDKComponentInitialized() = ::component.isInitialized
    }
}
