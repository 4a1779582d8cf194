package com.welviza.gamekit

import com.welviza.gamekit.entities.Deregister
import com.welviza.gamekit.entities.LoginHistory
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.http.RestfulHttpEngine
import com.welviza.gamekit.payment.PaymentHandlerInterface
import com.welviza.gamekit.payment.entities.PayChannel
import com.welviza.gamekit.reasons.UnRealNameVerificationReason
import com.welviza.gamekit.storage.MutableKVStorage
import com.welviza.gamekit.storage.ReadonlyKVStorage
import com.welviza.gamekit.utils.PromiseInterface
import com.welviza.gamekit.utils.TimerEngine
import com.welviza.gamekit.utils.ToolFunctionInterface

/**
 * Platform side the kit relies on: HTTP, timers, payment and the native prompts and views. Storage
 * is split by lifetime: packageSettings is read-only, sessionStorage holds this run's data, and
 * persistentStorage is meant to outlive it. Login and account-selection views resolve with a
 * Player; most prompts resolve with Unit. The analytics calls return nothing. The default reason
 * of promptVerifyRealName is fixed by this interface, because Kotlin overrides cannot change
 * default arguments. promptAntiAddiction takes the reason object to display, such as a
 * limit-reached or limit-approaching reason.
 */
interface GameKitEngineInterface {
    /**
     * 工具函数
     */
    val toolFunctions: ToolFunctionInterface

    /**
     * HTTP引擎
     */
    val httpEngine: RestfulHttpEngine

    /**
     * 时间引擎
     */
    val timer: TimerEngine

    /**
     * 是否进入后台
     */
    val isEnterBack: Boolean
    /**
     * 支付引擎
     */
    val paymentHandler: PaymentHandlerInterface
    /**
     * 打包配置文件的读取（只读）
     */
    val packageSettings: ReadonlyKVStorage
    /**
     * 事件记录缓存
     */
    val eventLogStorage: MutableKVStorage
    /**
     * 支付订单缓存
     */
    val paymentOrderStorage: MutableKVStorage
    /**
     * 会话数据（各种本次运行数据）
     */
    val sessionStorage: MutableKVStorage
    /**
     * 持久化数据
     */
    val persistentStorage: MutableKVStorage

    /**
     * 开始游戏中心登陆
     */
    fun startGameCenterLogin(): PromiseInterface<Player>

    /**
     * 过滤支付通道
     */
    fun checkAndFilterChannels(channelList: List<PayChannel>): List<PayChannel>
    /**
     * 首次登录成功
     */
    fun firstLoginSuccess(player: Player)
    /**
     * SDK初始化成功
     */
    fun sdkInitSuccess()

    /**
     * 显示查询历史账号
     */
    fun showLoginHistory(loginHistories: Array<LoginHistory>): PromiseInterface<Player>

    /**
     * 弹出激活账号
     */
    fun promptActivateAccount(playerToken: String): PromiseInterface<Unit>

    /**
     * 弹出网络错误
     */
    fun promptNetworkError()

    /**
     * 具体IP被封
     */
    fun promptIPBlock(expToken: String): PromiseInterface<Unit>

    /**
     * 设备被封
     */
    fun promptDeviceBlock(expToken: String): PromiseInterface<Unit>

    /**
     * 玩家被封
     */
    fun promptPlayerBlock(expToken: String): PromiseInterface<Unit>

    /**
     * 用户Token失效
     */
    fun promptPlayerTokenExpired(): PromiseInterface<Unit>

    /**
     * 弹出账号停用的提示
     */
    fun promptAccountDeletion(deregister: Deregister): PromiseInterface<Unit>

    /**
     * 弹出自动登录界面
     */
    fun promptAutoLogin(loginHistory: LoginHistory): PromiseInterface<Player>

    /**
     * 弹出实名认证
     */
    fun promptVerifyRealName(reason: Throwable = UnRealNameVerificationReason()): PromiseInterface<Unit>

    /**
     * 防沉迷提示
     */
    fun promptAntiAddiction(reason: Throwable): PromiseInterface<Unit>

    /**
     * 显示登录界面
     */
    fun showLoginView(): PromiseInterface<Player>

    /**
     * 显示快速登录界面
     */
    fun showQuickLoginView(): PromiseInterface<Player>

    /**
     * 显示确认协议界面
     */
    fun showConfirmAgreementView(): PromiseInterface<Unit>

    /**
     * 显示连接通知界面
     */
    fun showConnectNoticeView(): PromiseInterface<Unit>

    /**
     * 提示获取IDFA
     */
    fun promptIDFA(): PromiseInterface<Unit>


    /**
     * Facebook记录
     */
    fun facebookLogEvent(name: String, params: Map<String, Any>)

    /**
     * FireBase记录
     */
    fun firebaseLogEvent(name: String, params: Map<String, Any>)

    /**
     * Adjust记录
     */
    fun adjustLogEvent(eventToken: String, params: Map<String, Any>)

    /**
     * Adjust记录营收
     */
    fun adjustLogRevenue(eventToken: String, amount: Double, currency: String, orderId: String)
}
