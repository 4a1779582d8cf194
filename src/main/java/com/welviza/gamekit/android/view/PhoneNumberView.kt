/*
 * A compound view with a country-code field and a phone-number input. On construction it
 * asynchronously fetches area codes. From the result it picks a default code matching the device
 * locale's country, then refills the list shared with the popup adapter. Tapping the code opens a
 * ListPopupWindow over that adapter. The "+0" value of defaultCountryCode marks that no default
 * has been chosen yet, either from the locale or through the countryCode setter.
 */
package com.welviza.gamekit.android.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.ListPopupWindow
import com.welviza.gamekit.R
import com.welviza.gamekit.android.adapter.OnItemClickListener
import com.welviza.gamekit.android.adapter.PhoneAreaCodeListAdapter
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.databinding.GamekitPhoneNumberBinding
import com.welviza.gamekit.entities.PhoneAreaItem
import com.welviza.gamekit.tracking.GAAnalytics
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PhoneNumberView : RelativeLayout {

    /**
     * A copy of the entry matching the locale, placed first in the list on every load.
     */
    internal var localeAreaItem: PhoneAreaItem? = null
    internal val phoneAreaList: MutableList<PhoneAreaItem> = mutableListOf()
    internal var defaultCountryCode = "+0"
    /**
     * Inflated without a parent and then added to this layout in the constructor.
     */
    internal val phoneNumberBinding: GamekitPhoneNumberBinding = GamekitPhoneNumberBinding.inflate(LayoutInflater.from(context))
    internal val adapter: PhoneAreaCodeListAdapter

    constructor(context: Context) : this(context,null)
    constructor(context: Context,attrs: AttributeSet?) : this(context,attrs,0)
    constructor(context: Context,attrs: AttributeSet?, defStyleAttr: Int): super(context,attrs,defStyleAttr) {

        addView(phoneNumberBinding.root)
        // The adapter holds this same list object, so the clear and addAll below become visible
        // once the adapter is notified.
        adapter = PhoneAreaCodeListAdapter(context,phoneAreaList)
        getPhoneAreaCode()
        phoneNumberBinding.gamekitCountryCode.setOnClickListener {
            showListCountry()
        }
    }


    /**
     * The getter returns the shown text, which can differ from defaultCountryCode after a pick
     * from the popup. The setter ignores an empty string. Otherwise it sets defaultCountryCode,
     * which makes a later load skip the locale default.
     */
    var countryCode: String
        get() = phoneNumberBinding.gamekitCountryCode.text.toString()
        set(code) {
            if (code.isNotEmpty()) {
                defaultCountryCode = code
                phoneNumberBinding.gamekitCountryCode.setText(code)
            }
        }

    var phoneNumber: String
        get() = phoneNumberBinding.gamekitInputPhone.text.toString()
        set(number) = phoneNumberBinding.gamekitInputPhone.setText(number)

    @SuppressLint("DefaultLocale")
    private fun getPhoneAreaCode(filterText: String = "") {
        // When gameKitCore is null, nothing loads and the list stays empty until the picker
        // retries.
        val promise = GameKitBridge.gameKitCore?.getPhoneAreaCode(filterText)
        promise?.then { data ->
            val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                resources.configuration.locales[0]
            } else {
                @Suppress("DEPRECATION")
                resources.configuration.locale
            }
            if (defaultCountryCode == "+0") {
                // Matches the locale's region code against each item's countryCode. Example: a
                // region "DE" matching an item with code 49 gives "+49". With no match, the value
                // stays "+0".
                data.find { it.countryCode == locale.country }?.let {
                    defaultCountryCode = "+${it.code}"
                    localeAreaItem = PhoneAreaItem(it.countryName, it.countryCode, it.code)
                    CoroutineScope(Dispatchers.Main).launch {
                        phoneNumberBinding.gamekitCountryCode.setText(defaultCountryCode)
                    }
                }
            }

            // The list, text and adapter updates are posted to Dispatchers.Main, as the adapter
            // reads the list there.
            CoroutineScope(Dispatchers.Main).launch {
                phoneAreaList.clear()
                phoneAreaList.addAll(data)
                localeAreaItem?.let {
                    // The locale entry then appears at the top as well as at its own place in the
                    // data.
                    phoneAreaList.add(0, it)
                }
                adapter.notifyDataSetChanged()
            }
        }
        promise?.otherwise {

        }
        promise?.eventually {

        }
    }

    private fun showListCountry() {
        GAAnalytics.INSTANCE.logEvent("Dialog_switch_area_code")
        // A list that failed to load is asked for again when the picker opens.
        if (phoneAreaList.isEmpty()) getPhoneAreaCode()
        // The cast requires the view's context to be an Activity; any other context throws here.
        ActivityUtil.hideSoftKeyboard(context as Activity)
        val countryPop = ListPopupWindow(context, null, R.attr.listPopupWindowStyle)
        // The density is rounded to a whole number before multiplying. Example: a density of 2.75
        // becomes 3.25, truncates to 3, and gives 480px.
        countryPop.height = (context.resources.displayMetrics.density + 0.5f).toInt() * 160
        countryPop.setAdapter(adapter)
        // The listener is replaced each time the picker opens, so it always dismisses the popup
        // created in this call.
        adapter.setOnItemClickListener(object : OnItemClickListener<PhoneAreaItem> {
            @SuppressLint("SetTextI18n")
            override fun onItemClick(v: View?, t: PhoneAreaItem) {
                // A pick changes only the shown text, not defaultCountryCode or localeAreaItem.
                phoneNumberBinding.gamekitCountryCode.setText("+${t.code}")
                countryPop.dismiss()
            }

        })
        countryPop.anchorView = this
        countryPop.show()
    }
}
