/*
 * Turns any VastError, null included, into the fixed code string "-1".
 */
package com.renlarix.videoplayer.tracking

import com.renlarix.videoplayer.model.VastError

internal object MinusOneErrorCode : (VastError?) -> String {
    override fun invoke(error: VastError?): String = "-1"
}
