package com.welviza.gamekit

import com.welviza.gamekit.globals.Globals
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object MdataHost {
    fun getHost(): String {
        // Throws NoSuchElementException when mdata_domain is missing or empty.
        val index = (0 until hosts.size).random()

        return hosts[index]
    }

    /**
     * Lazy, so later changes to Globals.domains are not seen.
     */
    private val hosts: List<String> by lazy {
        val list = mutableListOf<String>()

        (Globals.domains.jsonObject["mdata_domain"])?.jsonArray?.forEach {
            list.add(it.jsonPrimitive.content)
        }

        list
    }
}
