package com.games.sdk.vo;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Country (ISO 3166 region) to international dialling code, e.g. "US" gives "+1".
 */
public class CountryUtils {
    public static String getCode(String isoCountry) {
        if (TextUtils.isEmpty(isoCountry)) {
            return "";
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(isoCountry.toUpperCase());
        return code == 0 ? "" : "+" + code;
    }
}
