/*
 * TrackingKit sends analytics events to a set of sinks chosen by a bit mask: the mdata service,
 * Firebase and Facebook through the game engine, and Adjust, which needs a per-event token and
 * caches the event when it cannot send it. In sandbox mode each forwarded event is also reported
 * to the sandbox service, tagged with its sink name. Revenue, ad income and purchase-threshold
 * tracking all go through logEvent, and their running totals and one-time flags live in
 * Globals.persistent, so they survive restarts. Scene timing keeps entry timestamps in an
 * in-memory map that is read at exit. Every mdata event is built by createMdataEvent, which stamps
 * it with device, channel, role and session fields from Globals.
 */
package com.welviza.gamekit.tracking

import com.welviza.gamekit.entities.emptyJsonElement
import com.welviza.gamekit.entities.toJsonElement
import com.welviza.gamekit.entities.GameRole
import com.welviza.gamekit.entities.PurchasedStatistics
import com.welviza.gamekit.entities.SdkChannelInfo
import com.welviza.gamekit.entities.SdkReleaseInfo
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.logging.minfo
import com.welviza.gamekit.manager.ServiceManager
import com.welviza.gamekit.mp.deviceCountryCode
import com.welviza.gamekit.mp.getMillisTimestamp
import com.welviza.gamekit.mp.getPlatform
import com.welviza.gamekit.mp.getTimestamp
import com.welviza.gamekit.mp.plus
import com.welviza.gamekit.mp.RunningPlatform
import com.welviza.gamekit.payment.entities.PayChannelType
import com.welviza.gamekit.utils.RemoteNotifications

class TrackingKit {
  /**
   * Mask used by the two-argument logEvent; it holds MDATA only, so events logged without an
   * explicit consumer reach mdata and nothing else.
   */
  var defaultConsumer: Int = TrackingConsumer.MDATA
  /**
   * Equals 3 (1 or 2), which selects both mdata and Firebase.
   */
  var defaultConsumerMdataAndFirebase: Int = TrackingConsumer.MDATA or TrackingConsumer.FIREBASE


  /**
   * Flags are combined with `or` and tested with `and`. For example, FIREBASE or FACEBOOK = 6
   * reaches Firebase and Facebook only. DEFAULT has the same value as MDATA, and ALL = 31 covers
   * every bit that logEvent tests.
   */
  class TrackingConsumer {
    companion object {
      const val DEFAULT = 1
      const val MDATA = 1
      const val FIREBASE = 2
      const val FACEBOOK = 4
      const val ADJUST = 16
      const val ALL = 31
    }
  }

  fun logEvent(name: String, params: Map<String, Any>? = null) {
    logEvent(name, params, defaultConsumer)
  }

  /**
   * Each sink bit is tested on its own, in the fixed order Adjust, mdata, Firebase, Facebook, so
   * one call can reach several sinks. A null params is passed to the engine calls as an empty map
   * but reaches mdata as null.
   */
  fun logEvent(name: String, params: Map<String, Any>?, consumer: Int) {


    if ((consumer and TrackingConsumer.ADJUST) == TrackingConsumer.ADJUST) {
      // Becomes true only when an Adjust token exists for this event name and a game engine is
      // present. Otherwise the original params are handed to adjustService to be cached.
      var adjustLogSuccess = false

      Globals.thirdPartyTokens?.adjust?.get(name)?.let { token ->
        println("[GameKit][tracing-kit] log event consumer=adjust event=$name token=$token params=$params")
        Globals.gameEngine?.let {
          adjustLogSuccess = true
          it.adjustLogEvent(token, params ?: emptyMap())
        }
      }

      if (adjustLogSuccess.not()) {
        println("[GameKit][tracing-kit] event '$name' can't send to adjust, will be cached")
        ServiceManager.adjustService.saveEvent(name, params)
      }

      // Works on a copy so that adding the app token leaves the caller's map unchanged; null
      // params start from an empty map.
      val sandboxParams: MutableMap<String, Any> = (params ?: mutableMapOf()).toMutableMap()

      sandboxParams["adjust_app_token"] = Globals.packageSetting["adjust_app_token"]
      logSandboxEvent(name, "adjust", sandboxParams)
    }

    if ((consumer and TrackingConsumer.MDATA) == TrackingConsumer.MDATA) {
      mdebug("[tracing-kit] log event consumer=mdata event=$name")
      mdataLogEvent(name, params)
    }

    if ((consumer and TrackingConsumer.FIREBASE) == TrackingConsumer.FIREBASE) {
      mdebug("[tracing-kit] log event consumer=firebase event=$name")
      Globals.gameEngine?.firebaseLogEvent(name, params ?: emptyMap())
      logSandboxEvent(name, "firebase", params)
    }

    if ((consumer and TrackingConsumer.FACEBOOK) == TrackingConsumer.FACEBOOK) {
      mdebug("[tracing-kit] log event consumer=facebook event=$name")
      Globals.gameEngine?.facebookLogEvent(name, params ?: emptyMap())
      logSandboxEvent(name, "facebook", params)
    }
  }

