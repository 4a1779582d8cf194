package com.welviza.gamekit.utils

import com.welviza.gamekit.entities.PasswordLevel

/**
 * Checks of what a player types in before it is sent.
 */
object DataValidUtil {
    private val emailRegex = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    private val idCardWeights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val idCardCheckCodes = "10X98765432"

    /**
     * LOW: 6 to 20 characters. HIGH: 8 to 20 characters with at least one letter and one digit.
     */
    fun checkPasswordValid(password: String, level: PasswordLevel = PasswordLevel.LOW): Boolean {
        return if (level == PasswordLevel.HIGH) {
            password.length in 8..20 && password.any { it.isLetter() } && password.any { it.isDigit() }
        } else {
            password.length in 6..20
        }
    }

    fun checkEmailValid(email: String): Boolean = emailRegex.matches(email)

    fun checkNumber(text: String): Boolean = text.isNotEmpty() && text.all { it in '0'..'9' }

    /**
     * An 18-character resident ID number: 17 digits and a check character (digit or X).
     */
    fun checkIdCardValid(idCard: String): Boolean {
        val id = idCard.trim().uppercase()
        if (id.length != 18 || !checkNumber(id.substring(0, 17))) return false
        val sum = (0 until 17).sumOf { (id[it] - '0') * idCardWeights[it] }
        return id[17] == idCardCheckCodes[sum % 11]
    }

    /**
     * A name as written on the ID card: 2 to 20 Chinese characters, with "·" between name parts.
     */
    fun checkNameOfIdCardValid(name: String): Boolean =
        Regex("^[\\u4e00-\\u9fa5]+([·•][\\u4e00-\\u9fa5]+)*$").matches(name.trim()) && name.trim().length in 2..20

    /**
     * True when the text is empty or one character repeated, such as "000000".
     */
    fun isContainsRepeatCharacter(text: String): Boolean = text.isEmpty() || text.all { it == text[0] }
}
