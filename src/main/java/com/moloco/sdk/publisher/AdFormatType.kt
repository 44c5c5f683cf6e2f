/*
 * Lists the four ad formats that the bid request samples are chosen by.
 */
package com.moloco.sdk.publisher

enum class AdFormatType {
    BANNER,
    MREC,
    INTERSTITIAL,
    REWARDED
}
