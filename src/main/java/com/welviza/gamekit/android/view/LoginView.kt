/*
 * LoginView is a form view for signing in, connecting an account, or registering, using an email
 * or a phone number with either a password or a verification code. Two enums pick the mode:
 * BehaviorType chooses the action and PlatformType chooses the fields. Input flows from submit's
 * validation into a credential object, then into a handler that calls GameKitBridge.gameKitCore,
 * and the promise results become toasts and SubmitListener callbacks. The code-send button keeps
 * its state in its view tag, and sendCode works only after the constructor has set that tag to
 * READY. The area-code list is loaded asynchronously into a list that the picker dialog's adapter
 * also uses, and defaultCountryCode and localeAreaItem remember which country was chosen from the
 * locale.
 */
package com.welviza.gamekit.android.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welviza.gamekit.GameKitCore
import com.welviza.gamekit.R
import com.welviza.gamekit.android.adapter.OnItemClickListener
import com.welviza.gamekit.android.adapter.PhoneAreaCodeAdapter
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.databinding.GamekitLoginViewBinding
import com.welviza.gamekit.entities.EmailCodeCredentials
import com.welviza.gamekit.entities.EmailPasswordCredentials
import com.welviza.gamekit.entities.PhoneAreaItem
import com.welviza.gamekit.entities.PhoneCodeCredentials
import com.welviza.gamekit.entities.PhonePasswordCredentials
import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.PlatformCredentials
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.reasons.CredentialMismatchReason
import com.welviza.gamekit.reasons.PlayerAlreadyExistReason
import com.welviza.gamekit.reasons.UserNotExistReason
import com.welviza.gamekit.reasons.VerificationCodeInvalidReason
import com.welviza.gamekit.utils.DataValidUtil
import com.welviza.gamekit.utils.PromiseInterface
import com.google.android.material.textfield.TextInputEditText
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginView: LinearLayout {

    companion object{
        /**
         * Prefix for the debug messages written by the promise callbacks below.
         */
        val TAG = LoginView::class.java.name
    }

    /**
     * The order matters because the behaviorType XML attribute is read as an index into values():
     * 0 is LOGIN, 1 is BIND and 2 is REGISTER, and an index past the end throws.
     */
    enum class BehaviorType{
        LOGIN,BIND,REGISTER
    }

    /**
     * Switches the mode after construction. It stores both types and then re-runs initUI, which
     * redraws through updateUI and reassigns the three click listeners; text already typed stays
     * in the fields.
     */
    fun setUIType(bt: BehaviorType, pt: PlatformType){
        setBehaviorType(bt)
        setPlatformType(pt)
        initUI()
    }

    /**
     * Read by ordinal from the platformType XML attribute, like BehaviorType: 0 is EMAIL_PASSWORD,
     * 1 EMAIL_CODE, 2 PHONE_PASSWORD and 3 PHONE_CODE.
     */
    enum class PlatformType {
        EMAIL_PASSWORD,EMAIL_CODE,PHONE_PASSWORD,PHONE_CODE
    }


    constructor(context: Context): this(context, null)

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    /**
     * Kotlin runs the property initializers declared below (area list, adapter, dialog,
     * defaultCountryCode, localeAreaItem) before this body, so getPhoneAreaCode can already use
     * them here, but loginViewBinding is only assigned on the next line.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int):super(context,attrs,defStyleAttr){
        // The layout is inflated without a parent and then added as this LinearLayout's child.
        loginViewBinding = GamekitLoginViewBinding.inflate(LayoutInflater.from(context))
        addView(loginViewBinding.root)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoginView)
        // If the attribute is missing, the default 0 gives LOGIN here and EMAIL_PASSWORD on the
        // next line.
        setBehaviorType(BehaviorType.values()[typedArray.getInt(R.styleable.LoginView_behaviorType, 0)])
        setPlatformType(PlatformType.values()[typedArray.getInt(R.styleable.LoginView_platformType, 0)])
        typedArray.recycle()

        initUI()
        // Starts the asynchronous area-code fetch. While defaultCountryCode is still "+0", it also
        // picks a default country from the device locale.
        getPhoneAreaCode()
        // Puts READY into the send button's tag. sendCode returns at once for any other tag value,
        // so without this call no code could ever be requested.
        updateCodeButton(SendButtonStatus.READY)
    }


    /**
     * Assigned at the start of the constructor body; any earlier access would throw because the
     * property is lateinit.
     */
    private lateinit var loginViewBinding: GamekitLoginViewBinding
    private var behaviorType: BehaviorType = BehaviorType.LOGIN
    private var platformType = PlatformType.EMAIL_PASSWORD
    /**
     * The four listeners are optional; the handlers call them through ?., so an unset listener
     * just skips its callback.
     */
    private var bindListener: SubmitListener<Player>? = null
    private var registerListener: SubmitListener<Player>? = null
    private var loginListener: SubmitListener<Player>? = null
    private var setPasswordListener: SubmitListener<Unit>? = null

    private var verificationCode = ""


    @Throws(NumberParseException::class)
    fun setPhone(name: String){
        val numberNew = if (!name.contains("+")) "+$name" else  name
        val phoneUtil = PhoneNumberUtil.getInstance()
        // Parsing with a null region only works when the text starts with "+", which the line
        // above ensures. Unparseable input throws NumberParseException to the caller.
        val phoneNumber = phoneUtil.parse(numberNew, null)

        defaultCountryCode = "+${phoneNumber.countryCode}"
        // The shown code follows the number's country, as send and login read it from there.
        setAreaCode(phoneUtil.getRegionCodeForNumber(phoneNumber) ?: "", defaultCountryCode)
        // Because defaultCountryCode is no longer "+0", the refresh skips the locale match and
        // keeps the number's own country.
        getPhoneAreaCode()
        // nationalNumber is a Long, so the field gets digits only, with no separators and no
        // leading zeros.
        loginViewBinding.gamekitInputPhone.setText(phoneNumber.nationalNumber.toString())
    }

    fun setEmail(name: String){
        loginViewBinding.gamekitInputEmail.setText(name)
    }

    fun setVerificationCode(verificationCode: String){
        this.verificationCode = verificationCode
    }

    fun getEmail(): String{
        // Returns the trimmed email, or "" when the field is empty.
        return if(loginViewBinding.gamekitInputEmail.text.isNullOrEmpty()) ""
        else loginViewBinding.gamekitInputEmail.text?.trim().toString()
    }

    fun getPhone(): Pair<String,String>{
        // Returns the country-code label (for example "+44") and the trimmed phone text. Both are
        // "" when the phone field is empty, even if a country code is shown.
        return if(loginViewBinding.gamekitInputPhone.text.isNullOrEmpty()) Pair("","")
        else Pair(loginViewBinding.gamekitCountryCode.text?.trim().toString(),loginViewBinding.gamekitInputPhone.text?.trim().toString())
    }

    fun getVerificationCode(): String{
        return if(loginViewBinding.gamekitInputCode.text.isNullOrEmpty()) ""
        else loginViewBinding.gamekitInputCode.text?.trim().toString()
    }






    /**
     * The listeners are reassigned on every call, so calling setUIType again does not stack
     * handlers.
     */
    private fun initUI(){
        updateUI()

        loginViewBinding.gamekitSubmit.setOnClickListener {
            submit()
            // The cast requires the view to be created with an Activity context; with any other
            // context, the first click throws ClassCastException.
            ActivityUtil.hideSoftKeyboard(context as Activity)
        }

        loginViewBinding.gamekitCodeSendText.setOnClickListener {
            sendCode()
            ActivityUtil.hideSoftKeyboard(context as Activity)
        }

        loginViewBinding.gamekitCountryCodeParent.setOnClickListener {
            // Tapping the country-code area opens the searchable picker dialog built in
            // showDialog.
            showDialog()
            ActivityUtil.hideSoftKeyboard(context as Activity)
        }
    }

    private fun setBehaviorType(t: BehaviorType){
        behaviorType = t
    }

    private fun setPlatformType(t: PlatformType){
        platformType = t
    }

    /**
     * Only changes labels, hints and field visibility; text already typed into the fields is kept.
     * BIND differs from LOGIN only in the submit label. LOGIN and BIND undo what REGISTER shows and
     * disables, so the type can be switched back.
     */
    private fun updateUI(){
        loginViewBinding.apply {
            println("setUIType $behaviorType $platformType")
            when(behaviorType){
                BehaviorType.BIND,BehaviorType.LOGIN->{
                    if(behaviorType == BehaviorType.BIND){
                        // BIND and LOGIN share the field layout below; only the submit text
                        // differs.
                        gamekitSubmit.text = resources.getString(R.string.gamekit_connect)
                    }else{
                        gamekitSubmit.text = resources.getString(R.string.gamekit_login)
                    }
                    gamekitSubmit.isEnabled = true
                    gamekitRegisterCheckboxParent.visibility = View.GONE
                    gamekitInputPasswordVerifyParent.visibility = View.GONE
                    when(platformType){
                        PlatformType.EMAIL_PASSWORD->{
                            gamekitInputEmailParent.visibility = View.VISIBLE
                            gamekitInputPasswordParent.visibility = View.VISIBLE
                            gamekitInputPhoneParent.visibility = View.GONE
                            gamekitInputCodeParent.visibility = View.GONE
                        }
                        PlatformType.EMAIL_CODE->{
                            gamekitInputEmailParent.visibility = View.VISIBLE
                            gamekitInputPasswordParent.visibility = View.GONE
                            gamekitInputPhoneParent.visibility = View.GONE
                            gamekitInputCodeParent.visibility = View.VISIBLE
                        }
                        PlatformType.PHONE_PASSWORD->{
                            gamekitInputEmailParent.visibility = View.GONE
                            gamekitInputPasswordParent.visibility = View.VISIBLE
                            gamekitInputPhoneParent.visibility = View.VISIBLE
                            gamekitInputCodeParent.visibility = View.GONE
                        }
                        PlatformType.PHONE_CODE->{
                            gamekitInputEmailParent.visibility = View.GONE
                            gamekitInputPasswordParent.visibility = View.GONE
                            gamekitInputPhoneParent.visibility = View.VISIBLE
                            gamekitInputCodeParent.visibility = View.VISIBLE
                        }
                    }
                }
                BehaviorType.REGISTER->{
                    gamekitSubmit.text = resources.getString(R.string.gamekit_regist)
                    gamekitRegisterCheckboxParent.visibility = View.VISIBLE
                    loginViewBinding.gamekitRegisterPrivacy.setContent(resources.getString(R.string.gamekit_agree_policy))
                    // Registration starts with submit disabled. The checkbox listener enables it
                    // when the box becomes checked and disables it again when unchecked.
                    gamekitSubmit.isEnabled = false
                    gamekitRegisterCheckbox.setOnCheckedChangeListener { _, isChecked ->
                        gamekitSubmit.isEnabled = isChecked
                    }

                    when(platformType){
                        PlatformType.EMAIL_PASSWORD->{
                            // Hints are changed only in REGISTER mode.
                            gamekitInputEmailParent.hint = resources.getString(R.string.gamekit_register_input_email)
                            gamekitInputPasswordParent.hint = resources.getString(R.string.gamekit_hint_password)
                            gamekitInputEmailParent.visibility = View.VISIBLE
                            gamekitInputPasswordParent.visibility = View.VISIBLE
                            gamekitInputPhoneParent.visibility = View.GONE
                            gamekitInputCodeParent.visibility = View.GONE
                            gamekitInputPasswordVerifyParent.visibility = View.VISIBLE
                        }
                        PlatformType.EMAIL_CODE->{

                        }
                        PlatformType.PHONE_PASSWORD->{

                        }
                        PlatformType.PHONE_CODE->{
                            gamekitInputEmailParent.visibility = View.GONE
                            gamekitInputPasswordParent.visibility = View.GONE
                            gamekitInputPhoneParent.visibility = View.VISIBLE
                            gamekitInputCodeParent.visibility = View.VISIBLE
                            gamekitInputPasswordVerifyParent.visibility = View.GONE
                        }
                    }
                }
            }
        }


    }

    /**
     * Its value is stored in gamekitCodeSendText.tag, which sendCode reads to decide whether a new
     * request may start.
     */
    enum class SendButtonStatus{
        READY,SENDING,WAIT
    }

    internal fun updateCodeButton(status: SendButtonStatus){
        loginViewBinding.apply {
            // The tag is written first, so the state changes even in SENDING, which leaves the
            // label as it is.
            gamekitCodeSendText.tag = status
            when(status){
                SendButtonStatus.READY ->{
                    gamekitCodeSendText.text = resources.getString(R.string.gamekit_hint_code)
                }
                // Only the tag changes, which blocks a second request while one is in flight.
                SendButtonStatus.SENDING ->{

                }
                SendButtonStatus.WAIT -> {
                    // 60 second countdown before a new code can be requested
                    CoroutineScope(Dispatchers.Main).launch {
                        // time goes from 60 down to 59 before the first label, so the labels run
                        // "59s" through "1s", one second apart. After "1s" and its delay, time
                        // reaches 0 and the button goes back through READY.
                        var time = 60
                        while (time >= 0){
                            time -= 1
                            if(time <= 0){
                                gamekitCodeSendText.text = Editable.Factory.getInstance().newEditable("111")
                                // READY restores the hint text and the READY tag, which reopens
                                // sendCode.
                                updateCodeButton(SendButtonStatus.READY)
                            }else{
                                gamekitCodeSendText.text = "${time}s"
                                delay(1000)
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Validates the field for the current platform type and asks gameKitCore to send a code. It
     * then moves the button from SENDING to WAIT once the request settles.
     */
    private fun sendCode(){
        loginViewBinding.apply {
            var promiseInterface: PromiseInterface<Boolean>? = null
            // Blocks repeat requests while a send is pending or the countdown is running.
            if(gamekitCodeSendText.tag != SendButtonStatus.READY){
                return
            }
            if(platformType == PlatformType.PHONE_CODE){
                // The destination is the country-code label followed by the number, for example
                // "+44" + "7700900123" gives "+447700900123".
                val phone = "${gamekitCountryCode.text?.trim()}${gamekitInputPhone.text?.trim()}"

                if (TextUtils.isEmpty(gamekitInputPhone.text?.trim().toString())) {
                    ToastUtil.showL(R.string.gamekit_phone_empty)
                    return
                }
                if(!isPhone(gamekitCountryCode.text.toString(),gamekitInputPhone.text.toString())){
                    ToastUtil.showL(R.string.gamekit_toast_invalide_phone)
                    return
                }
                // LOGIN and REGISTER request a PHONE_LOGIN code; BIND requests PHONE_CONNECT.
                promiseInterface = if(behaviorType == BehaviorType.LOGIN || behaviorType == BehaviorType.REGISTER)
                    GameKitBridge.gameKitCore?.sendVerificationCode("", phone,GameKitCore.VerificationCodeType.PHONE_LOGIN)
                else if(behaviorType == BehaviorType.BIND)
                    GameKitBridge.gameKitCore?.sendVerificationCode("", phone,GameKitCore.VerificationCodeType.PHONE_CONNECT)
                else null
            }
            if(platformType == PlatformType.EMAIL_CODE){
                val email = gamekitInputEmail.text?.trim()?.toString() ?: ""
                if(!isEmail(email)) {
                    ToastUtil.showL(R.string.gamekit_email_isinvalid)
                    return
                }
                promiseInterface = if(behaviorType == BehaviorType.LOGIN || behaviorType == BehaviorType.REGISTER)
                    GameKitBridge.gameKitCore?.sendVerificationCode(email, "",GameKitCore.VerificationCodeType.PHONE_LOGIN)
                else if(behaviorType == BehaviorType.BIND)
                    GameKitBridge.gameKitCore?.sendVerificationCode(email,"",GameKitCore.VerificationCodeType.EMAIL_CONNECT)
                else null
            }

            // SENDING is set only after validation passes, so rejected input leaves the button
            // READY.
            updateCodeButton(SendButtonStatus.SENDING)
            // WAIT is applied on the main thread whether the request succeeded or failed, because
            // the countdown updates the label.
            promiseInterface?.eventually {
                CoroutineScope(Dispatchers.Main).launch {
                    updateCodeButton(SendButtonStatus.WAIT)
                }
            }
        }
    }

    /**
     * Email format rules are those of DataValidUtil.checkEmailValid.
     */
    private fun isEmail(email: String): Boolean{
        return DataValidUtil.checkEmailValid(email)
    }

    private fun isPhone(countryCode: String, nationalNumber: String): Boolean{
        // Strips the plus sign and parses the rest: "+44" gives 44, and the default "+0" gives 0.
        // A label with no digits or other characters left throws NumberFormatException.
        val code = countryCode.replace("+","").toInt()

        mdebug("isPhone " + code + " " + countryCode + " " + nationalNumber)
        if(!DataValidUtil.checkNumber(nationalNumber)){
            return false
        }

        // toLong drops leading zeros, so "07700900123" becomes 7700900123. It throws if the text
        // is not all digits or does not fit in a Long. isValidNumber then checks the number
        // against the country code's numbering rules.
        val phoneNumber = Phonenumber.PhoneNumber().setCountryCode(code).setNationalNumber(nationalNumber.toLong())
        return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)
    }

    /**
     * Runs the checks in a fixed order: email or phone, password length, code presence, then the
     * extra registration checks. The first failure shows a toast and returns without sending
     * anything; if every check passes, the matching handler receives a credential object.
     */
    private fun submit(){
        loginViewBinding.apply {
            if(platformType == PlatformType.EMAIL_PASSWORD || platformType ==PlatformType.EMAIL_CODE){
                if (TextUtils.isEmpty(gamekitInputEmail.text?.trim().toString())) {
                    ToastUtil.showL(R.string.gamekit_hint_account)
                    return
                }
                if(!isEmail(gamekitInputEmail.text?.trim().toString())){
                    ToastUtil.showL(R.string.gamekit_toast_invalide_email)
                    return
                }
            }

            if(platformType == PlatformType.PHONE_PASSWORD || platformType ==PlatformType.PHONE_CODE){
                if (TextUtils.isEmpty(gamekitInputPhone.text?.trim().toString())) {
                    ToastUtil.showL(R.string.gamekit_phone_empty)
                    return
                }
                if(!isPhone(gamekitCountryCode.text?.trim().toString(),gamekitInputPhone.text?.trim().toString())){
                    ToastUtil.showL(R.string.gamekit_toast_invalide_phone)
                    return
                }
            }

            if(platformType == PlatformType.EMAIL_PASSWORD || platformType ==PlatformType.PHONE_PASSWORD) {
                if (TextUtils.isEmpty(gamekitInputPassword.text?.trim().toString())) {
                    ToastUtil.showL(R.string.gamekit_hint_password)
                    return
                }
                // The length is measured after trimming, so "  abc12  " counts 5 characters and is
                // rejected. Lengths from 6 to 20 pass.
                if (gamekitInputPassword.text?.trim().toString().length < 6) {
                    ToastUtil.showL(R.string.gamekit_password_error_detail_length)
                    return
                }
                if (gamekitInputPassword.text?.trim().toString().length > 20) {
                    ToastUtil.showL(R.string.gamekit_password_error_detail_length)
                    return
                }
            }

            if(platformType == PlatformType.EMAIL_CODE || platformType ==PlatformType.PHONE_CODE){
                if (TextUtils.isEmpty(gamekitInputCode.text?.trim().toString())) {
                    ToastUtil.showL(R.string.gamekit_code_empty)
                    return
                }
            }

            // Only email-and-password registration has a confirmation field, so only that
            // combination checks it.
            if(behaviorType == BehaviorType.REGISTER && platformType == PlatformType.EMAIL_PASSWORD){
                if (TextUtils.isEmpty(gamekitInputPasswordVerify.text?.trim().toString())) {
                    ToastUtil.showL(R.string.gamekit_password_confirm)
                    return
                }
                if (gamekitInputPasswordVerify.text?.trim().toString() != gamekitInputPassword.text?.trim().toString()) {
                    ToastUtil.showL(R.string.gamekit_password_match_failed)
                    return
                }
                // This check receives the untrimmed password, while the other checks use the
                // trimmed text.
                if (!DataValidUtil.checkPasswordValid(gamekitInputPassword.text.toString())) {
                    ToastUtil.showL(R.string.gamekit_password_format_error)
                    return
                }
                // Catches spaces inside the password; trimming only removed them at the ends, so
                // "abc def" is rejected here.
                if(gamekitInputPassword.text?.trim().toString().contains(" ")){
                    ToastUtil.showL(R.string.gamekit_password_format_error)
                    return
                }
            }

            when(behaviorType){
                BehaviorType.LOGIN->{
                    when(platformType){
                        PlatformType.EMAIL_PASSWORD ->{
                            loginHandler(EmailPasswordCredentials(
                                    gamekitInputEmail.text?.trim().toString(),
                                    gamekitInputPassword.text?.trim().toString()))
                        }
                        PlatformType.EMAIL_CODE ->{
                            loginHandler(EmailCodeCredentials(
                                gamekitInputEmail.text?.trim().toString(),
                                gamekitInputCode.text?.trim().toString()))
                        }
                        PlatformType.PHONE_PASSWORD ->{
                            loginHandler(PhonePasswordCredentials(
                                "${gamekitCountryCode.text?.trim()}${gamekitInputPhone.text?.trim()}",
                                gamekitInputPassword.text?.trim().toString()))
                        }
                        PlatformType.PHONE_CODE ->{
                            loginHandler(PhoneCodeCredentials(
                                "${gamekitCountryCode.text?.trim()}${gamekitInputPhone.text?.trim()}",
                                gamekitInputCode.text?.trim().toString()))
                        }
                    }
                }
                BehaviorType.BIND->{
                    when(platformType){
                        PlatformType.EMAIL_PASSWORD ->{
                            bindHandler(EmailPasswordCredentials(
                                gamekitInputEmail.text?.trim().toString(),
                                gamekitInputPassword.text?.trim().toString()))
                        }
                        PlatformType.EMAIL_CODE ->{
                            bindHandler(EmailCodeCredentials(
                                gamekitInputEmail.text?.trim().toString(),
                                gamekitInputCode.text?.trim().toString()))
                        }
                        PlatformType.PHONE_PASSWORD ->{
                            bindHandler(PhonePasswordCredentials(
                                "${gamekitCountryCode.text?.trim()}${gamekitInputPhone.text?.trim()}",
                                gamekitInputPassword.text?.trim().toString()))
                        }
                        PlatformType.PHONE_CODE ->{
                            bindHandler(PhoneCodeCredentials(
                                "${gamekitCountryCode.text?.trim()}${gamekitInputPhone.text?.trim()}",
                                gamekitInputCode.text?.trim().toString()))
                        }
                    }
                }
                BehaviorType.REGISTER->{
                    when(platformType){
                        PlatformType.EMAIL_PASSWORD ->{
                            registerHandler(EmailPasswordCredentials(
                                   gamekitInputEmail.text?.trim().toString(),
                                   gamekitInputPassword.text?.trim().toString()))
                        }
                        PlatformType.EMAIL_CODE ->{

                        }
                        PlatformType.PHONE_PASSWORD ->{

                        }
                        PlatformType.PHONE_CODE ->{
                            registerHandler(PhoneCodeCredentials(
                                "${gamekitCountryCode.text?.trim()}${gamekitInputPhone.text?.trim()}",
                                gamekitInputCode.text?.trim().toString()))
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls prepare before the request, then forwards success, failure and completion from the
     * login promise to loginListener.
     */
    private fun loginHandler(platformCredentials: PlatformCredentials){
        loginListener?.prepare()
        // platformOf picks VERIFICATION_CODE or PASSWORD from the credential's class.
        val promiseInterface = GameKitBridge.gameKitCore?.loginForPlatform(platformOf(platformCredentials),platformCredentials)
        promiseInterface?.then { _, player ->
            mdebug("$TAG -> loginHandlerResult then $player")
            loginListener?.then(player)
        }
        promiseInterface?.otherwise { _, reason ->
            mdebug("$TAG ->loginHandlerResult otherwise $reason")
            // Only these three failure reasons show a toast; any other reason reaches the listener
            // without a message.
            when(reason){
                is UserNotExistReason->{
                    ToastUtil.showL(R.string.gamekit_reason_account_unexist)
                }
                is VerificationCodeInvalidReason ->{
                    ToastUtil.showL(R.string.gamekit_code_error)
                }
                is CredentialMismatchReason ->{
                    ToastUtil.showL(R.string.gamekit_Incorrect_info)
                }
            }
            // Called after the toast for every failure reason, so the listener can react as well.
            loginListener?.otherwise(reason)
        }
        promiseInterface?.eventually {
            mdebug("$TAG ->eventually")
            loginListener?.eventually()
        }
    }

    /**
     * Registration goes through loginForPlatform with Platform.REGISTRATION, whatever type the
     * credentials are.
     */
    private fun registerHandler(platformCredentials: PlatformCredentials){
        registerListener?.prepare()
        val promiseInterface  = GameKitBridge.gameKitCore?.loginForPlatform(Platform.REGISTRATION,platformCredentials)
        promiseInterface?.then { _, player ->
            mdebug("$TAG -> registerHandler then $player")
            registerListener?.then(player)
        }
        promiseInterface?.otherwise { _, reason ->
            mdebug("$TAG ->registerHandler otherwise $reason")
            // Every failure shows a toast; reasons not matched here get the generic retry message.
            val message = when(reason){
                is PlayerAlreadyExistReason->{
                    resources.getString(R.string.gamekit_reason_account_existed)
                }
                is VerificationCodeInvalidReason->{
                    resources.getString(R.string.gamekit_code_error)
                }
                else->{
                    resources.getString(R.string.gamekit_try_reregist)
                }
            }
            ToastUtil.showL(message)
            registerListener?.otherwise(reason)
        }
        promiseInterface?.eventually {
            mdebug("$TAG ->eventually")
            registerListener?.eventually()
        }

    }

    /**
     * Both code-based credential types log in and connect under Platform.VERIFICATION_CODE; every
     * other credential type uses Platform.PASSWORD.
     */
    private fun platformOf(platformCredentials: PlatformCredentials): Platform =
        if(platformCredentials is EmailCodeCredentials || platformCredentials is PhoneCodeCredentials)
            Platform.VERIFICATION_CODE else Platform.PASSWORD

    /**
     * Connects the credentials to the current player through connect, with the same prepare, then,
     * otherwise, eventually forwarding as loginHandler.
     */
    private fun bindHandler(platformCredentials: PlatformCredentials){
        bindListener?.prepare()
        val promiseInterface = GameKitBridge.gameKitCore?.connect(platformOf(platformCredentials),platformCredentials)
        promiseInterface?.then { _, player ->
            mdebug("$TAG ->bindHandlerResult then $player")
            bindListener?.then(player)
        }
        promiseInterface?.otherwise { _, reason ->
            mdebug("$TAG ->bindHandlerResult otherwise $reason")
            // Unlike login, every failure shows a toast, falling back to the generic
            // connect-failed text.
            when (reason){
                is PlayerAlreadyExistReason->{
                    ToastUtil.showL(R.string.gamekit_connect_error_detail_exited)
                }
                is VerificationCodeInvalidReason->{
                    ToastUtil.showL(R.string.gamekit_code_error)
                }
                else ->{
                    ToastUtil.showL(R.string.gamekit_connect_failed)
                }
            }
            bindListener?.otherwise(reason)
        }
        promiseInterface?.eventually {
            mdebug("$TAG ->bindHandlerResult eventually")
            bindListener?.eventually()
        }
    }

    /**
     * The handlers call prepare before sending the request, then pass the promise's then,
     * otherwise and eventually results to the listener for the current BehaviorType.
     */
    interface SubmitListener<T>{
         fun prepare()
         fun then(t: T)
         fun otherwise(throwable: Throwable)
         fun eventually()
    }

    fun setLoginListener( submitListener: SubmitListener<Player>){
        this.loginListener = submitListener
    }

    fun setBindListener(submitListener: SubmitListener<Player>){
        this.bindListener = submitListener
    }

    /**
     * Stores the listener that registerHandler reports to on REGISTER submissions.
     */
    fun setRegisterType(submitListener: SubmitListener<Player>){
        this.registerListener = submitListener
    }


    /**
     * The adapter holds this same list instance. getPhoneAreaCode replaces its contents in place
     * and then notifies the adapter.
     */
    private val phoneAreaList = mutableListOf<PhoneAreaItem>()
    private val adapter = PhoneAreaCodeAdapter(context,phoneAreaList)
    /**
     * Created on the first showDialog call and reused after that.
     */
    private var dialog: Dialog? = null


    /**
     * filterText is passed to gameKitCore. An empty string is used for the initial load and after
     * the search box is cleared.
     */
    private fun getPhoneAreaCode(filterText: String = "") {
        GameKitBridge.gameKitCore?.getPhoneAreaCode(filterText)
            ?.then { _, it ->
                val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context.resources.configuration.locales.get(0)
                } else {
                    context.resources.configuration.locale
                }
                // Without a preset area code, take the one matching the device locale
                if(defaultCountryCode == "+0"){
                    for (areaItem in it) {
                        // Compares the item's countryCode with the locale's region, such as "GB",
                        // and takes the first match.
                        if(areaItem.countryCode == locale.country){
                            defaultCountryCode = "+${areaItem.code}"
                            // The locale match is remembered in localeAreaItem so it can be pinned
                            // on later refreshes.
                            localeAreaItem = PhoneAreaItem(areaItem.countryName,areaItem.countryCode,areaItem.code)
                            // The label update is posted to the main thread because this callback
                            // may run on another one.
                            CoroutineScope(Dispatchers.Main).launch {
                                setAreaCode(locale.country,defaultCountryCode)
                            }
                            break
                        }
                    }
                }
                // localeAreaItem, once set, is put at index 0 after every refresh, so it stays at
                // the top of the list even when it is filtered out of the result. The adapter's list
                // is only changed on the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    phoneAreaList.clear()
                    phoneAreaList.addAll(it)
                    localeAreaItem?.let {
                        phoneAreaList.add(0,it)
                    }
                    adapter.notifyDataSetChanged()
                }
            }?.otherwise { _, _ ->
            }?.eventually {
            }
    }

    fun setPasswordListener(submitListener: SubmitListener<Unit>){
        this.setPasswordListener = submitListener
    }

    /**
     * Set only by the locale match in getPhoneAreaCode; item taps in the dialog do not change it.
     */
    internal var localeAreaItem: PhoneAreaItem? = null
    /**
     * "+0" means no default country has been chosen. The locale match runs only while it holds,
     * and setPhone replaces it with the parsed number's country code.
     */
    internal var defaultCountryCode = "+0"
    private fun showDialog(){

        // The dialog and its listeners are built once; later calls only reset the search box and
        // show it.
        if(dialog == null){
            dialog = Dialog(context)
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
            dialog?.setContentView(R.layout.gamekit_phonearea)
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Each edit re-queries gameKitCore with the current search text, and the result
            // replaces the adapter's list.
            dialog?.findViewById<TextInputEditText>(R.id.gamekit_input_phonearea)?.addTextChangedListener(object : TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    getPhoneAreaCode(s.toString())
                }

            })
            adapter.setOnItemClickListener(object : OnItemClickListener<PhoneAreaItem>{
                override fun onItemClick(v: View?, t: PhoneAreaItem) {
                    // A tap only updates the shown flag and code; defaultCountryCode and
                    // localeAreaItem are left unchanged.
                    setAreaCode(t.countryCode,"+"+t.code)
                    dialog?.dismiss()
                }
            })
            dialog?.findViewById<Toolbar>(R.id.gamekit_common_action_toolbar)?.setNavigationOnClickListener {
                dialog?.dismiss()
            }
            dialog?.findViewById<Toolbar>(R.id.gamekit_common_action_toolbar)?.title =
                resources.getString(R.string.gamekit_selected_country)
            dialog?.findViewById<TextView>(R.id.gamekit_common_head_title_center)?.visibility = View.GONE
            dialog?.findViewById<RecyclerView>(R.id.gamekit_phonearea_layout)?.layoutManager = LinearLayoutManager(context)
            dialog?.findViewById<RecyclerView>(R.id.gamekit_phonearea_layout)?.adapter = adapter
        }
        // Clears the previous search before showing, so the watcher requests the unfiltered list
        // again.
        dialog?.findViewById<TextInputEditText>(R.id.gamekit_input_phonearea)?.setText("")
        dialog?.show()
    }

    /**
     * Shows a flag and a dialing code. The flag comes from an asset named after the lower-cased
     * country code, for example "GB" gives "gb.png"; if loading fails, the icon is cleared. The
     * code text is set either way.
     */
    fun setAreaCode(countryCode: String, code: String){
        loginViewBinding.apply {
            try {
                // use closes the asset stream after decoding, even if decoding throws.
                ossisCountryIcon.setImageBitmap(context.assets.open("${countryCode.lowercase(Locale.ROOT)}.png").use { BitmapFactory.decodeStream(it) })
            }catch (e: Exception){
                mdebug("get country error $countryCode")
                ossisCountryIcon.setImageBitmap(null)
            }
            gamekitCountryCode.text = code
        }
    }

}
