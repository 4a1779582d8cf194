/*
 * Parses the "result" member of a JSON object into a map from currency code to rate. Without that
 * member, or with the empty constructor, the map stays empty.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ExchangeRate() {

    constructor(element: JsonElement) : this() {
        if(element.jsonObject.contains("result")) {
            element.jsonObject["result"]?.jsonObject?.let {
                for ((currencyCode, rate) in it) {
                    // Rates are stored as their primitive text and never parsed into numbers.
                    this.rate.put(currencyCode,rate.jsonPrimitive.content)
                }
            }
        }
    }

    var rate = mutableMapOf<String,String>()

}
