package com.welviza.gamekit.entities

import com.welviza.gamekit.globals.Language

/** What the game sets up locally: sandbox or production, the language, sandbox log collection. */
class LocalGameConfig(
    val isSandbox: Boolean,
    val lang: Language,
    val enableSandboxLogCollect: Boolean? = null,
)
