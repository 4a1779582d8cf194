/*
 * Lists the Adjust event types, with a case-insensitive lookup that falls back to NORMAL for empty
 * or unknown names; for example, "revenue" gives REVENUE.
 */
package com.welviza.gamekit.tracking

enum class AdjustEventType {
    NORMAL,
    REVENUE;

    companion object {
        fun getEnumByValue(type: String): AdjustEventType {
            if (type.isEmpty()) {
                return NORMAL
            }

            AdjustEventType.values().forEach {
                if (it.name == type.uppercase()) {
                    return it
                }
            }
            return NORMAL
        }
    }
}
