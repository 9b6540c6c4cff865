/*
 * Serves the login page's languages and texts from properties bundles. Both public lookups load
 * i18n/messages through getBundle, which BrowserSupportVersion also uses, so every bundle read
 * follows one fallback rule.
 */
package com.sysavio.neptune.sso.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The languages of the login page and its texts, from the i18n/messages bundles.
 */
public class OAuthI18nService {
    private static final String MESSAGES = "i18n/messages";
    private static final String KEY_LANGUAGE_NAME = "language";
    /**
     * The order here is the order of the language map, en_US first.
     */
    private static final List<Locale> LANGUAGES = Arrays.asList(Locale.US, Locale.FRANCE);

    /**
     * @return locale ("fr_FR") to the language's own name
     */
    public Map<String, String> getAvailableLanguageMap() {
        Map<String, String> languages = new LinkedHashMap<String, String>();
        for (Locale language : LANGUAGES) {
            // Locale.toString gives keys like "en_US". Each name is read from that locale's own
            // bundle.
            languages.put(language.toString(), getMessages(language).getString(KEY_LANGUAGE_NAME));
        }
        return languages;
    }

    /**
     * @param keyToAttribute message key to the name under which its text is returned
     * @return a new map of those names to the texts in the locale
     */
    public Map<String, String> getLocalizedMessages(Map<String, String> keyToAttribute, Locale locale) {
        ResourceBundle messages = getMessages(locale);
        Map<String, String> localized = new HashMap<String, String>();
        // A key missing from the bundle throws MissingResourceException. If two keys map to one
        // attribute, the key that comes later in iteration wins.
        keyToAttribute.forEach((key, attribute) -> localized.put(attribute, messages.getString(key)));
        return localized;
    }

    /**
     * Locales without their own bundle get the base (English) bundle, whatever the JVM's locale.
     */
    public static ResourceBundle getBundle(String baseName, Locale locale) {
        // Normal lookup tries the JVM default locale before the base bundle. This control skips
        // that step and reads only .properties files, so de_DE on a French JVM still gets the base
        // texts.
        return ResourceBundle.getBundle(baseName, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    private ResourceBundle getMessages(Locale locale) {
        return getBundle(MESSAGES, locale);
    }
}
