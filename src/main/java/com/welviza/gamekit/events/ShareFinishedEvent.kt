/*
 * Background event reporting which SocialPlatform a share targeted and whether it succeeded.
 */
package com.welviza.gamekit.events

import com.welviza.gamekit.entities.SocialPlatform

class ShareFinishedEvent(val platform: SocialPlatform, val isSuccess: Boolean) : BackgroundEvent("share-finished")
