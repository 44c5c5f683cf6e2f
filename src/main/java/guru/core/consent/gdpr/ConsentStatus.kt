package guru.core.consent.gdpr

/**
 * Advertisers may wish to track consent states available from UMP SDK using this class.
 *
 * Introduced this interface exporting constants from
 * [ConsentInformation](https://developers.google.com/android/reference/com/google/android/ump/ConsentInformation.ConsentStatus)
 * from SDK
 *
 * TypeDef that defines allowed values for Consent Status state.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ConsentStatus {
  companion object {
    const val UNKNOWN = 0
    const val NOT_REQUIRED = 1
    const val REQUIRED = 2
    const val OBTAINED = 3
    /**
     * Lies outside the 0..3 range, so it cannot be confused with a listed state.
     */
    const val NOT_AVAILABLE = -100

    /**
     * Any unlisted value maps to "NOT_AVAILABLE", as does NOT_AVAILABLE itself.
     */
    fun toName(status: Int): String =
      when (status) {
        UNKNOWN -> "UNKNOWN"
        NOT_REQUIRED -> "NOT_REQUIRED"
        REQUIRED -> "REQUIRED"
        OBTAINED -> "OBTAINED"
        else -> "NOT_AVAILABLE"
      }
  }
}