  fun logSandboxEvent(name: String, params: Map<String, Any>?) {
    logSandboxEvent(name, "sandbox", params)
  }

  /**
   * Does nothing outside sandbox mode. The sink name is passed as the platform of the log.
   */
  private fun logSandboxEvent(name: String, platform: String, params: Map<String, Any>?) {
    if (Globals.isSandBox) {
      ServiceManager.sandboxService.reportThirdPartyPlatformLog(platform, name, params)
    }
  }

  private fun logRevenueToAdjust(eventName: String, price: String, currency: String, orderId: String) {
    val sandboxParams = mutableMapOf(
      "price" to price,
      "currency" to currency
    )

    val thirdPartyTokens = Globals.thirdPartyTokens
    val adjustToken = thirdPartyTokens?.adjust?.get(eventName)

    // If there is no token for this event or no game engine, the revenue is cached instead of
    // dropped, and the sandbox record carries an empty token.
    if (thirdPartyTokens != null && adjustToken != null && Globals.gameEngine != null) {
      mdebug("[tracing-kit] event '$eventName' token'${adjustToken}' send to adjust price '$price' currency '$currency'")
      Globals.gameEngine?.adjustLogRevenue(adjustToken, price.toDouble(), currency, orderId)
      sandboxParams["token"] = thirdPartyTokens.adjust?.get(eventName) ?: ""
    } else {
      merror("[tracing-kit] event '$eventName' can't send to adjust,will be cached")
      ServiceManager.adjustService.saveRevenueEvent(eventName, price, currency, orderId)

      sandboxParams["token"] = ""
    }
    logSandboxEvent(eventName, "adjust", sandboxParams)
  }

  /**
   * Revenue goes to Adjust under the fixed event name "sdk_revenue"; then the cumulative purchase
   * threshold for Firebase is checked.
   */
  fun logRevenue(price: String, currency: String, orderId: String, channelType: PayChannelType) {

    logRevenueToAdjust("sdk_revenue", price, currency, orderId)
    logPurchasedIfReached(orderId, channelType.channel)
  }

  /**
   * Fires at most once per persisted state: after the flag holds "true", later calls return before
   * any fetch. The comparison is strict. For example, a previous total of 40 plus an order of 15
   * gives 55, which is above a level of 50, so purchase_sev is logged with current_total 55; a
   * total of exactly 50 is not logged.
   */
  fun logPurchasedIfReached(orderId: String, channelCode: String) {
    val persistent = Globals.persistent

    if (persistent.get("purchased_sev_reported") == "true") {
      return
    }

    ServiceManager.paymentService.fetchPurchasedStatistics(orderId, channelCode)
      .then { statistics: PurchasedStatistics ->
        val currentTotal = statistics.beforePurchasedTotal + statistics.currentOrderPrice
        if (currentTotal > Globals.purchasedReachedLevelMoney) {
          logEvent(
            "purchase_sev",
            mapOf("current_total" to currentTotal),
            TrackingConsumer.FIREBASE
          )
          // The flag is set only after the event is logged. A failed fetch stores nothing, so the
          // check runs again on the next purchase.
          persistent.set("purchased_sev_reported", "true")
          minfo("[tracing-kit] logFireBasePurchasedReached reach: $currentTotal")
        } else {
          minfo("[tracing-kit] logFireBasePurchasedReached not reach")
        }
      }
      .otherwise { error ->
        merror("[tracing-kit] logFireBasePurchasedReached error: $error")
      }
  }

