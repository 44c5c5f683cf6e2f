/*
 * Base for typed preference stores backed by one private SharedPreferences file and a process-wide
 * LRU cache. Subclasses declare properties through bind, which creates a PreferenceFieldDelegate,
 * while set and get work by key directly. Writes update the cache immediately and reach
 * SharedPreferences on a shared scheduler that has at most one worker thread. As a result, writes
 * from every holder run one at a time in submission order.
 */
package guru.core.analytics.data.local

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.LruCache
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

internal abstract class PreferenceHolder(val context: Context, val name: String) {
    val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Wraps the already opened preferences in a Single so that writes can be moved to SCHEDULER
     * with subscribeOn.
     */
    val sharedPreferences: Single<SharedPreferences>
        get() {
            return Single.just(preferences)
        }

    val sharedPreferencesDirectly: SharedPreferences
        get() {
            return preferences
        }

    protected fun <T : Any> bind(clazz: KClass<T>, key: String, default: () -> T?) :
        ReadWriteProperty<PreferenceHolder, T?> {
        return PreferenceFieldDelegate(clazz, key, default)
    }

    protected inline fun <reified T : Any> bind(key: String, noinline default: () -> T?) = bind(T::class, key, default)

    /**
     * The default value is captured once and returned by the lambda on every fallback.
     */
    protected inline fun <reified T : Any> bind(key: String, defaultValue: T?) = bind(T::class, key) { defaultValue }

    @SuppressLint("ApplySharedPref")
    fun removeValue(key: String) {
        CACHE.remove(key)
        sharedPreferences.subscribeOn(SCHEDULER).subscribe({ it.edit().remove(key).commit() }, { Timber.w(it, "removeValue error!") })
    }

    inline fun <reified T : Any> set(key: String, value: T?) {
        if (value != null) {
            CACHE.put(key, value)
        } else {
            CACHE.remove(key)
        }
        val clazz = T::class
        // The cache is updated right away, the preferences on the preference scheduler
        sharedPreferences.subscribeOn(SCHEDULER).subscribe({
            if (value == null) {
                removeValue(key)
            } else {
                it.edit().apply { putValue(clazz, value, key) }.apply()
            }
        }, {
            it.printStackTrace()
            Log.d("Preference", "====> kpl saveNewValue error!", it)
        })
    }

    /**
     * Reads only the cache, never SharedPreferences. A missing entry or one of another type makes
     * the reified cast throw, so the fallback value is returned.
     */
    inline fun <reified T : Any> get(key: String, value: T? = null): T? {
        val result = CACHE.get(key)
        return try {
            result as T
        } catch (e: Throwable) {
            value
        }
    }

    companion object {
        @JvmStatic
        val EXECUTOR: ThreadPoolExecutor = ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue())

        @JvmStatic
        val SCHEDULER: Scheduler = Schedulers.from(EXECUTOR)

        @JvmStatic
        val CACHE: LruCache<String, Any> = PreferenceCache
    }
}
