/*
 * Turns every VastError, null included, into the constant code "0", ignoring its argument.
 */
package com.renlarix.videoplayer.tracking

import com.renlarix.videoplayer.model.VastError

internal object ZeroErrorCode : (VastError?) -> String {
    override fun invoke(error: VastError?): String = "0"
}
