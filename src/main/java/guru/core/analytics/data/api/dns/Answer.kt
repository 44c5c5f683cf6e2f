/*
 * One record from a DNS JSON answer, read by Gson. CustomDns uses data as an IPv4 address when
 * type is 1.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

data class Answer(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("type")
    val type: Int? = null,
    @SerializedName("TTL")
    val ttl: Int? = null,
    @SerializedName("data")
    val data: String? = null
)
