/*
 * Formats a caller with its file and line as caller (file:line).
 */
package com.welviza.gamekit.logging

class TraceElement {

    var caller: String = ""
    var fileName: String = ""
    var lineNumber: String = "0"

    override fun toString(): String {
        return "$caller ($fileName:$lineNumber)"
    }
}
