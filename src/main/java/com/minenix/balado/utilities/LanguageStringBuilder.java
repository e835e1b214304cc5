/*
 * Builds the styled line of language names shown for a tour: the tour's own language first, then
 * the other languages that have a matching tour, separated by " | ". getTourLanguageList picks and
 * orders the languages, and get appends one styled span per language. The first span is bold,
 * underlined and dark gray; the others are either plain dark gray or clickable
 * LanguageSwitchClickableSpan links that open that language's tour. The Context passed in supplies
 * the string and color resources and is handed to each clickable span.
 */
package com.minenix.balado.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.minenix.balado.R;
import com.minenix.balado.models.ITourLanguage;

import java.util.ArrayList;
import java.util.List;

public class LanguageStringBuilder {

    private final Context ctx;

    public LanguageStringBuilder(Context ctx)
    {
        this.ctx = ctx;
    }

    /**
     * Returns the tour's language first, then the others in the order EN, FR, ES, DE, keeping only
     * those whose id is above zero. For example, a FR tour with an EN id of 12 and a DE id of 0
     * yields FR, EN.
     */
    protected Language[] getTourLanguageList(ITourLanguage tour)
    {
        List<Language> result = new ArrayList<>();
        Language[] allLanguages = new Language[]{Language.EN, Language.FR, Language.ES, Language.DE};
        result.add(tour.getLanguage());
        for (Language l : allLanguages)
            if (l != tour.getLanguage() && tour.getIdTourForLang(l) > 0)
                result.add(l);
        return result.toArray(new Language[0]);
    }

    private SpannableString getAsBold(Language language)
    {
        SpannableString bold_text = new SpannableString(LanguageUtils.getLanguageString(ctx, language));
        // The flags value 0 simply spans the whole label, applying bold, underline and color to
        // every character.
        bold_text.setSpan(new StyleSpan(Typeface.BOLD), 0, bold_text.length(), 0);
        bold_text.setSpan(new UnderlineSpan(), 0, bold_text.length(), 0);
        bold_text.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.gray_dark)), 0, bold_text.length(), 0);
        return bold_text;
    }

    private SpannableString getAsClickable(Language language, int tourId, boolean finishActivity)
    {
        SpannableString clickable_text = new SpannableString(LanguageUtils.getLanguageString(ctx, language));
        // Carries the tour id for that language, so a click opens that language's tour rather than
        // the current one.
        clickable_text.setSpan(new LanguageSwitchClickableSpan(ctx, language, tourId, finishActivity), 0, clickable_text.length(), 0);
        return clickable_text;
    }

    private SpannableString getAsRegular(Language language)
    {
        SpannableString regular_text = new SpannableString(LanguageUtils.getLanguageString(ctx, language));
        regular_text.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.gray_dark)), 0, regular_text.length(), 0);
        return regular_text;
    }

    public SpannableStringBuilder get(ITourLanguage tour, boolean showClickableLanguages)
    {
        return get(tour, showClickableLanguages, false);
    }

    public SpannableStringBuilder get(ITourLanguage tour, boolean showClickableLanguages, boolean closeActivityOnSwitch)
    {
        Language[] tourLanguages = getTourLanguageList(tour);
        SpannableStringBuilder languagesList = new SpannableStringBuilder();

        boolean firstLoop = true;
        // firstLoop holds only for the tour's own language, because getTourLanguageList always
        // puts it at index 0; every later entry gets the separator before it.
        for (Language l : tourLanguages)
        {
            if (firstLoop) // Add current language
            {
                languagesList.append(getAsBold(l));
                firstLoop = false;
            } else
            {
                languagesList.append(" | ");
                if (showClickableLanguages)
                    languagesList.append(getAsClickable(l, tour.getIdTourForLang(l), closeActivityOnSwitch));
                else
                    languagesList.append(getAsRegular(l));
            }
        }
        return languagesList;
    }
}
