/*
 * A plain Throwable subclass whose only state is an optional message.
 */
package com.welviza.gamekit.prompt

class PromptReason constructor(
    message: String = ""
) : Throwable(message)
