package com.welviza.gamekit.android.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * Device facts for the sdk_log_device event, and the display form of a phone account.
 */
object PhoneUtil {

    /** Free bytes on the data partition. */
    fun getRomAvailableSize(): Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    /** Total RAM in bytes (MemTotal of /proc/meminfo, or the system's figure). */
    fun getFieldFromMemInfo(context: Context): Long {
        try {
            File("/proc/meminfo").useLines { lines ->
                lines.firstOrNull { it.startsWith("MemTotal:") }?.let {
                    return it.removePrefix("MemTotal:").trim().split(Regex("\\s+"))[0].toLong() * 1024
                }
            }
        } catch (e: Exception) {
        }
        return memoryInfo(context).totalMem
    }

    /** Available RAM in bytes. */
    fun getAvailMemory(context: Context): Long = memoryInfo(context).availMem

    private fun memoryInfo(context: Context): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
        return info
    }

    /** The chipset named by /proc/cpuinfo ("Hardware" line), "" when unknown. */
    val fieldFromCpuInfo: String
        get() = try {
            File("/proc/cpuinfo").useLines { lines ->
                lines.firstOrNull { it.startsWith("Hardware") }?.substringAfter(":")?.trim() ?: ""
            }
        } catch (e: Exception) {
            ""
        }

    /** A phone account as shown to its owner: the middle digits masked, "+8613812345678" -> "+86138****5678". */
    fun phoneFormat(phone: String): String {
        if (phone.length < 8) return phone
        return phone.substring(0, phone.length - 8) + "****" + phone.substring(phone.length - 4)
    }
}
