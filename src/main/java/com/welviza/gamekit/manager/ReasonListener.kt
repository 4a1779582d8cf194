/*
 * Turns reasons posted to a shared event hub into user-facing reactions: prompts, log lines, a
 * forced re-login and the anti-addiction stop flag. UdpResponsePromise.reject posts each unwrapped
 * API rejection reason to `event`. Each listen method registers one handler that reacts only to
 * its own group of reason types and ignores the rest. Nothing is handled until a listen method has
 * been called. The token-expired path also calls ServiceManager.loginService, so
 * ServiceManager.setupServices must have run first.
 */
package com.welviza.gamekit.manager

import com.welviza.gamekit.AntiAddictionListener
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.prompt.PromptManager
import com.welviza.gamekit.reasons.AgeAntiAddictionReason
import com.welviza.gamekit.reasons.BadResponseReason
import com.welviza.gamekit.reasons.DeviceAntiAddictionReason
import com.welviza.gamekit.reasons.DeviceBlockReason
import com.welviza.gamekit.reasons.IPBlockReason
import com.welviza.gamekit.reasons.MaxTimeAntiAddictionReason
import com.welviza.gamekit.reasons.NetworkErrorReason
import com.welviza.gamekit.reasons.NoResponseReason
import com.welviza.gamekit.reasons.PlayerBlockReason
import com.welviza.gamekit.reasons.PlayerDeregisteredReason
import com.welviza.gamekit.reasons.PlayerTokenInvalidReason
import com.welviza.gamekit.reasons.RefreshTokenInvalidReason
import com.welviza.gamekit.reasons.TimePeriodAntiAddictionReason

object ReasonListener {

    /**
     * The single hub for all three handler groups; UdpResponsePromise.reject is the code shown
     * that posts to it.
     */
    val event = ReasonEventHub<ReasonEvent>()

    /**
     * Network errors show a prompt. Missing and bad responses are only logged, with empty text
     * when the message is null. Device and IP blocks prompt with the token carried by the reason.
     */
    fun listenDeviceStatus() {
        event.add {
            when {
                it.reason is NetworkErrorReason -> {
                    PromptManager.promptNetworkError()
                }
                it.reason is NoResponseReason -> {
                    merror(it.reason.message ?: "")
                }
                it.reason is BadResponseReason -> {
                    merror(it.reason.message ?: "")
                }
                it.reason is DeviceBlockReason -> {
                    PromptManager.promptDeviceBlock(it.reason.token)
                }
                it.reason is IPBlockReason -> {
                    PromptManager.promptIPBlock(it.reason.token)
                }
            }
        }
    }

    fun listenPlayerStatus() {
        event.add { e ->
            when {
                e.reason is PlayerBlockReason -> {
                    PromptManager.promptPlayerBlock(e.reason.token)
                }
                // All three reasons take the same re-login path; only RefreshTokenInvalidReason
                // changes the flag passed to clearPlayerWhenTokenInvalid.
                e.reason is PlayerTokenInvalidReason || e.reason is RefreshTokenInvalidReason || e.reason is PlayerDeregisteredReason -> {
                    // With no current player there is nothing to expire, so the reason is dropped
                    // without a prompt.
                    if (Globals.currentPlayer != null) {
                        // Clearing the player and logging in again wait for the prompt's promise,
                        // so the player stays set while the prompt is shown.
                        PromptManager.promptPlayerTokenExpired().then {
                            Globals.clearPlayerWhenTokenInvalid(e.reason is RefreshTokenInvalidReason)
                            ServiceManager.loginService.expressLogin()
                        }
                    }
                }
            }
        }
    }

    fun listenAntiAddiction() {
        event.add {
            when {
                // Age and max-time limits also set AntiAddictionListener.isAlive to false.
                // Time-period and device limits only show the prompt.
                it.reason is AgeAntiAddictionReason || it.reason is MaxTimeAntiAddictionReason -> {
                    PromptManager.promptAntiAddiction(it.reason)
                    AntiAddictionListener.isAlive = false
                }
                it.reason is TimePeriodAntiAddictionReason || it.reason is DeviceAntiAddictionReason -> {
                    PromptManager.promptAntiAddiction(it.reason)
                }
            }
        }
    }
}
