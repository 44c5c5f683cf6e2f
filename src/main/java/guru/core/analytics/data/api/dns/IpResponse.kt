/*
 * Top-level DNS JSON reply. answer is null when the reply has no Answer array.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

data class IpResponse(
    @SerializedName("Answer")
    val answer: List<Answer>? = null
)
