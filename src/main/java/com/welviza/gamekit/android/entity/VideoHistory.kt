/*
 * Holds one video's listing data; its thumbnail bitmap and duration are mutable and may be null.
 */
package com.welviza.gamekit.android.entity

import android.graphics.Bitmap

data class VideoHistory(
    val  name: String,
    var bitmap: Bitmap?,
    var duration:String?,
    val  size: String,
    val  time: String,
    val path: String,
    val bitmapPath:String?
)
