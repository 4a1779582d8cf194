/*
 * Declares how the core opens KTPlay's window and hears its show, dismiss and status events.
 */
package com.welviza.gamekit.utils

/**
 * The KTPlay community window.
 */
interface KTPlayInterface {
    fun show()

    fun onShow(callback: () -> Unit)

    fun onDismiss(callback: () -> Unit)

    fun onStatusChanged(callback: (Boolean) -> Unit)
}
