/*
 * Sends each OkHttp call through the Cronet interceptor held by CronetHelper once one has been
 * built. Otherwise it passes the request down the chain unchanged. A failure inside Cronet is
 * reported to EventHandler and then rethrown, so the caller still sees it.
 */
package guru.core.analytics.data.api.cronet

import com.google.net.cronet.okhttptransport.CronetInterceptor
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import okhttp3.Interceptor
import okhttp3.Response

internal class CastboxCronetInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return if (CronetHelper.cronetInterceptor != null) {
            try {
                CronetHelper.cronetInterceptor!!.intercept(chain)
            } catch (e: Exception) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_CRONET_INTERCEPTOR, e.message)
                throw e
            }
        } else {
            chain.proceed(request)
        }
    }
}
