package com.minenix.balado.models;

import android.content.Context;

import com.minenix.balado.utilities.Language;

/**
 * Interface to manage multi-language tours
 */
public interface ITourLanguage {
    /**
     * Defines an id for a tour for a specific language.
     * @param lang the tour language
     * @param idTour the corresponding tour
     */
    void addLanguage(Language lang, int idTour, int order);

    /**
     * Returns the id of the tour for the specified language
     * @param lang the tour language
     */
    int getIdTourForLang(Language lang);

    /**
     * Returns the language of the tour
     */
    Language getLanguage();

    /**
     * Returns the current language order of the tour
     */
    int getCurrentLanguageOrder(Context context);
}
