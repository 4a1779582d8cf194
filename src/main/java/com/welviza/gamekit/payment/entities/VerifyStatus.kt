/*
 * Classifies a verification result code string into one of three outcomes by checking whether it
 * appears in either of two fixed code lists.
 */
package com.welviza.gamekit.payment.entities

enum class VerifyStatus {
    SUCCESS,
    FAILED,
    COULD_RETRY;

    companion object {
        val successCodes = listOf("1000000", "1000002", "1000005")
        val couldRetryCodes = listOf("1000003", "1000004", "1000100")

        // Maps a server result code to a status; unknown codes count as FAILED
        fun getEnumByValue(needle: String): VerifyStatus {
            var result: VerifyStatus
            if (successCodes.contains(needle)) {
                result = SUCCESS
            } else if (couldRetryCodes.contains(needle)) {
                result = COULD_RETRY
            } else {
                result = FAILED
            }

            return result
        }
    }


}
