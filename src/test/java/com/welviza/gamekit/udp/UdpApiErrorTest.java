/*
 * Checks UdpApiError.getProperReason, which maps a server code to a reason type. The constructor
 * takes a message, a code and an extra string, and some reasons keep that extra string.
 */
package com.welviza.gamekit.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welviza.gamekit.payment.exceptions.PaymentBaseReason;
import com.welviza.gamekit.payment.exceptions.WillReachMaxLimitReason;
import com.welviza.gamekit.reasons.CredentialMismatchReason;
import com.welviza.gamekit.reasons.DeviceBlockReason;
import com.welviza.gamekit.reasons.NetworkErrorReason;
import com.welviza.gamekit.reasons.PlayerAlreadyExistReason;
import org.junit.Test;

public class UdpApiErrorTest {
    @Test
    public void serverCodesBecomeTheirReasons() {
        assertTrue(new UdpApiError("bad password", 1002, "").getProperReason() instanceof CredentialMismatchReason);
        assertTrue(new UdpApiError("exists", 2001, "").getProperReason() instanceof PlayerAlreadyExistReason);
        // For code 1005 the extra string "tk" becomes the DeviceBlockReason token.
        DeviceBlockReason block = (DeviceBlockReason) new UdpApiError("blocked", 1005, "tk").getProperReason();
        assertEquals("tk", block.getToken());
        // getNetworkError is a top-level Kotlin function, which Java reaches through the
        // UdpApiErrorKt class.
        assertTrue(UdpApiErrorKt.getNetworkError().getProperReason() instanceof NetworkErrorReason);
    }

    @Test
    public void paymentRangesCarryTheCodeAndUnknownCodesStayRaw() {
        // Code 9301 maps to WillReachMaxLimitReason, whose available amount is the extra string
        // "50", and the code itself is kept on the reason.
        WillReachMaxLimitReason willReach = (WillReachMaxLimitReason) new UdpApiError("limit", 9301, "50").getProperReason();
        assertEquals("50", willReach.getAvailableAmount());
        assertEquals(9301, ((PaymentBaseReason) willReach).getCode());
        UdpApiError unknown = new UdpApiError("odd", 4242, "");
        // For a code with no mapping, here 4242, getProperReason returns the error object itself.
        assertSame(unknown, unknown.getProperReason());
    }
}
