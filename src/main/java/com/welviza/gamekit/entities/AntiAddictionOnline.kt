package com.welviza.gamekit.entities

import com.welviza.gamekit.globals.Globals

/** The online state kept for the anti-addiction timer, stored as "anti_addiction_online". */
class AntiAddictionOnline {
    var antiAddiction: AntiAddiction? = null
        set(value) {
            field = value
            save()
        }

    /** Counts [interval] seconds of play off the time left, and stores the state. */
    fun refresh(interval: Int) {
        antiAddiction?.let { it.leftActiveTimeDuration -= interval }
        save()
    }

    private fun save() {
        Globals.persistent.set("anti_addiction_online", antiAddiction?.toString() ?: "")
    }
}
