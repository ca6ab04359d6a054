/*
 * Turns the language setting into a locale code and into a Context configured for it.
 * getLocaleForSet maps the stored spinner index to a two-letter code, falling back to the system
 * language, and wrap builds a configuration context with that locale.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.zenveza.gmanrainy.huaweifirmwarefinder.LanguageEnum;
import com.zenveza.gmanrainy.huaweifirmwarefinder.SettingsEnum;

import java.util.Locale;

public class LocaleHelper {

    public static Context wrap(Context context, String language) {
        // Works on a copy, so the resources' own configuration stays unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }

    /**
     * The settings store the language spinner position as a string (LanguageEnum's indices).
     * Unset or SYSTEM means the system's language. The code is also saved as "language_symb".
     */
    public static String getLocaleForSet(Context context) {
        String language = Utils.prefRead(context, SettingsEnum.PREF_LANGUAGE, String.valueOf(LanguageEnum.SYSTEM));
        String code;
        // parseInt throws NumberFormatException if the stored value is not a number.
        switch (Integer.parseInt(language)) {
            case LanguageEnum.ENGLISH:
                code = "en";
                break;
            case LanguageEnum.RUSSIAN:
                code = "ru";
                break;
            case LanguageEnum.FRENCH:
                code = "fr";
                break;
            case LanguageEnum.ITALIAN:
                code = "it";
                break;
            case LanguageEnum.SPANISH:
                code = "es";
                break;
            case LanguageEnum.DUTCH:
                code = "nl";
                break;
            case LanguageEnum.PERSIAN:
                code = "fa";
                break;
            case LanguageEnum.TRADITIONAL_CHINESE:
                code = "zh";
                break;
            case LanguageEnum.POLISH:
                code = "pl";
                break;
            default:
                // Reached by SYSTEM and by any index not listed above. For example, a device set
                // to German gives "de".
                code = Resources.getSystem().getConfiguration().locale.getLanguage();
                break;
        }
        // Written on every call, the system fallback included, so "language_symb" always holds the
        // code resolved last.
        Utils.prefWrite(context, "language_symb", code);
        return code;
    }
}
