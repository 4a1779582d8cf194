/*
 * Holds host names and API paths for the payment, support, profile, survey and web endpoints, each
 * starting as an empty string. The shared INSTANCE first fills the payment paths common to both
 * environments. It then branches on Globals.isSandBox to set the hosts and paths for one
 * environment. Fields that branch skips stay empty, and most path values end in "?" so a query
 * string can follow directly.
 */
package com.welviza.gamekit.globals

import com.welviza.gamekit.Production
import com.welviza.gamekit.Sandbox
import com.welviza.gamekit.mp.RunningPlatform
import com.welviza.gamekit.mp.getPlatform

class EnvironmentVariables {
    var udpHost = ""
    var udpApiRootPath = ""
    /**
     * A non-empty assigned value wins. Otherwise the result depends on the running platform: an
     * empty field reads as "google,android" on JVM and as "ios,ios_three" elsewhere.
     */
    var payApiPlatformParam = ""
        get() =
            when {
                field.isNotEmpty() -> field
                getPlatform() == RunningPlatform.JVM -> "google,android"
                else -> "ios,ios_three"
            }
    var payApiPlaceOrder = ""
    var payApiOrderUSDCost = ""
    var payApiPackageList = ""
    var payApiHistoryOrders = ""
    var payApiOrderStatus = ""
    var payApiOrderVerify = ""
    var payApiSignSalt = ""
    var payApiReportIssueOrder = ""
    var payExchangeRate = ""
    var customerHost = ""
    var customerSupport = ""
    var feedback = ""
    var playerHost = ""
    var userCenter = ""
    var forgotPassword = ""
    var surveyHost = ""
    var surveyPath = ""
    var repayHost = ""
    var repayPath = ""
    var webPayHost = ""
    var webPayPath = ""
    var webPageHost = ""
    var webPagePath = ""

    companion object {
        // Shared instance, configured for either the sandbox or the production environment
        val INSTANCE = EnvironmentVariables().apply {
            payApiPackageList = "/payment/packages"
            payApiOrderVerify = "/payment/notification/"
            payApiOrderUSDCost = "/payment/order-us-dollar"
            payApiOrderStatus = "/payment/order-status"
            payApiHistoryOrders = "/payment/orders"
            payApiPlaceOrder = "/payment/order"
            payApiReportIssueOrder = "/payment/log"
            payExchangeRate = "/payment/exchangerate"

            if (Globals.isSandBox) {
                udpHost = Sandbox.HOST
                udpApiRootPath = "/api/v3.1"

                val webHost = Sandbox.WEB_HOST
                // Replaces the verify path assigned in the common block, so this line must stay
                // after that block for the sandbox value to take effect.
                payApiOrderVerify = "/payment/nopaynotification"
                customerHost = webHost
                customerSupport = "/embedded/customer-support?"
                feedback = "/embedded/feedback?"
                playerHost = webHost
                userCenter = "/embedded/user-center?"
                forgotPassword = "/embedded/forgot-password?"
                surveyHost = webHost
                surveyPath = "/embedded/survey?"
                repayHost = webHost
                repayPath = "/web/index.html?"
            } else {
                udpHost = Production.UDP_HOST
                // Production uses "/api/v7.0" as its API root, while the sandbox branch uses
                // "/api/v3.1".
                udpApiRootPath = "/api/v7.0"

                // A null salt falls back to an empty string; the sandbox branch never sets this
                // field, so it stays empty there.
                payApiSignSalt = Production.PAY_API_SIGN_SALT ?: ""
                customerHost = Production.CUSTOMER_SERVICE_HOST
                playerHost = Production.PLAYER_PROFILE_HOST
                surveyHost = Production.SURVEY_HOST
                surveyPath = "?"
                customerSupport = "/#/list?"
                feedback = "/#/feedback?"
                userCenter = "/#/security?"
                forgotPassword = "/#/password/lost?"
                repayHost = Production.REPAY_HOST
                repayPath = "/web/index.html?"
                // The web pay and web page endpoints are set only in production; in sandbox their
                // hosts and paths remain empty strings.
                webPayHost = Production.WEB_PAY_HOST
                webPayPath = "/page/redirect/index?"
                webPageHost = Production.WEB_PAGE_HOST
                webPagePath = "/remove-account/#/?"
            }
        }
    }
}
