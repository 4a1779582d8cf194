/*
 * Extends EditText so that a clear icon sits in the right-hand compound-drawable slot exactly
 * while the field holds text, and a touch released over that icon empties the field. A text
 * watcher re-checks the icon after every edit, so clearing the text also removes the icon. For
 * phone input it keeps a country calling code as bare digits, falling back lazily to the code of
 * the default locale's region.
 */
package com.games.sdk.base.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * A text field with a clear icon at its end while it holds text; as a phone field it also carries
 * the country calling code (digits, default: the device's region).
 */
public class CleanableEditText extends EditText {

    private String country_code;
    private Drawable clearIcon;

    public CleanableEditText(Context context) {
        this(context, null);
    }

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Bounds are set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, draws each drawable with its current bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Text from XML attributes is set in super() before the watcher exists, so this first call
        // shows the icon for it.
        updateClearIcon();
    }

    private void updateClearIcon() {
        Drawable[] d = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and swaps only index 2, the right slot.
        setCompoundDrawables(d[0], d[1], TextUtils.isEmpty(getText()) ? null : clearIcon, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit zone is an icon-wide strip inside the right padding, e.g. width 600, padding 20,
        // icon 48 accepts x >= 532.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    public String getCountry_code() {
        if (TextUtils.isEmpty(country_code)) {
            // An unknown region gives 0, stored as empty, so the lookup repeats on the next call.
            int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry());
            country_code = code == 0 ? "" : String.valueOf(code);
        }
        return country_code;
    }

    public void setCountry_code(String countryCode) {
        // Strips "+", so "+44 " is stored as "44"; VerifyButton.target() adds its own "+".
        this.country_code = countryCode == null ? null : countryCode.replace("+", "").trim();
    }
}
