package com.welviza.gamekit

import com.welviza.gamekit.events.EventHub
import com.welviza.gamekit.events.FCMTokenReceivedEvent
import com.welviza.gamekit.events.PlaybackFinishedEvent
import com.welviza.gamekit.events.PlaybackStartedEvent
import com.welviza.gamekit.events.PlayerConnectedEvent
import com.welviza.gamekit.events.PlayerSwitchedEvent
import com.welviza.gamekit.events.ShareFinishedEvent
import com.welviza.gamekit.events.TokenRefreshEvent

/**
 * 所有的模块事件通信外壳对象
 */
class BackgroundEvents {
    /**
     * 切换游戏账号通知
     */
    val playerSwitched = EventHub<PlayerSwitchedEvent>()
    /**
     * 链接游戏账号成功通知
     */
    val playerConnected = EventHub<PlayerConnectedEvent>()
    /**
     * 分享完成通知
     */
    val shareFinished = EventHub<ShareFinishedEvent>()
    /**
     * 刷新推送的Token通知
     */
    val tokenRefresh = EventHub<TokenRefreshEvent>()
    /**
     * 播放开始通知
     */
    val playbackStarted = EventHub<PlaybackStartedEvent>()
    /**
     * 播放结束通知
     */
    val playbackFinished = EventHub<PlaybackFinishedEvent>()
    /**
     * FCM TOKEN获取成功通知
     */
    val fcmTokenReceived = EventHub<FCMTokenReceivedEvent>()
}
