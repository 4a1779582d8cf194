/*
 * Wraps a failed API call as an Error holding the server message, a numeric status code and an
 * extra-info string, and turns that code into a more specific reason object. getProperReason
 * compares the code with exact UdpApiStatusCode values, then with PaymentApiStatusCode ranges. If
 * nothing matches it returns the error itself, so callers always get some Throwable. Three shared
 * instances carry the local negative codes for requests that never produced a usable server reply.
 */
package com.welviza.gamekit.udp

import com.welviza.gamekit.payment.PaymentApiStatusCode
import com.welviza.gamekit.payment.exceptions.ForbiddenPlaceOrderReason
import com.welviza.gamekit.payment.exceptions.MinimumAgeLimitReason
import com.welviza.gamekit.payment.exceptions.NoRealNameAuthenticationReason
import com.welviza.gamekit.payment.exceptions.PaymentBlockReason
import com.welviza.gamekit.payment.exceptions.ReachedMaxLimitReason
import com.welviza.gamekit.payment.exceptions.RepaymentReason
import com.welviza.gamekit.payment.exceptions.SingleTimeMaxLimitReason
import com.welviza.gamekit.payment.exceptions.WillReachMaxLimitReason
import com.welviza.gamekit.reasons.AgeAntiAddictionReason
import com.welviza.gamekit.reasons.BadResponseReason
import com.welviza.gamekit.reasons.CredentialMismatchReason
import com.welviza.gamekit.reasons.DeviceAntiAddictionReason
import com.welviza.gamekit.reasons.DeviceBlockReason
import com.welviza.gamekit.reasons.IPBlockReason
import com.welviza.gamekit.reasons.MaxTimeAntiAddictionReason
import com.welviza.gamekit.reasons.NetworkErrorReason
import com.welviza.gamekit.reasons.NoResponseReason
import com.welviza.gamekit.reasons.PlayerAlreadyExistReason
import com.welviza.gamekit.reasons.PlayerAppliedDeregisterReason
import com.welviza.gamekit.reasons.PlayerBlockReason
import com.welviza.gamekit.reasons.PlayerDeregisteredReason
import com.welviza.gamekit.reasons.PlayerTokenInvalidReason
import com.welviza.gamekit.reasons.ReRealNameVerificationReason
import com.welviza.gamekit.reasons.RecaptchaChallengeAccountReason
import com.welviza.gamekit.reasons.RefreshTokenInvalidReason
import com.welviza.gamekit.reasons.ThirdPartyVerificationFailureReason
import com.welviza.gamekit.reasons.TimePeriodAntiAddictionReason
import com.welviza.gamekit.reasons.UserNotExistReason
import com.welviza.gamekit.reasons.UuidNonidenticalReason
import com.welviza.gamekit.reasons.VerificationCodeInvalidReason

/**
 * code and extraInfo are optional, so an error built from a message alone has code 0. extraInfo is
 * private and reaches callers only through the reasons built in getProperReason.
 */
class UdpApiError(override val message: String, val code: Int = 0, private val extraInfo: String = "") : Error(message) {

    /**
     * Returns 0 for empty text and otherwise parses it as a decimal Int, so non-numeric text makes
     * toInt throw NumberFormatException.
     */
    private fun conversionToInt(extra: String): Int {
        return if (extra.isEmpty()) {
            0
        } else {
            extra.toInt()
        }
    }

