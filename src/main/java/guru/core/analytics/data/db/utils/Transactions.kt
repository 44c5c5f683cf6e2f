/*
 * Adapts Room's runInTransaction to an RxJava Maybe. The callback runs inside a transaction each
 * time the Maybe is subscribed. The TransactionResult it returns decides whether the Maybe emits a
 * value, completes empty or fails with a DatabaseException.
 */
package guru.core.analytics.data.db.utils

import androidx.room.RoomDatabase
import java.util.concurrent.Callable
import io.reactivex.Maybe

fun <T> RoomDatabase.runInTransactionEx(callback: () -> TransactionResult<T?>): Maybe<T> {
    // With no default, a null transaction result makes the Maybe complete empty.
    return runInTransactionEx(callback, null)
}

fun <T> RoomDatabase.runInTransactionEx(
    callback: () -> TransactionResult<T?>,
    defaultValue: T?
): Maybe<T> {
    return Maybe.create<T> { emitter ->
        // A missing transaction result counts as a success carrying the default value
        val transactionResult = runInTransaction(Callable { callback() })
            ?: TransactionResult(defaultValue, ResultBehavior.SUCCESS)
        // IGNORE falls to the else branch and completes empty, the same as a success with no
        // value.
        when (transactionResult.behavior) {
            ResultBehavior.SUCCESS -> {
                // A success with a null value completes without emitting. After onSuccess the
                // emitter is already terminated, so the following onComplete has no effect.
                transactionResult.value?.let { emitter.onSuccess(it) }
                emitter.onComplete()
            }
            ResultBehavior.ERROR -> emitter.onError(DatabaseException("runInTransaction error!", cause = transactionResult.cause))
            else -> emitter.onComplete()
        }
    }
}
