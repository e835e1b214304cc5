package com.minenix.balado.utilities;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.LocaleManagerCompat;
import androidx.core.os.LocaleListCompat;

import com.minenix.balado.R;

import java.util.Locale;

public class LanguageUtils {

    /**
     * Shortcut for setting the {@link AppCompatDelegate} locale
     *
     * @param lang to be set
     */
    public static void setLanguage(Language lang) {
        // Sets a list of a single locale, replacing any locales set before.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(getLanguageCode(lang)));
    }

    /**
     * Return the application language (or the system language if none is set in the {@link AppCompatDelegate}
     * locales) as one of the supported languages. If not applicable, will return English
     *
     * @param ctx the application context
     * @return an item of the {@link Language} enumeration
     */
    public static Language getCurrentLang(Context ctx) {
        // Locales set for the app take precedence, and the system list is used only when none are
        // set.
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        if (locales.isEmpty())
            locales = LocaleManagerCompat.getSystemLocales(ctx);
        // Only the first locale counts. A list of de then fr yields EN, since no branch here
        // returns DE.
        Locale l = locales.get(0);
        if (l == null)
            return Language.EN; // Unknown system language
        // Matching uses prefixes of the language code, so any region variant of fr maps to FR.
        if (l.getLanguage().startsWith("fr"))
            return Language.FR;
        if (l.getLanguage().startsWith("en"))
            return Language.EN;
        if (l.getLanguage().startsWith("es"))
            return Language.ES;
        return Language.EN;
    }

    /**
     * Return the current language (ISO 639-1 code) as one of the supported languages, as found by
     * {@link #getCurrentLang(Context)}. If not applicable, will return English
     *
     * @param ctx the application context
     * @return a language string code
     */
    public static String getCurrentLangCode(Context ctx)
    {
        // DE never arrives here from getCurrentLang, and any value without a case falls to "en".
        switch (getCurrentLang(ctx))
        {
            case ES:
                return "es";
            case FR:
                return "fr";
            case EN:
            default:
                return "en";
        }
    }

    /**
     *
     * @param lang the enumeration language
     * @return the ISO 639-1 code for the supplied language
     */
    public static String getLanguageCode(Language lang) {
        // A null lang throws NullPointerException at the switch.
        switch (lang) {
            case FR:
                return "fr";
            case DE:
                return "de";
            case ES:
                return "es";
            default:
                return "en";
        }
    }

    /**
     * Returns the localized language name for the supplied language
     *
     * @param lang the enumeration language
     * @return a string containing the locale aware language name, or an empty string if none is defined
     */
    public static String getLanguageString(Context ctx, Language lang) {
        switch (lang) {
            case FR:
                return ctx.getString(R.string.lang_fr);
            case ES:
                return  ctx.getString(R.string.lang_es);
            case DE:
                return ctx.getString(R.string.lang_de);
            case EN:
                return ctx.getString(R.string.lang_en);
            default:
                return "";
        }
    }

    /**
     * Returns the localized language name for the supplied language code
     *
     * @param lang the ISO language code
     * @return a string containing the locale aware language name (eg. English), or an empty string if none is defined
     */
    public static String getLanguageString(Context ctx, String lang) {
        // Matching is exact and case sensitive, so "FR" or "fr-FR" returns an empty string. A null
        // code throws NullPointerException.
        switch (lang) {
            case "fr":
                return ctx.getString(R.string.lang_fr);
            case "es":
                return ctx.getString(R.string.lang_es);
            case "de":
                return ctx.getString(R.string.lang_de);
            case "en":
                return ctx.getString(R.string.lang_en);
            default:
                return "";
        }
    }

    /**
     * Unknown codes map to EN, and a null code throws NullPointerException.
     */
    public static Language getLanguageFromString(String lang)
    {
        switch (lang)
        {
            case "fr":
                return Language.FR;
            case "de":
                return Language.DE;
            case "es":
                return Language.ES;
            case "en":
            default:
                return Language.EN;
        }
    }
}
