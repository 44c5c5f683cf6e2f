/*
 * Property delegate for one typed value stored under a key. Reads check the shared in-memory cache
 * first, then SharedPreferences, and fall back to the default when the key is absent or reading
 * throws. Writes update the cache at once and reach SharedPreferences later on the holder's
 * one-thread scheduler. Writing null removes the key from both places.
 */
package guru.core.analytics.data.local

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.util.Log
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import timber.log.Timber

internal class PreferenceFieldDelegate<T : Any>(private val clazz: KClass<T>, private val key: String, private val default: () -> T?) :
    ReadWriteProperty<PreferenceHolder, T?>, Clearable {
    /**
     * Holds the last value read or written through this delegate, reset to null by clearCache.
     */
    var field: T? = null

    override operator fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T? {
        val value = readValue(thisRef, property)
        field = value
        return value
    }

    override operator fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        field = value
        saveNewValue(thisRef, property, value)
    }

    override fun clear(thisRef: PreferenceHolder, property: KProperty<*>) {
        setValue(thisRef, property, null)
    }

    override fun clearCache() {
        field = null
    }

    private fun readValue(thisRef: PreferenceHolder, property: KProperty<*>): T? {
        val value = PreferenceHolder.CACHE[key]
        return try {
            // A cached entry is used only if it is an instance of clazz. A value of another type
            // under the same key falls through to SharedPreferences.
            if (clazz.isInstance(value)) {
                return value as T
            }
            getValue(thisRef.sharedPreferencesDirectly, property).value
        } catch (e: Throwable) {
            // Any failure while reading or casting yields the default, for example a stored type
            // that does not match clazz.
            default.invoke()
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun saveNewValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        if (value != null) {
            PreferenceHolder.CACHE.put(key, value)
        } else {
            PreferenceHolder.CACHE.remove(key)
        }
        // The cache is already updated at this point, so reads see the new value before the
        // background write runs.
        thisRef.sharedPreferences
            .subscribeOn(PreferenceHolder.SCHEDULER)
            .subscribe({
                if (value == null) {
                    // Null goes through removeValue, which clears the cache entry again and
                    // commits the removal synchronously.
                    removeValue(thisRef)
                } else {
                    it.edit().apply { putValue(clazz, value, key) }.apply()
                }
            }, {
                it.printStackTrace()
                Log.d("Preference", "====> kpl saveNewValue error!", it)
            })
    }

    @SuppressLint("ApplySharedPref")
    private fun removeValue(thisRef: PreferenceHolder) {
        PreferenceHolder.CACHE.remove(key)
        thisRef.sharedPreferences
            .subscribeOn(PreferenceHolder.SCHEDULER)
            .subscribe({
                it.edit().remove(key).commit()
            }, {
                Timber.w(it, "removeValue error!")
            })
    }

    private fun getValue(preferences: SharedPreferences, property: KProperty<*>): Result<T?> {
        return Result<T>(
            if (preferences.contains(key)) preferences.getFromPreference(clazz, default(), key) else default()
        )
    }

    private inner class Result<out R>(val value: R?)
}
