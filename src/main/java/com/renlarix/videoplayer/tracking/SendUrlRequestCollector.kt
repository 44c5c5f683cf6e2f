/*
 * Emit drops error (Throwable) results as well as String results, never rethrowing or logging
 * them.
 */
package com.renlarix.videoplayer.tracking

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.rx.FlowCollector

internal object SendUrlRequestCollector : FlowCollector<String> {
    // The tracking response is ignored.
    override fun emit(value: Either<Throwable, String>) {}
}
