package com.welviza.gamekit.mp

/** Seconds since the epoch, read anew on every access. */
val timestamp: Int
    get() = getTimestamp()

/** The platform this build runs on. */
val platform: RunningPlatform
    get() = getPlatform()
