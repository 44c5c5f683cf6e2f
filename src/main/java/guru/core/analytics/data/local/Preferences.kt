/*
 * Maps a Kotlin type to the matching typed SharedPreferences call, so callers can read and write
 * String, Int, Long, Float and Boolean values by KClass. Any other type throws
 * IllegalArgumentException.
 */
package guru.core.analytics.data.local

import android.content.SharedPreferences
import kotlin.reflect.KClass

/**
 * value must be of clazz's type; a mismatch fails the cast with ClassCastException.
 */
internal fun <T : Any> SharedPreferences.Editor.putValue(clazz: KClass<T>, value: T, key: String) {
    when (clazz) {
        String::class -> putString(key, value as String)
        Int::class -> putInt(key, value as Int)
        Long::class -> putLong(key, value as Long)
        Float::class -> putFloat(key, value as Float)
        Boolean::class -> putBoolean(key, value as Boolean)
        else -> throw IllegalArgumentException("Unsupported preference type ${clazz.simpleName}")
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T : Any> SharedPreferences.getFromPreference(clazz: KClass<T>, default: T?, key: String): T? {
    // For the number and Boolean types a null default becomes 0, 0L, 0f or false, so only String
    // can return null.
    return when (clazz) {
        String::class -> getString(key, default as String?)
        Int::class -> getInt(key, default as Int? ?: 0)
        Long::class -> getLong(key, default as Long? ?: 0L)
        Float::class -> getFloat(key, default as Float? ?: 0f)
        Boolean::class -> getBoolean(key, default as Boolean? ?: false)
        else -> throw IllegalArgumentException("Unsupported preference type ${clazz.simpleName}")
    } as T?
}
