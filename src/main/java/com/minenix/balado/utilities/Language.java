package com.minenix.balado.utilities;

/**
 * This is an enumeration listing all available languages for the tours. Remember to set correct ISO 639-1 codes
 * in the {@link LanguageUtils#getLanguageCode(Language)}
 */
public enum Language
{
    /**
     * A new constant falls into the default branches of the LanguageUtils switches unless cases
     * are added there.
     */
    FR, EN, ES, DE
}
