package com.welviza.gamekit

import com.welviza.gamekit.globals.Globals
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object MdataHost {
    fun getHost(): String {
        // Throws NoSuchElementException when mdata_domain is missing or empty.
        val r = (0 until hosts.size).random()

        return hosts[r]
    }

    /**
     * Lazy, so later changes to Globals.domains are not seen.
     */
    private val hosts: List<String> by lazy {
        val v = mutableListOf<String>()

        (Globals.domains.jsonObject["mdata_domain"])?.jsonArray?.forEach {
            v.add(it.jsonPrimitive.content)
        }

        v
    }
}
