/*
 * Resolves hostnames for OkHttp through a chain of fallbacks, where each failing stage throws
 * UnknownHostException to hand off to the next. The order is the system resolver, then the Google
 * DNS JSON API, then the constructor's address list together with a per-host cache, and finally a
 * stage that throws. Each successful system or Google lookup updates the cache, which is held in
 * memory and written back to preferences as JSON. Addresses found earlier therefore remain
 * available when both live lookups fail.
 */
package guru.core.analytics.data.api.dns

import android.content.Context
import com.google.gson.reflect.TypeToken
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.GsonUtil
import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.Dns

internal class CustomDns(
    private val context: Context,
    private val uploadIpAddress: List<String>? = null
) : Dns {

    // Resolved host addresses, persisted in preferences as JSON
    private val cachedHostAddress: MutableMap<String, List<String>> by lazy {
        // The map loads once, on first use. A blank preference, malformed JSON or a non-map result
        // each give an empty map instead of an exception.
        kotlin.runCatching {
            val hostAddressJson = PreferencesManager.getInstance(context).hostAddressJson
            if (hostAddressJson.isNullOrBlank()) null
            else {
                val mapType = object : TypeToken<Map<String, List<String>>>() {}.type
                GsonUtil.gson.fromJson<Any>(hostAddressJson, mapType) as? MutableMap<String, List<String>>
            }
        }.getOrNull() ?: mutableMapOf()
    }

    @Synchronized
    private fun cacheHostAddress(hostname: String, hostAddressList: List<String>) {
        // Duplicates are removed first. An empty result returns without touching the cache, so a
        // lookup that yields nothing keeps the stored addresses.
        val newList = hostAddressList.distinct()
        if (newList.isEmpty()) return

        try {
            // The comparison ignores order. A cached [b, a] and a new [a, b, a] both become [a,
            // b], so nothing is written. Only a changed set rewrites the whole map to preferences.
            val oldList = cachedHostAddress[hostname]?.sorted()
            if (newList.sorted() != oldList) {
                cachedHostAddress[hostname] = newList
                PreferencesManager.getInstance(context).hostAddressJson =
                    GsonUtil.gson.toJson(cachedHostAddress)
            }
        } catch (e: Exception) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS_CACHE, e.message)
        }
    }

    // Parses a dotted IPv4 literal, null if it is malformed
    private fun convert(ip: String): InetAddress? {
        return kotlin.runCatching {
            // Each dot-separated part becomes one byte, and four bytes make an IPv4 address. Text
            // with a non-numeric part gives null, for example an IPv6 literal, which has no dots
            // to split.
            val ips = ip.split(".").map { it.toInt().toByte() }
            InetAddress.getByAddress(ips.toByteArray())
        }.getOrNull()
    }

    @Synchronized
    @Throws(UnknownHostException::class)
    private fun lookupByCacheAndRemote(hostname: String): List<InetAddress> {
        // Constructor addresses come first and cached ones follow, so OkHttp tries the fixed list
        // first. Duplicates between the two lists are kept.
        val hostAddressList = (uploadIpAddress?.toMutableList() ?: mutableListOf()).apply {
            val cachedHostList = cachedHostAddress[hostname]
            if (cachedHostList != null && cachedHostList.isNotEmpty()) {
                addAll(cachedHostList)
            }
        }

        if (hostAddressList.isNotEmpty()) {
            val inetAddressList = hostAddressList.mapNotNull {
                convert(it)
            }.toMutableList()

            // Entries that fail to parse are dropped. If none survive, this stage fails just as it
            // does for an empty list.
            if (inetAddressList.isNotEmpty()) {
                return inetAddressList
            }
        }

        throw UnknownHostException("Broken cache dns lookup of $hostname")
    }

    @Throws(UnknownHostException::class)
    private fun lookupByGoogleDns(hostname: String): List<InetAddress> {

        val googleDnsApi = ServiceLocator.provideGoogleDnsApi(context)
        // runBlocking holds the calling OkHttp thread until the suspend request returns.
        val ipList = runBlocking {
            return@runBlocking googleDnsApi
                .ip(hostname)
                .answer?.filter {
                    // Type 1 is the DNS A record. Only IPv4 answers are kept, and records such as
                    // CNAME are dropped before anything is cached.
                    it.type == 1
                }?.mapNotNull {
                    it.data
                }
        }

        if (ipList != null && ipList.isNotEmpty()) {
            // The raw answer strings are cached before parsing.
            cacheHostAddress(hostname, ipList)
            val inetAddressList = ipList.mapNotNull {
                convert(it)
            }.toMutableList()

            if (inetAddressList.isNotEmpty()) {
                return inetAddressList
            }
        }

        throw UnknownHostException("Broken Google dns lookup of $hostname")
    }

    @Throws(UnknownHostException::class)
    private fun lookupByRemoteConfig(hostname: String): List<InetAddress> {
        throw UnknownHostException("Broken remote config lookup of $hostname")
    }

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            // A successful system lookup refreshes the cache with its text addresses and is
            // returned as is. Only an UnknownHostException moves on to the Google API.
            Dns.SYSTEM.lookup(hostname).also { hostList ->
                cacheHostAddress(hostname, hostList.map { it.hostAddress })
            }
        } catch (e: UnknownHostException) {
            try {
                lookupByGoogleDns(hostname)
            } catch (e: UnknownHostException) {
                try {
                    lookupByCacheAndRemote(hostname)
                } catch (e: UnknownHostException) {
                    // This is reached after the system, Google and cache stages have all failed.
                    // The event carries the cache stage's message.
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS, e.message)
                    lookupByRemoteConfig(hostname)
                }
            }
        }
    }
}
