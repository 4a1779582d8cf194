package com.welviza.gamekit.entities

import kotlinx.serialization.json.JsonElement

/** A country's phone area code (GET /phone-area-codes/{lang}). */
class PhoneAreaItem(
    val countryName: String,
    val countryCode: String,
    val code: String,
) {
    constructor(json: JsonElement) : this(json.str("country_name"), json.str("country_code"), json.str("code"))

    /** Lower-case text a filter is matched against: name, country code and area code. */
    val identifierKey: String get() = "$countryName $countryCode +$code".lowercase()
}
