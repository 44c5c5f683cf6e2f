/*
 * Outcome of a database transaction: an optional value, a behavior that is success, error or
 * ignore, and an optional error cause, with one factory function per behavior.
 */
package guru.core.analytics.data.db.utils

data class TransactionResult<out T>(
    val value: T?,
    val behavior: ResultBehavior,
    val cause: Throwable? = null
) {

    companion object {
        fun <T> obtainSuccessResult(value: T? = null): TransactionResult<T> {
            return TransactionResult<T>(value, ResultBehavior.SUCCESS)
        }

        /**
         * Error results never carry a value, only the optional cause.
         */
        fun <T> obtainErrorResult(throwable: Throwable? = null): TransactionResult<T> {
            return TransactionResult<T>(null, ResultBehavior.ERROR, throwable)
        }

        fun <T> obtainIgnoreResult(): TransactionResult<T> {
            return TransactionResult<T>(null, ResultBehavior.IGNORE)
        }
    }
}
