/*
 * Chooses the host and path for posting mdata event logs. Both are re-evaluated on each read from
 * Globals.isSandBox, so toggling the flag switches endpoints immediately.
 */
package com.welviza.gamekit.globals

import com.welviza.gamekit.MdataHost
import com.welviza.gamekit.Sandbox

object MdataURLUtil {
    val host: String
        get() = if (Globals.isSandBox) {
            Sandbox.HOST
        } else {
            MdataHost.getHost()
        }

    val path: String
        get() = if (Globals.isSandBox) {
            "/api/v3.1/event/mdata-event-log"
        } else {
            "/post.php"
        }
}
