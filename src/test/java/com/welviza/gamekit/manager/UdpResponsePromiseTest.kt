/*
 * Checks how UdpResponsePromise settles: an error code in the response or a transport error turns
 * into a rejection reason, and a code 0 body fulfils it.
 */
package com.welviza.gamekit.manager

import com.welviza.gamekit.http.RestfulHttpResponse
import com.welviza.gamekit.reasons.BadResponseReason
import com.welviza.gamekit.reasons.DeviceBlockReason
import com.welviza.gamekit.reasons.NetworkErrorReason
import com.welviza.gamekit.utils.PromiseInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UdpResponsePromiseTest {
    /**
     * Registers otherwise before running block, so the rejection is captured; the result is null
     * if the promise was not rejected.
     */
    private fun outcome(block: (UdpResponsePromise) -> Unit): Throwable? {
        val promise = UdpResponsePromise()
        var reason: Throwable? = null
        promise.otherwise { reason = it }
        block(promise)
        return reason
    }

    @Test
    fun serverErrorCodesBecomeTheirReasons() {
        // For a 403 with code 1005 the reason is DeviceBlockReason, and extra_info becomes its
        // token.
        val block = outcome { it.handleResponse(RestfulHttpResponse(403, """{"code":1005,"message":"blocked","extra_info":"exp-1"}""")) }
        assertTrue(block is DeviceBlockReason)
        assertEquals("exp-1", (block as DeviceBlockReason).token)

        // A 500 whose body is not JSON gives BadResponseReason, and handleError gives
        // NetworkErrorReason.
        assertTrue(outcome { it.handleResponse(RestfulHttpResponse(500, "oops")) } is BadResponseReason)
        assertTrue(outcome { it.handleError(Throwable()) } is NetworkErrorReason)
    }

    @Test
    fun successBodiesResolve() {
        val promise = UdpResponsePromise()
        promise.handleResponse(RestfulHttpResponse(200, """{"code":0,"result":{"a":1}}"""))
        assertEquals(PromiseInterface.PromiseState.FULFILLED, promise.state)
    }
}
