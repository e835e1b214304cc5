/*
 * Supplies the language bookkeeping shared by Tour and TourFull: a map from each Language to the
 * tour id and order for that language. Lookups return 0 when a language has no entry.
 */
package com.minenix.balado.models;

import android.content.Context;

import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class TourBase implements ITourLanguage {
    // Multi-language data
    protected Map<Language, TourLanguageData> idTourLang = new HashMap<>();

    @Override
    public final void addLanguage(Language lang, int idTour, int order) {
        // A second call for the same language replaces the earlier id and order.
        idTourLang.put(lang, new TourLanguageData(idTour, order));
    }

    @Override
    public final int getIdTourForLang(Language lang) {
        if (idTourLang.containsKey(lang)) {
            return Objects.requireNonNull(idTourLang.get(lang)).tourId;
        }
        return 0;
    }

    @Override
    public final int getCurrentLanguageOrder(Context context) {
        // Looks up the language LanguageUtils reports as current for the context, which may differ
        // from this tour's getLanguage().
        Language selectedLang = LanguageUtils.getCurrentLang(context);

        if (idTourLang.containsKey(selectedLang)) {
            return Objects.requireNonNull(idTourLang.get(selectedLang)).order;
        }
        return 0;
    }

    private static class TourLanguageData {
        int tourId, order;

        TourLanguageData(int tourId, int order) {
            this.tourId = tourId;
            this.order = order;
        }
    }
}
