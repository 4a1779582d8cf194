/*
 * Parses the survey list answer: player_id, plus one Survey per element of a "surveys" array. A
 * missing or non-array "surveys" gives an empty list.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** The surveys open to the player (GET /notice/surveys). */
class SurveyList(json: JsonElement) {
    val playerId: String
    val surveys: List<Survey>

    init {
        val r = json.resultOrSelf()
        playerId = r.str("player_id")
        surveys = (r.child("surveys") as? JsonArray)?.map { Survey(it) } ?: emptyList()
    }

    class Survey(json: JsonElement) {
        val id: String = json.str("id")
        val title: String = json.str("title")
        val url: String = json.str("url")
    }
}
