/*
 * Background event carrying a received token; its name "token-refresh" is the same one
 * TokenRefreshEvent uses.
 */
package com.welviza.gamekit.events

class FCMTokenReceivedEvent(val token: String) : BackgroundEvent("token-refresh")
