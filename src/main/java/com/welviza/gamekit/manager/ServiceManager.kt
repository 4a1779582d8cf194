/*
 * Holds one instance of each service the kit uses. setupServices builds them from the engine, and
 * other code reaches them through these properties, as ReasonListener does for re-login. Every
 * property is lateinit, so reading any of them before setupServices runs throws
 * UninitializedPropertyAccessException.
 */
package com.welviza.gamekit.manager

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.payment.PaymentService
import com.welviza.gamekit.tracking.AdjustService
import com.welviza.gamekit.tracking.MdataService
import com.welviza.gamekit.tracking.NetworkDetectService
import com.welviza.gamekit.udp.AccountService
import com.welviza.gamekit.udp.GameService
import com.welviza.gamekit.udp.LoginService
import com.welviza.gamekit.udp.NoticeService
import com.welviza.gamekit.udp.SandboxService
import com.welviza.gamekit.udp.ThirdPartyService
import com.welviza.gamekit.udp.UdpService

object ServiceManager {

    lateinit var loginService: LoginService

    lateinit var noticeService: NoticeService

    lateinit var accountService: AccountService

    lateinit var gameService: GameService

    lateinit var paymentService: PaymentService

    lateinit var thirdPartyService: ThirdPartyService

    lateinit var udpService: UdpService

    lateinit var mdataService: MdataService

    lateinit var adjustService: AdjustService

    lateinit var networkService: NetworkDetectService

    lateinit var sandboxService: SandboxService

    /**
     * Calling this again replaces every instance with a new one. AdjustService is the only service
     * built without the engine.
     */
    fun setupServices(engine: GameKitEngineInterface) {
        loginService = LoginService(engine)
        noticeService = NoticeService(engine)
        accountService = AccountService(engine)
        gameService = GameService(engine)
        paymentService = PaymentService(engine)
        thirdPartyService = ThirdPartyService(engine)
        udpService = UdpService(engine)
        mdataService = MdataService(engine)
        adjustService = AdjustService()
        networkService = NetworkDetectService(engine)
        sandboxService = SandboxService(engine)
    }
}