    /**
     * Kotlin's when checks branches top to bottom and takes the first match, so exact status codes
     * win over the payment ranges after them. For example, code 1002 yields
     * CredentialMismatchReason(message), and a code matching no branch returns this same
     * UdpApiError.
     */
    fun getProperReason(): Throwable {
        return when (code) {
            UdpApiStatusCode.LOGIN_USER_NOT_EXIST.code -> UserNotExistReason(message)
            UdpApiStatusCode.LOGIN_WRONG_PASSWORD.code -> CredentialMismatchReason(message)
            UdpApiStatusCode.THIRD_PARTY_LOGIN_ERROR.code -> ThirdPartyVerificationFailureReason(message)
            UdpApiStatusCode.REGISTER_USER_ALREADY_EXIST.code -> PlayerAlreadyExistReason(message)
            UdpApiStatusCode.VERIFICATION_CODE_INVALID.code -> VerificationCodeInvalidReason(message)
            UdpApiStatusCode.PLAYER_TOKEN_INVALID.code -> PlayerTokenInvalidReason(message)
            UdpApiStatusCode.REFRESH_TOKEN_INVALID.code -> RefreshTokenInvalidReason(message)
            UdpApiStatusCode.DEVICE_BLOCK.code -> DeviceBlockReason(message, extraInfo)
            // Both this code (2001) and REGISTER_USER_ALREADY_EXIST (1003) map to
            // PlayerAlreadyExistReason, so the reason type alone cannot tell them apart.
            UdpApiStatusCode.CONNECT_TO_EXIST_PLAYER.code -> PlayerAlreadyExistReason(message)
            UdpApiStatusCode.PLAYER_BLOCK.code -> PlayerBlockReason(message, extraInfo)
            UdpApiStatusCode.IP_BLOCK.code -> IPBlockReason(message, extraInfo)
            // The anti-addiction reasons take no arguments, so message and extraInfo are dropped
            // for codes 5001 to 5005.
            UdpApiStatusCode.AGE_ANTI_ADDICTION.code -> AgeAntiAddictionReason()
            UdpApiStatusCode.TIME_PERIOD_ANTI_ADDICTION.code -> TimePeriodAntiAddictionReason()
            UdpApiStatusCode.MAX_TIME_ANTI_ADDICTION.code -> MaxTimeAntiAddictionReason()
            UdpApiStatusCode.DEVICE_ANTI_ADDICTION.code -> DeviceAntiAddictionReason()
            UdpApiStatusCode.RE_REAL_NAME_AUTHENTICATION.code -> ReRealNameVerificationReason()
            // Argument order differs here: extraInfo comes before message.
            UdpApiStatusCode.RECAPTCHA_CHALLENGE_ACCOUNT.code -> RecaptchaChallengeAccountReason(extraInfo ,message)
            UdpApiStatusCode.UUID_NONIDENTICAL.code -> UuidNonidenticalReason(message)
            UdpApiStatusCode.PLAYER_APPLIED_DEREGISTER.code -> PlayerAppliedDeregisterReason(message)
            UdpApiStatusCode.PLAYER_DEREGISTERED.code -> PlayerDeregisteredReason(message)
            UdpApiStatusCode.HTTP_NO_RESPONSE.code -> NoResponseReason(message)
            UdpApiStatusCode.HTTP_BAD_RESPONSE.code -> BadResponseReason(message)
            // After the local HTTP codes, the payment branches match whole ranges and pass the
            // code on, so the reason still knows which value in the range was hit. Only the
            // will-reach-max case also gets extraInfo.
            UdpApiStatusCode.HTTP_NETWORK_ERROR.code -> NetworkErrorReason(message)
            in PaymentApiStatusCode.PAYMENT_BLOCK.range -> PaymentBlockReason(message, code)
            in PaymentApiStatusCode.REPAYMENT.range -> RepaymentReason(message, code)
            in PaymentApiStatusCode.FORBIDDEN_PLACE_ORDER.range -> ForbiddenPlaceOrderReason(message, code)
            in PaymentApiStatusCode.PAY_MINIMUM_AGE.range -> MinimumAgeLimitReason(message, code)
            in PaymentApiStatusCode.PAY_SINGLE_TIME_REACH_MAX.range -> SingleTimeMaxLimitReason(message, code)
            in PaymentApiStatusCode.PAY_WILL_REACH_MAX.range -> WillReachMaxLimitReason(message, extraInfo, code)
            in PaymentApiStatusCode.PAY_REACHED_MAX.range -> ReachedMaxLimitReason(message, code)
            in PaymentApiStatusCode.PAY_NO_REAL_NAME_AUTHENTICATION.range -> NoRealNameAuthenticationReason(message, code)
            else -> this
        }
    }
}

/**
 * Each of these is one shared instance with a fixed message, not a new error per failure.
 * getProperReason on them yields NoResponseReason, BadResponseReason or NetworkErrorReason with
 * that message.
 */
val noResponseError: UdpApiError = UdpApiError("no response", code = UdpApiStatusCode.HTTP_NO_RESPONSE.code)
val badResponseError: UdpApiError = UdpApiError("bad response", code = UdpApiStatusCode.HTTP_BAD_RESPONSE.code)
val networkError: UdpApiError = UdpApiError("network error", code = UdpApiStatusCode.HTTP_NETWORK_ERROR.code)
