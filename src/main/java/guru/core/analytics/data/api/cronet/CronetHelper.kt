/*
 * Holds the process-wide Cronet interceptor that CastboxCronetInterceptor checks on every request.
 * init builds that interceptor asynchronously after the Play services Cronet provider installs.
 * Until the success listener runs, or if installation fails, requests go through plain OkHttp.
 */
package guru.core.analytics.data.api.cronet

import android.content.Context
import com.google.android.gms.net.CronetProviderInstaller
import com.google.net.cronet.okhttptransport.CronetInterceptor
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import org.chromium.net.CronetEngine

object CronetHelper {

    /**
     * Only init writes this. Null means disabled, not yet installed, or failed.
     */
    var cronetInterceptor: CronetInterceptor? = null
        private set

    fun init(
        context: Context,
        isEnable: Boolean?,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // A null isEnable counts as disabled. Disabling also clears any interceptor built by an
        // earlier call.
        if (isEnable == true) {
            try {
                val installTask =
                    CronetProviderInstaller.installProvider(context)
                // The engine and interceptor are built only in this listener, after the install
                // succeeds. The callback therefore reports the outcome later, not when init
                // returns.
                installTask.addOnSuccessListener { _ ->
                    val cronetEngine = CronetEngine.Builder(context).build()
                    cronetInterceptor = CronetInterceptor.newBuilder(cronetEngine).build()
                    callback?.invoke(true)
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_SUCCESS)
                }.addOnFailureListener { e: Exception ->
                    cronetInterceptor = null
                    callback?.invoke(false)
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_FAIL, e.message)
                }
            } catch (e: Exception) {
                // This handles exceptions thrown while the install is being started. In that case
                // the callback gets false directly, not from a listener.
                callback?.invoke(false)
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_EXCEPTION, e.message)
            }
        } else {
            cronetInterceptor = null
        }
    }
}
