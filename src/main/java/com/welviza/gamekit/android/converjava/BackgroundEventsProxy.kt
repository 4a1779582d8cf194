/*
 * Adapts a BackgroundEvents object for Java callers: each add method attaches a then handler to
 * one event source (player switched, player connected, share finished, playback started or
 * finished) and passes the event object on to the supplied Listener.
 */
package com.welviza.gamekit.android.converjava

import com.welviza.gamekit.BackgroundEvents
import com.welviza.gamekit.events.PlaybackFinishedEvent
import com.welviza.gamekit.events.PlaybackStartedEvent
import com.welviza.gamekit.events.PlayerConnectedEvent
import com.welviza.gamekit.events.PlayerSwitchedEvent
import com.welviza.gamekit.events.ShareFinishedEvent

/**
 * 替用户注册回调
 */
class BackgroundEventsProxy (backgroundEvents: BackgroundEvents) {
    private val backgroundEvents: BackgroundEvents = backgroundEvents

    /**
     * 监测用户切换的通知
     *
     * @param callback 切换后的通知
     */
    fun addPlayerSwitchedListener(callback: Listener<PlayerSwitchedEvent>) {
        // The handler runs with the event as its receiver, so this is the event object handed to
        // the callback, not the proxy; the same pattern holds in every method below.
        this.backgroundEvents.playerSwitched.then {
            callback.onCallback(this)
        }
    }

    /**
     * 添加Player Connected 事件的监听
     */
    fun addPlayerConnectedListener(callback: Listener<PlayerConnectedEvent>) {
        this.backgroundEvents.playerConnected.then {
            callback.onCallback(this)
        }
    }

    /**
     * 添加分享结果通知的监听
     */
    fun addShareResultListener(callback: Listener<ShareFinishedEvent>) {
        this.backgroundEvents.shareFinished.then {
            callback.onCallback(this)
        }
    }

    fun addPlaybackStartedListener(callback: Listener<PlaybackStartedEvent>) {
        this.backgroundEvents.playbackStarted.then {
            callback.onCallback(this)
        }
    }

    fun addPlaybackFinishedListener(callback: Listener<PlaybackFinishedEvent>) {
        this.backgroundEvents.playbackFinished.then {
            callback.onCallback(this)
        }
    }

}
