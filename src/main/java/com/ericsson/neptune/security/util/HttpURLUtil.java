/*
 * Cuts a full URL down to its scheme, host and port, dropping path, query and user info.
 */
package com.ericsson.neptune.security.util;

import java.net.MalformedURLException;
import java.net.URL;

public final class HttpURLUtil {

    private HttpURLUtil() {
    }

    /**
     * @param requestURL a full URL such as "http://host:8080/login"
     * @return "scheme://host[:port]" of the URL, or null when it is not a URL
     */
    public static String buildBaseURL(String requestURL) {
        try {
            URL url = new URL(requestURL);
            return url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
