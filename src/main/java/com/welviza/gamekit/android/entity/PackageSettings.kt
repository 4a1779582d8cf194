/*
 * Resolves package settings by key and chooses a persistent device ID, with all state held in the
 * companion object. get first answers a fixed set of keys from live network data, the stored adID
 * or Adjust attribution. It then falls back to values added with put, and after that to a string
 * or integer app resource named after the key. getDeviceId tries MMKV, two legacy
 * SharedPreferences files, adID and the Android ID in turn, and writes the chosen ID back to MMKV
 * under notRegistUserName.
 */
package com.welviza.gamekit.android.entity

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.provider.Settings
import com.adjust.sdk.Adjust
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.NetUtils
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.logging.minfo
import com.welviza.gamekit.utils.DataValidUtil
import com.tencent.mmkv.MMKV

class PackageSettings {
    companion object {

        /**
         * Values added with put; a key present here stops the resource lookup, and an empty stored
         * value makes get return an empty string.
         */
        private val values = mutableMapOf<String, String>()
        /**
         * Used both for the adid key in get and as a device ID fallback in getDeviceId.
         */
        internal var adID: String = ""

        /**
         * Keys matched by the fixed branches of get, such as client_ip, are never read from this
         * map.
         */
        fun put(key: String, value: String) {
            values[key] = value
        }

        fun get(key: String): String {
            if (key.isNullOrEmpty()) {
                return ""
            }
            when {
                key == "client_ip" -> {
                    return NetUtils.getLocalIp()
                }
                key == "network_environment" -> {
                    return NetUtils.getNetworkTypeString()
                }
                key == "network_operator" -> {
                    return NetUtils.getSimNetworkOperator()
                }
                key == "adid" -> {
                    return this.adID
                }
                key == "creative" -> {
                    // When Adjust returns no attribution, this and the next three keys resolve to
                    // an empty string.
                    return Adjust.getAttribution()?.creative ?: ""
                }
                key == "adgroup" -> {
                    return Adjust.getAttribution()?.adgroup ?: ""
                }
                key == "campaign" -> {
                    return Adjust.getAttribution()?.campaign ?: ""
                }
                key == "network" -> {
                    return Adjust.getAttribution()?.network ?: ""
                }
                else -> {
                    var value = values[key]
                    // containsKey, not a null check on value, decides between the stored map and
                    // the resource lookup; resource results are not cached in the map.
                    if (!values.containsKey(key)) {
                        var resultString = ""
                        val application = GameKitBridge.application
                        if (application != null) {
                            try {
                                // getIdentifier returns 0 when no string resource has this name,
                                // and getString(0) then throws NotFoundException, which moves the
                                // lookup to integer resources; for example, a key defined only as
                                // an integer resource with value 5 yields "5".
                                var identifier = application.resources.getIdentifier(key, "string", application.packageName)
                                resultString = application.getString(identifier)
                                return resultString
                            } catch (e: Resources.NotFoundException) {
                                try {
                                    var identifier = application.resources.getIdentifier(key, "integer", application.packageName)
                                    // Neither a string nor an integer resource exists, so the key
                                    // resolves to an empty string.
                                    if (identifier == 0) {
                                        return resultString
                                    }
                                    resultString = application.resources.getInteger(identifier).toString()
                                    return resultString
                                } catch (e: Resources.NotFoundException) {
                                    merror("error: ${e.message}")
                                    return resultString
                                }
                            } catch (e: Exception) {
                                merror("error: ${e.message}")
                                return resultString
                            }
                        } else {
                            // Until GameKitBridge.application is set, keys outside the fixed
                            // branches and the map resolve to an empty string.
                            merror("application is null")
                        }
                        return resultString
                    } else {
                        return if (value.isNullOrEmpty()) {
                            ""
                        } else {
                            value
                        }
                    }
                }
            }
        }

        /**
         * A true result rejects the candidate ID; each source in getDeviceId is used only when
         * this returns false.
         */
        private fun checkDeviceId(deviceID: String): Boolean {
            return DataValidUtil.isContainsRepeatCharacter(deviceID)
        }

        /**
         * 用来获取deviceID
         * 取值顺序：MMKV本地存储——>old V5,V6 SharePreferences中获取——>old V4 SharePreferences中获取
         *        ->adID——>android id
         *        ->获取不到, 则以"SDK_ANDROID_"加纳秒时间戳生成
         */
        fun getDeviceId(context: Context): String {
            var oldValue = ""
            val kv = MMKV.defaultMMKV()
            /* 如果已经有MMKV本地存储了，直接获取使用*/
            val mmkvDeviceID = kv.decodeString("notRegistUserName", "") ?: ""
            minfo("MMKV deviceID: " + mmkvDeviceID)
            // A stored MMKV ID that passes the check wins over every other source.
            if (!mmkvDeviceID.isNullOrEmpty() && !checkDeviceId(mmkvDeviceID)) {
                return mmkvDeviceID
            }

            val v5V6DeviceId = getOldDeviceIdForV5AndV6(context)
            if (v5V6DeviceId.isNotEmpty() && !checkDeviceId(v5V6DeviceId)) {
                // Copy the legacy ID into MMKV so later calls stop at the first step.
                kv.encode("notRegistUserName", v5V6DeviceId)
                return v5V6DeviceId
            }

            var v4DeviceId = getOldDeviceIdForV4(context)
            if (!v4DeviceId.isNullOrEmpty() && !checkDeviceId(v4DeviceId)) {
                kv.encode("notRegistUserName", v4DeviceId)
                return v4DeviceId
            }

            // v4DeviceId is reused as the candidate: adID and then the Android ID are tried only
            // while it is empty, so a non-empty but rejected V4 ID skips both and leads straight
            // to a generated ID.
            if (v4DeviceId==null || v4DeviceId.isEmpty()) {
                v4DeviceId = adID
            }
            if (v4DeviceId == null || v4DeviceId.isEmpty()) {
                v4DeviceId = getAndroidId(context)
                minfo("android id: " + v4DeviceId)
            }
            if (!v4DeviceId.isNullOrEmpty() && !checkDeviceId(v4DeviceId)) {
                oldValue = v4DeviceId
            }

            /* 如果上面方法都没有拿到值，那么老老实实生成一个吧*/
            if (oldValue.isNullOrEmpty()) {
                // Last resort, e.g. SDK_ANDROID_ followed by the nanoTime digits; it is written to
                // MMKV below so later calls read it from there.
                oldValue = "SDK_ANDROID_" + System.nanoTime()
            }
            kv.encode("notRegistUserName", oldValue)
            return oldValue
        }

        /**
         * 获取V5或者V6模式下的旧设备号
         * 设备号的值在上一版本存储于SharedPreferences中，且获取到的值不为null, 不为""
         *
         * @param context
         * @return 返回旧设备号码
         */
        private fun getOldDeviceIdForV5AndV6(context: Context): String {
            /* 判断是否是V5或者V6版本的历史设备号 */
            var dataFromPreference: String? = null
            val settings = context.getSharedPreferences("sdk_shared_preferences",
                    Context.MODE_PRIVATE)
            val oldUnionId = settings.getString("notRegistUserName", "")
            if (!oldUnionId.isNullOrEmpty()) {
                dataFromPreference = oldUnionId
            }
            if (!dataFromPreference.isNullOrEmpty()) {
                return dataFromPreference
            }
            return ""
        }

        /**
         * 获取V4模式下的旧设备号
         * 设备号的值在上一版本存储于SharedPreferences中,
         * 文件名由R.array.old_device_file_name中的5个字符组成
         *
         * @param content
         * @return 旧设备号
         */
        @SuppressLint("WrongConstant")
        private fun getOldDeviceIdForV4(content: Context): String? {
            var result: String? = ""
            try {
                val context = content.applicationContext
                // The preferences file name is built from this int array, each element converted
                // to a Char; any length other than 5, or any exception, leaves the result empty.
                val sharedFileChars =
                        content.resources.getIntArray(R.array.old_device_file_name)
                if (sharedFileChars.size == 5) {
                    val stringBuilder = StringBuilder()
                    for (usedChar in sharedFileChars) {
                        stringBuilder.append(usedChar.toChar())
                    }
                    val preferences = context.getSharedPreferences(stringBuilder.toString(), 0)
                    result = preferences.getString("notRegistUserName", "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        @SuppressLint("HardwareIds")
        fun getAndroidId(context: Context): String {
            // Reads the ANDROID_ID secure setting for this device.
            return Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }
    }
}
