package guru.core.analytics.data.db.model

/**
 * One event parameter; only the field that fits the value's type is set.
 */
data class ParamValue(
    val int_value: Long? = null,
    val float_value: Double? = null,
    val string_value: String? = null
)
