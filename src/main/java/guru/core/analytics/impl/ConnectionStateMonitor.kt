/*
 * A singleton network callback that tracks whether any cellular or Wi-Fi network is up. It stores
 * the answer in a BehaviorSubject that starts at false. Callers must bind with a Context to seed
 * the current state and register the callback. Consumers read the state as a Flowable. Each real
 * change, and not each callback, is reported once to EventHandler.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber

object ConnectionStateMonitor : ConnectivityManager.NetworkCallback() {
    private const val TAG = "ConnectionStateMonitor"

    private var networkRequest: NetworkRequest? = null

    /**
     * A BehaviorSubject replays the latest state, so a new subscriber gets the current value at
     * once.
     */
    private val connectStateSubject = BehaviorSubject.createDefault(false)

    /**
     * The matching networks that are up; the state turns false only when the last one is lost.
     */
    private val availableNetworks = mutableSetOf<Network>()

    fun bindConnectionStateChanged(context: Context) {
        // The state is seeded from a direct check, so it is correct before the first callback
        // arrives.
        connectStateSubject.onNext(AndroidUtils.isInternetAvailable(context))
        // The request is built once and reused on later binds. Adding two transport types lets it
        // match networks of either type.
        if (networkRequest == null) {
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
                .also { networkRequest = it }
        }
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(networkRequest!!, this)
        }
    }

    /**
     * With DROP, any states emitted while the subscriber has no outstanding demand are discarded,
     * not buffered.
     */
    fun getConnectStateFlowable(): Flowable<Boolean> = connectStateSubject.toFlowable(BackpressureStrategy.DROP)

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Timber.d("${TAG}_onAvailable")
        availableNetworks.add(network)
        // A second network coming up while the state is already true changes nothing and sends no
        // notification.
        if (connectStateSubject.value == true) return
        connectStateSubject.onNext(true)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.NETWORK_AVAILABLE)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        Timber.d("${TAG}_onLost")
        availableNetworks.remove(network)
        // For example, with Wi-Fi and cellular both up, losing Wi-Fi leaves cellular in the set,
        // so the state stays true.
        if (availableNetworks.isNotEmpty()) return
        if (connectStateSubject.value == false) return
        connectStateSubject.onNext(false)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.NETWORK_LOST)
    }

    /**
     * With a null context or no connectivity service, nothing is unregistered.
     */
    fun unbindConnectionStateChanged(context: Context?) {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectivityManager?.unregisterNetworkCallback(this)
    }
}
