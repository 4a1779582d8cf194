/*
 * Lists feature identifiers, each enum entry carrying its lower-case string value.
 */
package com.welviza.gamekit.tracking

enum class GameKitFeatureName(val value: String) {
    GOOGLE_PAYMENT ("google_payment"),
    ONE_STORE_PAYMENT("one_store_payment"),
    SAMSUNG_PAYMENT ("samsung_payment"),
    SILENCE_LOGIN ("silence_login"),
    LOGIN ("login")
}
