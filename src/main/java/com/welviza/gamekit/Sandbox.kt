/*
 * Supplies the sandbox API and web-panel hosts, each read from the domain settings held in
 * Globals, with an empty string when a key is absent.
 */
package com.welviza.gamekit

import com.welviza.gamekit.entities.contains
import com.welviza.gamekit.globals.Globals
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The sandbox counterpart of [Production]: hosts from the decoded domain_config setting.
 */
object Sandbox {
    /**
     * lazy computes the value on first access only, so later changes to Globals.domains are not
     * seen; a JSON null value gives "".
     */
    val HOST: String by lazy {
        val domains = Globals.domains
        if (domains.contains("sandbox_api_domain")) {
            domains.jsonObject["sandbox_api_domain"]?.jsonPrimitive?.contentOrNull ?: ""
        } else ""
    }

    val WEB_HOST: String by lazy {
        val domains = Globals.domains
        if (domains.contains("sandbox_panel_domain")) {
            domains.jsonObject["sandbox_panel_domain"]?.jsonPrimitive?.contentOrNull ?: ""
        } else ""
    }
}
