/*
 * Three outcomes a result can be sorted into: success, error or ignore.
 */
package guru.core.analytics.data.db.utils

enum class ResultBehavior {
    SUCCESS,
    ERROR,
    IGNORE
}
