/*
 * Validates form input for the fragments hosted by the login and bind activities. Each check tests
 * for emptiness first and then for format, so a blank field and a malformed one get different
 * toasts. Values are trimmed before testing, but the caller's string is left as it was.
 */
package com.welviza.gamekit.android.activity

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.entities.PasswordLevel
import com.welviza.gamekit.utils.DataValidUtil

/**
 * Base of the login and bind hosts: the input checks their fragments run before a request; a
 * failed check shows why and returns false.
 */
open class GameKitFragmentBaseActivity : GameKitBaseActivity() {

    fun checkEmail(email: String): Boolean {
        if (email.trim().isEmpty()) {
            ToastUtil.showL(R.string.gamekit_register_input_email)
            return false
        }
        if (!DataValidUtil.checkEmailValid(email.trim())) {
            ToastUtil.showL(R.string.gamekit_email_isinvalid)
            return false
        }
        return true
    }

    /**
     * The one-argument form uses the LOW level, so its failure toast is the ordinary length
     * message.
     */
    fun checkPassword(password: String): Boolean = checkPassword(password, PasswordLevel.LOW)

    fun checkPassword(password: String, level: PasswordLevel): Boolean {
        if (password.trim().isEmpty()) {
            ToastUtil.showL(R.string.gamekit_hint_password)
            return false
        }
        if (!DataValidUtil.checkPasswordValid(password.trim(), level)) {
            // Only HIGH picks the longer detail message; any other level gets the default one.
            ToastUtil.showL(if (level == PasswordLevel.HIGH) R.string.gamekit_password_error_detail_length_high else R.string.gamekit_password_error_detail_length)
            return false
        }
        return true
    }

    fun checkCode(code: String): Boolean {
        if (code.trim().isEmpty()) {
            ToastUtil.showL(R.string.gamekit_code_empty)
            return false
        }
        return true
    }

    /** [countryCode] is "+<digits>"; the number must be valid for that country. */
    fun checkPhone(phoneNumber: String, countryCode: String): Boolean {
        if (phoneNumber.trim().isEmpty()) {
            ToastUtil.showL(R.string.gamekit_phone_empty)
            return false
        }
        val valid = try {
            val util = PhoneNumberUtil.getInstance()
            // Parsing with a null default region relies on the country code's leading plus:
            // countryCode "+44" with phoneNumber " 7400 123456 " is parsed as "+447400 123456".
            util.isValidNumber(util.parse(countryCode + phoneNumber.trim(), null))
        } catch (e: NumberParseException) {
            // Input that cannot be parsed counts as invalid and gets the same toast as a
            // well-formed but invalid number.
            false
        }
        if (!valid) ToastUtil.showL(R.string.gamekit_toast_invalide_phone)
        return valid
    }
}
