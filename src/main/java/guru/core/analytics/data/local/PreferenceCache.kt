package guru.core.analytics.data.local

import android.util.LruCache

/**
 * The in-memory cache in front of every PreferenceHolder's file.
 */
internal object PreferenceCache : LruCache<String, Any>(256)