  /**
   * Zero or negative revenue is ignored. On JVM the value is first divided by 1,000,000. For
   * currencies other than USD it is multiplied by the rate from Globals.exchangeRate; if there is
   * no rate table or no rate for that currency, the amount is used unchanged.
   */
  fun logAdMobRevenue(currencyCode: String, revenue: Double) {
    var revenue = revenue
    if (revenue <= 0) {
      return
    }

    if (getPlatform() == RunningPlatform.JVM) {
      revenue /= 1000000.0
    }

    Globals.exchangeRate?.let {
      if (currencyCode.uppercase() != "USD") {
        it.rate[currencyCode]?.let { rate ->
          revenue *= rate.toDouble()
        }
      }
    }

    val persistent = Globals.persistent

    // The per-device running total is stored as a string; an empty or unparseable value counts as
    // 0.0.
    val stored = persistent.get("admob_revenue_for_device")
    val deviceAdRevenue = if (stored != "")
      try {
        stored.toDouble()
      } catch (ignore: Exception) {
        0.0
      }
    else
      0.0

    val totalAdRevenue = plus(revenue, deviceAdRevenue)
    // Totals are compared in truncated tenths. For example, a stored 1.27 plus 0.5 gives 1.77, so
    // reportRevenue is 17 against a previous 12. The difference is 5, and with a step of 0.5 the
    // test 5 >= 5 passes, so "Ad_income_1.7" is logged.
    val reportRevenue = (totalAdRevenue * 10).toInt()

    // report once the accumulated revenue has grown by at least one report step
    Globals.remoteGameConfig?.let {
      if (reportRevenue - (deviceAdRevenue * 10).toInt() >= it.admobRevenueReportStep * 10) {
        logEvent(
          "Ad_income_${reportRevenue / 10.0f}",
          null,
          TrackingConsumer.MDATA or TrackingConsumer.FIREBASE
        )
      }
    }

    // The new total is saved whether or not an event was logged, and even without a remote config,
    // so small amounts keep adding up toward the next step.
    persistent.set("admob_revenue_for_device", totalAdRevenue.toString())
  }

  /**
   * The key is lowercased so that entry and exit match regardless of case; entering the same scene
   * again overwrites the earlier timestamp.
   */
  fun logSceneEntry(sceneName: String) {
    logSandboxEvent("report_screen_start", mapOf("scene" to sceneName))

    val key = sceneName.lowercase()
    sceneEntryEvents[key] = getTimestamp()
  }

  /**
   * 离开场景
   */
  fun logSceneExit(sceneName: String) {
    logSandboxEvent("report_screen_exit", mapOf("scene" to sceneName))

    val key = sceneName.lowercase()

    // The entry timestamp is not removed, so a second exit without a new entry measures from the
    // same entry. An exit without any entry produces only the sandbox log.
    if (sceneEntryEvents.containsKey(key)) {
      val duration = getTimestamp() - (sceneEntryEvents[key] ?: 0)
      logEvent(
        "sdk_scene", mapOf(
          "scene" to sceneName,
          "duration" to duration
        ), TrackingConsumer.MDATA
      )
    }
  }

  /**
   * 更新角色
   */
  internal fun logUpdateRole(newValue: GameRole?) = roleUpdateEventListener.updateRole(newValue)

