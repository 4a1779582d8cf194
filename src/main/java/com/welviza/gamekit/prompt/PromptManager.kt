/*
 * Sends every login screen and dialog request through one shared PromptTaskQueue, so the game
 * engine's views are scheduled by queue level instead of shown directly. Each public method wraps
 * a gameEngine call in a lambda and hands it to promptView or promptDialog, which queue it as an
 * async task at INTERACTION or FORCED level and return the queue's promise. Some methods check
 * preconditions first and return an already settled promise without queuing anything. gameEngine
 * must be assigned before any queued task runs.
 */
package com.welviza.gamekit.prompt

import com.welviza.gamekit.AntiAddictionListener
import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.IDFAConfig
import com.welviza.gamekit.entities.LoginHistory
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.mp.platform
import com.welviza.gamekit.mp.RunningPlatform
import com.welviza.gamekit.reasons.AgeAntiAddictionReason
import com.welviza.gamekit.reasons.MaxTimeAntiAddictionReason
import com.welviza.gamekit.reasons.TimePeriodAntiAddictionReason
import com.welviza.gamekit.reasons.UnRealNameVerificationReason
import com.welviza.gamekit.reasons.WillReachMaxTimeAntiAddictionReason
import com.welviza.gamekit.tasking.PromptTaskQueue
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

object PromptManager {
    /**
     * Read only inside queued lambdas; running one before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gameEngine: GameKitEngineInterface
    /**
     * One queue shared by all prompts, so their ordering and priority are decided in one place.
     */
    private val promptTaskQueue = PromptTaskQueue()

    fun showQuickLoginView(): PromiseInterface<Player> {
        return promptView {
            gameEngine.showQuickLoginView()
        }
    }

    fun showLoginView(): PromiseInterface<Player> {
        return promptView {
            gameEngine.showLoginView()
        }
    }

    fun showLoginHistory(loginHistories: Array<LoginHistory>): PromiseInterface<Player> {
        return promptView {
            gameEngine.showLoginHistory(loginHistories)
        }
    }

    fun promptAutoLogin(loginHistory: LoginHistory): PromiseInterface<Player> {
        return promptView {
            gameEngine.promptAutoLogin(loginHistory)
        }
    }

    /**
     * All four login-style views share INTERACTION level, the same level promptDialog uses by
     * default.
     */
    private fun <T> promptView(task: () -> PromiseInterface<T>): PromiseInterface<T> {
        return promptTaskQueue.executeAsyncTask(PromptTaskQueue.TaskLevel.INTERACTION, task)
    }

    fun promptIPBlock(expToken: String): PromiseInterface<Unit> {
        return promptDialog(PromptTaskQueue.TaskLevel.FORCED) {
            gameEngine.promptIPBlock(expToken)
        }
    }

    fun promptPlayerBlock(expToken: String): PromiseInterface<Unit> {
        return promptDialog(PromptTaskQueue.TaskLevel.FORCED) {
            gameEngine.promptPlayerBlock(expToken)
        }
    }

    fun promptDeviceBlock(expToken: String): PromiseInterface<Unit> {
        return promptDialog(PromptTaskQueue.TaskLevel.FORCED) {
            gameEngine.promptDeviceBlock(expToken)
        }
    }

    private fun <T> promptAlert(task: () -> T): T {
        return promptTaskQueue.executeSyncTask(task)
    }

    fun promptNetworkError() {
    }

    fun promptPlayerTokenExpired(): PromiseInterface<Unit> {
        return promptDialog {
            gameEngine.promptPlayerTokenExpired()
        }
    }

    fun promptVerifyRealName(reason: Throwable = UnRealNameVerificationReason()): PromiseInterface<Unit> {
        return promptDialog {
            // The engine's promise is chained so AntiAddictionListener.doRecording runs in its
            // then callback, and that chained promise is what the caller receives.
            gameEngine.promptVerifyRealName(reason).then { _, _ ->
                AntiAddictionListener.doRecording()
            }
        }
    }

    fun promptAntiAddiction(reason: Throwable): PromiseInterface<Unit> {
        // Only these four reason types reach the engine; any other Throwable, including
        // DeviceAntiAddictionReason, is rejected at once and nothing is queued.
        if (reason !is AgeAntiAddictionReason
            && reason !is MaxTimeAntiAddictionReason
            && reason !is TimePeriodAntiAddictionReason
            && reason !is WillReachMaxTimeAntiAddictionReason
        ) {
            return Promise.rejectedPromise<Unit>(Throwable(""))
        }
        // Accepted reasons are queued at FORCED rather than the default INTERACTION level.
        return promptDialog(level = PromptTaskQueue.TaskLevel.FORCED) {
            gameEngine.promptAntiAddiction(reason)
        }
    }

    /**
     * The level defaults to INTERACTION; blocking, anti-addiction, deletion, IDFA and activation
     * prompts pass FORCED.
     */
    private fun <T> promptDialog(
        level: PromptTaskQueue.TaskLevel = PromptTaskQueue.TaskLevel.INTERACTION,
        task: () -> PromiseInterface<T>
    ): PromiseInterface<T> {
        return promptTaskQueue.executeAsyncTask(level, task)
    }

    fun promptAccountDeletion(player: Player): PromiseInterface<Unit> {
        // A null deregister, or one whose status, shouldRepay and shouldUnsubscribe are all false,
        // falls through to a promise resolved with Unit, and no dialog is shown.
        player.deregister?.let {
            if (it.status || it.shouldRepay || it.shouldUnsubscribe) {
                return promptDialog(level = PromptTaskQueue.TaskLevel.FORCED) {
                    gameEngine.promptAccountDeletion(it)
                }
            }
        }
        return Promise.resolvedPromise(Unit)
    }

    fun promptIDFA(odds: IDFAConfig.Odds): PromiseInterface<Unit> {
        // Checks run in order: the JVM platform is refused first, then the remote mode must be
        // UDP, then odds must equal the configured odds. A null remoteGameConfig fails the mode
        // check because null is not UDP. For example, mode UDP with different odds rejects with
        // "odds error".
        return if (platform == RunningPlatform.JVM) {
            Promise.rejectedPromise(Throwable("Not Allowed"))
        } else if (Globals.remoteGameConfig?.idfaConfig?.mode != IDFAConfig.Mode.UDP) {
            Promise.rejectedPromise(Throwable("mode error"))
        } else if (odds != Globals.remoteGameConfig?.idfaConfig?.odds) {
            Promise.rejectedPromise(Throwable("odds error"))
        } else {
            promptDialog(PromptTaskQueue.TaskLevel.FORCED) {
                gameEngine.promptIDFA()
            }
        }
    }

    fun promptActivateAccount(playerToken: String): PromiseInterface<Unit> {
        return promptDialog(PromptTaskQueue.TaskLevel.FORCED) {
            gameEngine.promptActivateAccount(playerToken)
        }
    }
}
