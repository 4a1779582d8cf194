/*
 * Builds a compound view that sends a one-time verification code to a phone number or an email
 * address, then counts down before another request is allowed. The host screen supplies the input
 * field through setPhoneNumberView or setEmailView. A click on the send text runs sendCode, which
 * validates that input, picks a code type from the behavior and platform read from XML attributes,
 * and calls GameKitCore. The send text's tag holds a SendButtonStatus that updateCodeButton sets
 * and sendCode checks, so clicks are ignored until the status is READY again.
 */
package com.welviza.gamekit.android.view

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.welviza.gamekit.GameKitCore
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ThemeUtil
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.databinding.GamekitVerificationCodeViewBinding
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.utils.DataValidUtil
import com.welviza.gamekit.utils.PromiseInterface
import com.google.android.material.textfield.TextInputEditText
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VerificationCodeView : RelativeLayout {

    enum class BehaviorType {
        LOGIN, BIND, REGISTER
    }

    enum class PlatformType {
        EMAIL_CODE, PHONE_CODE
    }

    private var behaviorType: BehaviorType = BehaviorType.LOGIN
    private var platformType: PlatformType = PlatformType.PHONE_CODE

    private var phoneNumberView: PhoneNumberView? = null
    private var gamekitInputEmail: TextInputEditText? = null

    constructor(context: Context) : this(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        // The binding is inflated without a parent and added here as this layout's child; it must
        // be assigned before updateCodeButton below reads it.
        this.verificationCodeViewBinding =
            GamekitVerificationCodeViewBinding.inflate(LayoutInflater.from(context))
        val root = this.verificationCodeViewBinding.root
        ThemeUtil.refreshAllView(root)
        this.addView(root)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeView)
        // Attribute values index straight into the enum arrays, and a value past the last constant
        // throws.
        this.behaviorType = BehaviorType.values()[typedArray.getInt(R.styleable.VerificationCodeView_behaviorType1, 0)]
        // With no attribute set, index 0 gives EMAIL_CODE, which replaces the PHONE_CODE field
        // default.
        platformType = PlatformType.values()[
            typedArray.getInt(
                R.styleable.VerificationCodeView_platformType1,
                0
            )]

        // Setting READY first stores the status in the tag, and sendCode does nothing unless it
        // finds READY there.
        this.updateCodeButton(SendButtonStatus.READY)

        verificationCodeViewBinding.gamekitCodeSendText.setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_get_verification_code")
            sendCode()
            // The cast requires the view to have been created with an Activity context.
            ActivityUtil.hideSoftKeyboard(context as Activity)
        }
    }

    private lateinit var verificationCodeViewBinding: GamekitVerificationCodeViewBinding

    /**
     * Returns the code text exactly as typed, without trimming.
     */
    fun getVerificationCode(): String {
        return this.verificationCodeViewBinding.gamekitInputCode.text.toString()
    }

    fun setPhoneNumberView(view: PhoneNumberView) {
        this.phoneNumberView = view
    }

    fun setEmailView(view: TextInputEditText) {
        this.gamekitInputEmail = view
    }

    private fun sendCode() {
        // While sending or counting down, the status is not READY, so repeated clicks are ignored.
        if (this.verificationCodeViewBinding.gamekitCodeSendText.tag != SendButtonStatus.READY) {
            return
        }
        var sendCodeEntry: PromiseInterface<Boolean>? = null
        if (this.platformType == PlatformType.PHONE_CODE) {
            val phoneNumberView = this.phoneNumberView
            if (phoneNumberView != null) {
                // The country code is prefixed to the national number, e.g. "+1" and "5550100"
                // become "+15550100".
                val phoneNumber =
                    phoneNumberView.countryCode + phoneNumberView.phoneNumber
                if (TextUtils.isEmpty(phoneNumberView.phoneNumber.trim())) {
                    ToastUtil.showL(R.string.gamekit_phone_empty)
                    return
                }
                // The empty check runs first, so isPhone only receives a non-blank national
                // number.
                if (!isPhone(phoneNumberView.countryCode, phoneNumberView.phoneNumber)) {
                    ToastUtil.showL(R.string.gamekit_toast_invalide_phone)
                    return
                }
                // LOGIN and REGISTER share the login code type, while BIND uses the connect type;
                // the unused email argument is passed as empty.
                if (this.behaviorType == BehaviorType.LOGIN || this.behaviorType == BehaviorType.REGISTER) {
                    sendCodeEntry = GameKitBridge.gameKitCore?.sendVerificationCode(
                        "",
                        phoneNumber,
                        GameKitCore.VerificationCodeType.PHONE_LOGIN
                    )
                } else if (this.behaviorType == BehaviorType.BIND) {
                    sendCodeEntry = GameKitBridge.gameKitCore?.sendVerificationCode(
                        "",
                        phoneNumber,
                        GameKitCore.VerificationCodeType.PHONE_CONNECT
                    )
                }
            }
        }

        // If the matching input view was never set, no branch assigns sendCodeEntry and it stays
        // null.
        if (this.platformType == PlatformType.EMAIL_CODE) {
            val mailView = this.gamekitInputEmail
            if (mailView != null) {
                val userEmail = mailView.text?.trim()?.toString() ?: ""
                if (TextUtils.isEmpty(userEmail)) {
                    ToastUtil.showL(R.string.gamekit_register_input_email)
                    return
                }

                if (!DataValidUtil.checkEmailValid(userEmail)) {
                    ToastUtil.showL(R.string.gamekit_email_isinvalid)
                    return
                }

                if (this.behaviorType == BehaviorType.LOGIN || this.behaviorType == BehaviorType.REGISTER) {
                    sendCodeEntry = GameKitBridge.gameKitCore?.sendVerificationCode(
                        userEmail,
                        "",
                        GameKitCore.VerificationCodeType.EMAIL_LOGIN
                    )
                } else if (this.behaviorType == BehaviorType.BIND) {
                    sendCodeEntry = GameKitBridge.gameKitCore?.sendVerificationCode(
                        userEmail,
                        "",
                        GameKitCore.VerificationCodeType.EMAIL_CONNECT
                    )
                }
            }
        }
        // The status moves to SENDING before the request finishes, which blocks repeat clicks. The
        // switch to WAIT comes only from the promise callback, launched on the main dispatcher
        // because it changes a view.
        this.updateCodeButton(SendButtonStatus.SENDING)
        sendCodeEntry?.eventually {
            CoroutineScope(Dispatchers.Main).launch {
                updateCodeButton(SendButtonStatus.WAIT)
            }
        }
    }

    enum class SendButtonStatus {
        READY, SENDING, WAIT
    }

    private fun updateCodeButton(status: SendButtonStatus) {
        val codeSendText = this.verificationCodeViewBinding.gamekitCodeSendText
        // The tag carries the status that sendCode compares against, so it is written before the
        // text changes.
        codeSendText.tag = status
        when (status) {
            SendButtonStatus.READY -> codeSendText.text =
                this.resources.getString(R.string.gamekit_send_code)
            SendButtonStatus.WAIT -> {
                // Countdown before a new code can be requested
                CoroutineScope(Dispatchers.Main).launch {
                    // count is decremented before it is shown, so the text runs from 59s down to
                    // 1s, one second apart. When it reaches 0, the button returns to READY without
                    // a further delay.
                    var count = 60
                    while (count >= 0) {
                        count -= 1
                        if (count <= 0) {
                            codeSendText.text = Editable.Factory.getInstance().newEditable("111")
                            this@VerificationCodeView.updateCodeButton(SendButtonStatus.READY)
                            continue
                        }
                        codeSendText.text = "${count}s"
                        delay(1000)
                    }
                }
            }
            SendButtonStatus.SENDING -> {

            }
        }
    }

    /**
     * Builds a libphonenumber PhoneNumber from the numeric country code and national number, then
     * asks PhoneNumberUtil whether it is a valid number.
     */
    private fun isPhone(countryCode: String, nationalNumber: String): Boolean {
        val code = countryCode.replace("+", "")
        // A country code that is not all digits once "+" is removed makes parseInt throw
        // NumberFormatException.
        val countryCodeInt = Integer.parseInt(code)

        mdebug("isPhone $countryCodeInt $countryCode $nationalNumber")

        // Input that fails DataValidUtil.checkNumber is rejected before toLong below, which throws
        // on non-numeric text.
        if (!DataValidUtil.checkNumber(nationalNumber)) {
            return false
        }
        val number = Phonenumber.PhoneNumber()
            .setCountryCode(countryCodeInt)
            .setNationalNumber(nationalNumber.toLong())

        return PhoneNumberUtil.getInstance().isValidNumber(number)
    }
}
