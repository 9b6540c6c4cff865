/*
 * Derives the token-store key for an OAuth2 authentication by collecting client id, sorted scopes,
 * user name and a session id taken from the user authentication's details into an
 * insertion-ordered map, then MD5-hashing that map's text form. Two authentications share a key
 * only when every collected value matches, so separate client sessions of one user yield separate
 * keys.
 */
package com.sysavio.neptune.sso.oauth;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.oauth2.common.util.OAuth2Utils;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.DefaultAuthenticationKeyGenerator;

/**
 * Custom AuthenticationKeyGenerator.
 *
 * Uses the same attributes as DefaultAuthenticationKeyGenerator with the addition of a new attribute,
 * clientSessionId, to ensure that each user/client session gets an independent key.
 *
 * key is an MD5 hash of the text string based on following attributes
 * - clientId
 * - scope
 * - username
 * - clientSessionId (retrieved from userAuthentication)
 *
 */
public class NeptuneAuthenticationKeyGenerator extends DefaultAuthenticationKeyGenerator {
    private static final String CLIENT_ID = "client_id";
    private static final String SCOPE = "scope";
    private static final String USERNAME = "username";
    private static final String CLIENT_SESSION_ID = "clientSessionId";

    public String extractKey(OAuth2Authentication authentication) {
        // Insertion order fixes the hashed text, e.g. {client_id=web, scope=read write,
        // username=bob}, with entries listed in the order they are put.
        Map<String, String> values = new LinkedHashMap<>();
        OAuth2Request authorizationRequest = authentication.getOAuth2Request();
        values.put(CLIENT_ID, authorizationRequest.getClientId());
        if (Objects.nonNull(authorizationRequest.getScope())) {
            // Sorting makes the key independent of request order, so scopes {write, read} and
            // {read, write} both format as "read write".
            SortedSet<String> sortedScopes = new TreeSet<>(authorizationRequest.getScope());
            values.put(SCOPE, OAuth2Utils.formatParameterList(sortedScopes));
        }

        if (!authentication.isClientOnly()) {
            values.put(USERNAME, authentication.getName());
        }

        if (Objects.nonNull(authentication.getUserAuthentication()) && Objects.nonNull(authentication.getUserAuthentication().getDetails())) {
            // Only the text after the first "SessionId: " marker is kept, up to a second marker if
            // one occurs; when the marker is absent or nothing follows it, no session entry is
            // added and the key uses the other attributes alone.
            String[] arr = authentication.getUserAuthentication().getDetails().toString().split("SessionId: ");
            if (arr.length > 1 && StringUtils.isNotEmpty(arr[1])) {
                values.put(CLIENT_SESSION_ID, arr[1]);
            }
        }
        return generateKey(values);
    }

    protected String generateKey(Map<String, String> values) {
        // Hex MD5 of the map's toString, encoded as UTF-8.
        return Hashing.md5().hashString(values.toString(), Charsets.UTF_8).toString();
    }

}
