/*
 * Holds the two browser-support texts unchanged: the list that is checked against the browser, and
 * the message shown to people.
 */
package com.sysavio.neptune.sso.client;

/**
 * The supported browsers, for the page's check and for people to read.
 */
public class VersionData {
    private final String versionFieldText;
    private final String versionInfoText;

    public VersionData(String versionFieldText, String versionInfoText) {
        this.versionFieldText = versionFieldText;
        this.versionInfoText = versionInfoText;
    }

    /**
     * @return "token:minimum version" pairs, comma separated, matched against the user agent's
     *         "token/version"
     */
    public String getVersionFieldText() {
        return versionFieldText;
    }

    /**
     * Free text for display, not in the token:version pair format.
     */
    public String getVersionInfoText() {
        return versionInfoText;
    }
}
