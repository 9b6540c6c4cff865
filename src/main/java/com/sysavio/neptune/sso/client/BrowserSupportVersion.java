/*
 * Builds VersionData from the two texts of the browser-support bundle for a locale.
 */
package com.sysavio.neptune.sso.client;

import com.sysavio.neptune.sso.service.OAuthI18nService;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads the supported browsers from the browser-support data bundle.
 */
public class BrowserSupportVersion {
    private static final String DATA = "browser-support";

    public VersionData loadSupportVersionData(Locale locale) {
        ResourceBundle data = OAuthI18nService.getBundle(DATA, locale);
        // getString throws MissingResourceException when the bundle lacks either key.
        return new VersionData(data.getString("versionField"), data.getString("versionInfo"));
    }
}
