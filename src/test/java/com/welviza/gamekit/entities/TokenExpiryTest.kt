/*
 * Checks token expiry against getTimestamp's current time, for a bare PlayerToken and for a Player
 * parsed from a login answer.
 */
package com.welviza.gamekit.entities

import com.welviza.gamekit.mp.getTimestamp
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TokenExpiryTest {
    private val now = getTimestamp()

    @Test
    fun tokenCountsAsExpiredWithinTwoMinutesOfItsEnd() {
        assertFalse(PlayerToken("t", now + 3600).isExpired())
        // 60 s before its end a token already counts as expired; an hour away it does not, and an
        // empty token is expired whatever its time.
        assertTrue(PlayerToken("t", now + 60).isExpired())
        assertTrue(PlayerToken("", now + 3600).isExpired())
    }

    @Test
    fun playerReadsItsTokensFromTheLoginAnswer() {
        fun player(playerExp: Int, refreshExp: Int) = Player(Json.parseToJsonElement(
            """{"result":{"player_id":"p1","platform":"device",
               "player_token":{"token":"pt","exp":$playerExp},"refresh_token":{"token":"rt","exp":$refreshExp}}}"""
        ))
        val fresh = player(now + 3600, now + 86400)
        assertEquals("pt", fresh.playerToken)
        assertEquals("rt", fresh.refreshToken)
        assertFalse(fresh.isExpired)
        assertFalse(fresh.isInvalid())

        // Only the player token is near its end, so the player is expired but not invalid while
        // the refresh token lasts a day.
        val stale = player(now + 30, now + 86400)
        assertTrue(stale.isExpired)
        assertFalse(stale.isInvalid())

        // With both tokens past their end the player is invalid.
        assertTrue(player(now - 10, now - 10).isInvalid())
    }
}
