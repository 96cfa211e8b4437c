package com.telvomex.studio.util;

import java.util.Locale;
import java.util.regex.Pattern;

public class LocaleHelper {

    private static final Pattern SHORT_LANGUAGE_TAG_PATTERN = Pattern.compile("^[a-z]{2,3}$");
    private static final Pattern LONG_LANGUAGE_TAG_PATTERN = Pattern.compile("^[a-z]{2}_[A-Z]{2}$");

    /**
     * Returns the default locale's language, two letters such as "en" or three such as "fil".
     */
    public static String getEffectiveLocale() {
        Locale currentLocale = Locale.getDefault();
        return convertLanguageTag(currentLocale.getLanguage());
    }

    private static String convertLanguageTag(String languageTag) {
        if (SHORT_LANGUAGE_TAG_PATTERN.matcher(languageTag).matches()) {
            // this is a valid shorthand language tag, two or three letters
            return languageTag;
        } else if (LONG_LANGUAGE_TAG_PATTERN.matcher(languageTag).matches()) {
            // convert this tag to its valid shorthand representation
            return languageTag.substring(0, 2);
        } else {
            // this is not a valid tag as we support and cannot be converted
            throw new IllegalArgumentException("Not a valid language tag: " + languageTag);
        }
    }
}
