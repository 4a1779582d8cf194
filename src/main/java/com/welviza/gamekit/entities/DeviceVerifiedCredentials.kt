/*
 * Serializable credentials that add no fields or overrides to PlatformCredentials.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable

@Serializable
class DeviceVerifiedCredentials() : PlatformCredentials() {

}
