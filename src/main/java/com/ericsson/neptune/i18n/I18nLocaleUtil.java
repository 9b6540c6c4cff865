/*
 * Reads and checks the locale kept in a cookie. getCookie finds the cookie by name, validateLocale
 * checks a value against the offered locale keys, and readLocaleSafely turns a cookie into a
 * Locale, using en_US instead of failing.
 */
package com.ericsson.neptune.i18n;

import java.util.Locale;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.LocaleUtils;

/**
 * Helpers for the locale kept in the "locale" cookie, in the "fr_FR" form of the locale map keys.
 */
public final class I18nLocaleUtil {

    private I18nLocaleUtil() {
    }

    /**
     * @return the cookie with the given name, or null when there is none (or no cookies at all)
     */
    public static Cookie getCookie(Cookie[] cookies, String name) {
        // Servlet requests give null when there are no cookies. When names repeat, the first
        // cookie with the name wins.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * @return true when the value is one of the provided locales
     */
    public static boolean validateLocale(Set<String> providedLocales, String value) {
        // The match is exact and case-sensitive, so "fr_fr" or "fr" is refused.
        return value != null && providedLocales.contains(value);
    }

    public static Locale toLocale(String locale) {
        return LocaleUtils.toLocale(locale);
    }

    /**
     * @return the cookie's locale, or en_US when the cookie is missing or does not hold a locale
     */
    public static Locale readLocaleSafely(Cookie cookie) {
        try {
            // LocaleUtils gives null for a null value and throws IllegalArgumentException for a
            // malformed one such as "french"; both end as en_US.
            Locale locale = cookie == null ? null : toLocale(cookie.getValue());
            return locale == null ? Locale.US : locale;
        } catch (IllegalArgumentException e) {
            return Locale.US;
        }
    }
}
