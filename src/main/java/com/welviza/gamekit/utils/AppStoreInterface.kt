package com.welviza.gamekit.utils

/**
 * The app store page of this game.
 */
interface AppStoreInterface {
    fun showAppDetail()

    fun showAppReview(inApp: Boolean)
}