  /**
   * 升级
   */
  fun logLevelUp(newLevel: Int) = roleUpdateEventListener.onLevelChanged(newLevel)

  /**
   * VIP升级
   */
  fun logVipLevelUp(newLevel: Int) = roleUpdateEventListener.onVipLevelChanged(newLevel)

  /**
   * 货币变化
   */
  fun logCoinsChange(coins: Int) = roleUpdateEventListener.onCoinsChanged(coins)


  /**
   * Builds a standard mdata event and then replaces its uuid, userInfo and serverId with the
   * values given here, so the role fields from createMdataEvent are not kept.
   */
  internal fun logOnline(eventName: String, playerId: String, serverId: String, params: Map<String, Any>, userInfo: Map<String, String>) {
    val mdataService: MdataService = ServiceManager.mdataService

    val event = createMdataEvent(eventName, params)
    event.uuid = playerId
    event.userInfo = userInfo
    event.serverId = serverId

    mdataService.submitEvent(event)
  }

  /**
   * Submits the same channel event once for each known identity: the player id and the role id,
   * each only when non-empty, and the device id always.
   */
  fun logChannel() {
    val mdataService: MdataService = ServiceManager.mdataService

    if (Globals.currentPlayerId.isNotEmpty()) {
      mdataService.submitEvent(channelEvent("sdk_update_channel", Globals.currentPlayerId))
    }

    if (Globals.currentRoleId.isNotEmpty()) {
      mdataService.submitEvent(channelEvent("sdk_update_channel", Globals.currentRoleId))
    }

    mdataService.submitEvent(channelEvent("sdk_update_channel", Globals.packageSetting["deviceId"]))
  }

  private fun channelEvent(eventName: String, uuid: String): MDataEvent {
    val event = createMdataEvent(eventName, null)
    event.uuid = uuid
    return event
  }

  private fun mdataLogEvent(name: String, params: Map<String, Any>?) =
    ServiceManager.mdataService.submitEvent(createMdataEvent(name, params))

  /**
   * Maps a lowercased scene name to its entry timestamp. The map is held in memory only and is
   * lost on restart.
   */
  private val sceneEntryEvents: MutableMap<String, Int> = mutableMapOf()

  /**
   * Created on first use; each listener is given this kit.
   */
  internal val roleUpdateEventListener: RoleUpdateEventListener by lazy { RoleUpdateEventListener(this) }
  internal val onlineEventListener: OnlineListener by lazy { OnlineListener(this) }

  val commonParameters: EventParamCollection by lazy { EventParamCollection(this) }

  /**
   * Null and empty params both become emptyJsonElement. The uuid falls back to the device id when
   * there is no current player.
   */
  internal fun createMdataEvent(eventName: String, params: Map<String, Any>?): MDataEvent =
    MDataEvent(
      eventName,
      params?.let { if (it.isEmpty()) emptyJsonElement else it.toJsonElement() } ?: emptyJsonElement
    ).also { event ->
      event.appid = Globals.packageSetting["mdata_app_id"]

      event.uuid = Globals.currentPlayer?.playerId ?: Globals.packageSetting["deviceId"]

      event.udid = Globals.packageSetting["deviceId"]
      event.serverId = Globals.currentServerId
      event.mdataPackage = Globals.packageSetting["package_name"]
      event.version = Globals.packageSetting["osVersion"]
      event.channel = SdkChannelInfo.channel1
      event.subChannel = SdkChannelInfo.channel2
      event.locale = deviceCountryCode()
      event.browser = ""
      event.screen = Globals.packageSetting["screen"]
      event.manufacturer = Globals.packageSetting["manufacturer"]
      event.lang = Globals.currentLanguage.lang
      event.timeShift = 0f
      event.createTime = getMillisTimestamp()
      event.status = mapOf(
        "device_model" to Globals.packageSetting["device_model"],
        "sdk_version" to SdkReleaseInfo.version,
        "game_version" to Globals.packageSetting["client_version"],
        "player_id" to Globals.currentPlayerId
      )

      // An empty string is used when there is no current role or server type.
      val platform = Globals.currentGameRole?.serverType?.platform ?: ""
      event.userInfo = mapOf(
        "server_id" to Globals.currentServerId,
        "server_type" to platform,
        "role_region" to "",
        "role_id" to Globals.currentRoleId,
        "reg_channel3" to SdkChannelInfo.channel3,
        "reg_channel4" to SdkChannelInfo.channel4
      )

      // commonParameters is created lazily on first use, so the first event built here creates it.
      event.sessionProperties = commonParameters.paramCollection
    }


