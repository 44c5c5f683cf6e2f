package guru.core.analytics.utils

/**
 * Reads an Android system property (e.g. one set with `adb shell setprop`); null when unset.
 */
internal object SystemProperties {
    fun read(key: String): String? = runCatching {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as? String
    }.getOrNull()?.takeIf { it.isNotEmpty() }
}
