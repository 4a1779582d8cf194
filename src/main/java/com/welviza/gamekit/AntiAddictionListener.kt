package com.welviza.gamekit

import com.welviza.gamekit.entities.ActionType
import com.welviza.gamekit.entities.AntiAddiction
import com.welviza.gamekit.entities.AntiAddictionConfig
import com.welviza.gamekit.entities.AntiAddictionOnline
import com.welviza.gamekit.entities.InChargeBy
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.manager.ServiceManager
import com.welviza.gamekit.prompt.PromptManager
import com.welviza.gamekit.reasons.MaxTimeAntiAddictionReason
import com.welviza.gamekit.reasons.WillReachMaxTimeAntiAddictionReason

/**
 * 防沉迷功能监听
 */
object AntiAddictionListener {
    /**
     * Read from Globals.remoteGameConfig on every access, so it follows the latest remote config
     * and is null until one is loaded.
     */
    private val config: AntiAddictionConfig?
        get() = Globals.remoteGameConfig?.antiAddictionConfig

    /**
     * 有效性的形式判断
     */
    private val isInvalid: Boolean
        get() {
            // Recording and reporting stop when there is no record, the listener is not alive, the
            // remaining time is negative, or config is missing or unavailable.
            val antiAddiction = current?.antiAddiction ?: return true
            if (!isAlive) return true
            // Only a negative value is invalid; zero still counts and triggers the limit-reached
            // branch.
            if (antiAddiction.leftActiveTimeDuration < 0) return true
            val config = config ?: return true
            return !config.isAvailable
        }

    /**
     * 判断是否存活，如果没有存活就代表忽略防沉迷数据
     */
    var isAlive = true

    /**
     * Each flag lets its prompt fire once until resetStatus clears it.
     */
    private var hasShowWillReachMaxLimit = false

    private var hasShowReachMaxLimit = false

    /**
     * 当前账号的在线信息
     */
    var current: AntiAddictionOnline? = null

    /**
     * 登录成功后检查数据
     */
    fun checkDataOnLoginSuccess(antiAddiction: AntiAddiction?) {
        // Without remote config, login leaves current unchanged.
        val config = config ?: return

        if (config.isAvailable) {
            // 要求开启
            isAlive = true
            // antiAddiction may be null here, which keeps isInvalid true.
            current = AntiAddictionOnline().apply {
                this.antiAddiction = antiAddiction
            }
        }
    }

    /**
     * 重置状态
     */
    fun resetStatus() {
        isAlive = true
        hasShowWillReachMaxLimit = false
        hasShowReachMaxLimit = false
    }

    /**
     * 重置数据
     */
    fun resetData(antiAddiction: AntiAddiction) {
        // Flags are cleared before the new record is installed, so prompts can fire again for it.
        resetStatus()
        Globals.currentPlayer?.antiAddiction = antiAddiction
        current = AntiAddictionOnline().apply {
            this.antiAddiction = antiAddiction
        }
    }

    /**
     * 执行记录
     */
    fun doRecording(interval: Int = 10) {
        if (isInvalid) return

        // Refresh first, so the checks below use the updated remaining time.
        current?.refresh(interval = interval)
        current?.antiAddiction?.let { antiAddiction ->
            if (!hasShowReachMaxLimit && antiAddiction.leftActiveTimeDuration <= 0) {
                // 达到时长
                hasShowReachMaxLimit = true

                if (antiAddiction.isSocialIdentified) {
                    // 上报并提示防沉迷
                    ServiceManager.udpService.reportAntiAddictionOfflineEvent(ActionType.IMMEDIATELY, InChargeBy.SDK)
                    // The flag is cleared once the prompt settles, so it can show again on the
                    // next recording while still at the limit.
                    PromptManager.promptAntiAddiction(MaxTimeAntiAddictionReason()).eventually {
                        hasShowReachMaxLimit = false
                    }
                }

                // Reported whether or not the player is socially identified.
                doLogActive()
            } else {
                // 接近时长
                val config = config ?: return
                // The window is 0 < left <= preForceNotice; e.g. with preForceNotice 300, left 120
                // prompts and left 0 goes to the branch above.
                if (!hasShowWillReachMaxLimit && antiAddiction.leftActiveTimeDuration > 0 && antiAddiction.leftActiveTimeDuration <= config.preForceNotice) {
                    hasShowWillReachMaxLimit = true

                    if (antiAddiction.isSocialIdentified) {
                        // 上报并提示防沉迷
                        ServiceManager.udpService.reportAntiAddictionOfflineEvent(ActionType.X_MIN_LATER, InChargeBy.SDK)
                        // This flag is never cleared here, so the warning shows once per reset.
                        PromptManager.promptAntiAddiction(WillReachMaxTimeAntiAddictionReason())
                    }

                    doLogActive()
                }
            }
        }
    }

    /**
     * 上报一次
     */
    fun doLogActive() {
        if (isInvalid) return

        current?.antiAddiction?.let { antiAddiction ->
            ServiceManager.udpService.logClientActive(antiAddiction).then {
                // Compared against the record captured before the call, not the current one.
                if (antiAddiction.identifyId != it.identifyId || antiAddiction.launchTime != it.launchTime) {
                    // 登录时间或者实名编码不相同的情况下，需要重新赋值
                    current?.antiAddiction = it
                }
            }
        }
    }
}
