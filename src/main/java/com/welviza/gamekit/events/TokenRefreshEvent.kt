/*
 * Background event carrying a refreshed token under the name "token-refresh".
 */
package com.welviza.gamekit.events

class TokenRefreshEvent(val token: String) : BackgroundEvent("token-refresh")
