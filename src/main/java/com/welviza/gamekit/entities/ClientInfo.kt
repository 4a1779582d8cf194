/*
 * Serialized with JSON.stableJSON, so toString writes every field under its @SerialName key,
 * defaults included. Most fields are fixed at construction. Only the game language, adid and idfa
 * can change later, through their setters.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The device and game facts sent as JSON in every request's "client-info" header. */
@Serializable
class ClientInfo(
    @SerialName("game_code") val gameCode: String,
    @SerialName("store_code") val storeCode: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("package_name") val packageName: String,
    @SerialName("mdata_version") val mdataVersion: String,
    val platform: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("idfa") private var idfa: String,
    val idfv: String,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("device_brand") val deviceBrand: String,
    @SerialName("client_version") val clientVersion: String,
    @SerialName("client_build_version") val clientBuildVersion: String,
    @SerialName("game_language") private var gameLanguage: String,
    @SerialName("finger_print") val fingerPrint: String,
    @SerialName("adid") private var adid: String,
    @SerialName("android_id") val androidId: String,
) {
    /**
     * These three are private vars, so the setters below are the only way to change them.
     */
    fun setGameLanguage(value: String) { gameLanguage = value }
    fun setAdid(value: String) { adid = value }
    fun setIdfa(value: String) { idfa = value }

    /**
     * The JSON text is built afresh on each call, so values set through the setters appear in the
     * next call's output.
     */
    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)
}
