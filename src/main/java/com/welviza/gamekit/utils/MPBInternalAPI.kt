package com.welviza.gamekit.utils

/**
 * Marks the kit's internal API: callers outside the kit must opt in.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING, message = "Internal API of GameKit")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class MPBInternalAPI