  /**
   * Targets are pinged one at a time: the next ping starts in eventually, which runs after success
   * or failure, so a failing target does not stop the chain. An empty target list sends no ping.
   */
  internal fun logNetworkDetectPing() {
    val networkService = ServiceManager.networkService
    if (!networkService.networkDetectConfig.pingAllowed) {
      mdebug("network detect ping not allowed")
      return
    }

    mdebug("start network detect ping")
    // Shared with the nested function through the closure; it counts finished targets and selects
    // the next one.
    var current = 0
    val size = networkService.networkDetectConfig.pingTargetList.size
    // pings the targets one after another, each after the previous one has finished
    fun ping(i: Int) {
      val target = networkService.networkDetectConfig.pingTargetList[i]
      mdebug("[sdk_ping]: ping target = $target")
      networkService.doPingDetection(target)
        .then { result ->
          if (result.isNotEmpty()) {
            logEvent("network_ping", result, TrackingConsumer.MDATA)
          } else {
            mdebug("[sdk_ping]: ping result is empty")
          }
        }
        .eventually {
          current++
          if (current < size) {
            mdebug("[sdk_ping]: ping eventually target = $target current = $current")
            ping(current)
          }
        }
    }

    if (current < size) ping(current)

  }

  /**
   * Follows the same sequential chain as logNetworkDetectPing, using maxHop from the same config
   * for every target.
   */
  internal fun logNetworkDetectTraceroute() {
    val networkService = ServiceManager.networkService
    if (!networkService.networkDetectConfig.tracerouteAllowed) {
      mdebug("network detect traceroute not allowed")
      return
    }
    mdebug("start network detect traceroute")
    var current = 0
    val size = networkService.networkDetectConfig.tracerouteTargetList.size
    // traces the targets one after another, each after the previous one has finished
    fun traceroute(i: Int) {
      val target = networkService.networkDetectConfig.tracerouteTargetList[i]
      mdebug("[sdk_traceroute]: traceroute target = $target")
      networkService.doTracerouteDetection(target, networkService.networkDetectConfig.maxHop)
        .then { result ->
          if (result.isNotEmpty()) {
            logEvent("network_traceroute", result, TrackingConsumer.MDATA)
          } else {
            mdebug("[sdk_traceroute]: traceroute result is empty")
          }
        }
        .eventually {
          current++
          if (current < size) {
            mdebug("[sdk_traceroute]: traceroute eventually target = $target current = $current")
            traceroute(current)
          }
        }
    }

    if (current < size) traceroute(current)
  }

  /**
   * Logged only to mdata, with the feature value and the raw stack trace as params.
   */
  fun logException(feature: GameKitFeatureName, stackTrace: String) {
    logEvent("sdk_catch_exception", mapOf("feature" to feature.value, "stackTrace" to stackTrace),
      TrackingConsumer.MDATA)
  }

  /**
   * When no game role is set yet, the notification payload is also written through
   * RemoteNotifications; the mdata event is logged in both cases.
   */
  fun logReceiveRemoteNotification(params: Map<String, Any>) {
    if (Globals.currentGameRole == null) {
      RemoteNotifications.writeNotifications(params)
    }
    logEvent("sdk_received_notification", params, TrackingConsumer.MDATA)
  }

}
