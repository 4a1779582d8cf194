package com.games.sdk.base.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Contexts whose resources follow the SDK's language instead of the system's.
 */
public class ContextUtils {
    /**
     * language is a code such as "en" or "zh-TW"; empty keeps the context's own locale.
     */
    public static Context createContext(Context context, String language) {
        if (TextUtils.isEmpty(language)) {
            return context;
        }
        Locale locale = Locale.forLanguageTag(language);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
