/*
 * Checks that each ad format gets the matching hardcoded bid request JSON, judged by the flags on
 * its first impression.
 */
package com.moloco.sdk.adapter.bid

import com.google.gson.JsonParser
import com.moloco.sdk.publisher.AdFormatType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class BidRequestSamplesTest {
    /**
     * Parses the sample and returns the first object of its imp array.
     */
    private fun impression(format: AdFormatType) =
        JsonParser.parseString(BidRequestSamples.getHardcodedBidRequest(format))
            .asJsonObject.getAsJsonArray("imp")[0].asJsonObject

    @Test
    fun eachFormatGetsItsSample() {
        // assertSame: BANNER and MREC must return the very same string, not just equal text.
        assertSame(
            BidRequestSamples.getHardcodedBidRequest(AdFormatType.BANNER),
            BidRequestSamples.getHardcodedBidRequest(AdFormatType.MREC)
        )
        assertEquals(0, impression(AdFormatType.BANNER)["instl"].asInt)
        // instl marks an interstitial impression and rwdd a rewarded one. The interstitial sample
        // also carries video, with rwdd set to 0.
        assertEquals(1, impression(AdFormatType.INTERSTITIAL)["instl"].asInt)
        assertEquals(0, impression(AdFormatType.INTERSTITIAL)["rwdd"].asInt)
        assertTrue(impression(AdFormatType.INTERSTITIAL).has("video"))
        assertEquals(1, impression(AdFormatType.REWARDED)["rwdd"].asInt)
    }
}
