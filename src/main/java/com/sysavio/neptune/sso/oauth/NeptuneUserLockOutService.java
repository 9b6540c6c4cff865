/*
 * Tracks failed logins per submitted user name and deactivates accounts on a remote user service.
 * setProviderInvalidAttempts checks the user's remote record and, unless it is already inactive,
 * increments an in-memory counter; isProviderLocked compares that counter with the limit from
 * SettingsService; lockUser fetches the remote record, flips its active flag to false and writes
 * it back with PUT; removeUserFromCache forgets the counter. The counter map is shared across
 * requests and threads, and every remote call goes through sendHttpMethod, which returns the body
 * only on HTTP 200 and null otherwise.
 */
package com.sysavio.neptune.sso.oauth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.neptune.sso.service.SettingsService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class NeptuneUserLockOutService {
    private static Logger logger = Logger.getLogger(NeptuneUserLockOutService.class);

    /**
     * Keys are raw user names from the login form; each value counts failures since the last
     * removal and only grows.
     */
    private ConcurrentHashMap<String, AtomicInteger> providerConcurrentHashMap = new ConcurrentHashMap<String, AtomicInteger>();
    public final static String SPRING_SECURITY_FORM_USERNAME_KEY = "j_username";
    /**
     * Form parameter that supplies the user name for every lookup below.
     */
    private final String usernameParam = SPRING_SECURITY_FORM_USERNAME_KEY;
    public final static String USER_NAME = "USER_NAME";
    private static final String USER_BASE_URL = "https://app:8443/cms/services/users/";
    /**
     * Matched as literal text in the response body rather than through parsed JSON.
     */
    private static final String ACTIVE_TRUE = "\"active\":true";
    private static final String ACTIVE_FALSE = "\"active\":false";

    private HttpClient httpClient;
    private SettingsService settingsService;

    /**
     *  To keep the track of user's invalid login attempt
     *  @param request current HttpServeletRequest
     */
    public void setProviderInvalidAttempts(HttpServletRequest request) {
        String provider = request.getParameter(usernameParam);
        // A space is sent as "%20", so "a b" is requested as ".../users/a%20b".
        String providerPath = encodePathSegment(provider);
        GetMethod get = new GetMethod(USER_BASE_URL + providerPath);
        String userResponse = sendHttpMethod(get);

        // A null response from a remote error or non-200 status counts as not locked, so the
        // attempt is still counted.
        if ((userResponse != null) && userResponse.contains(ACTIVE_FALSE)) {
            // user is already locked
            return;
        }

        // computeIfAbsent plus incrementAndGet is atomic per key, so concurrent failures for one
        // user are all counted; three failures give a count of 3.
        providerConcurrentHashMap.computeIfAbsent(provider, name -> new AtomicInteger()).incrementAndGet();
        logger.debug("Found invalid login attempts for the provider");
    }

    private static String encodePathSegment(String value) {
        if (value == null) {
            return null;
        }
        try {
            // URLEncoder writes a space as "+", which a path segment takes literally.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    private String sendHttpMethod(final HttpMethodBase method) {

        try {
            final int responseCode = httpClient.executeMethod(method);
            // The body is read before the status check so that a non-200 response can be logged
            // with its message.
            final String responseBody = method.getResponseBodyAsString();
            if (responseCode == HttpStatus.SC_OK) {
                return responseBody;
            }
            logger.warn("HTTP request returned unexpected response. Response Code: "
                    + responseCode + ", Message: " + responseBody);

        } catch (final Exception e) {
            logger.warn("An exception was thrown while sending the HTTP request", e);
        }
        // Both failure paths end here, and callers treat null as no data.
        return null;
    }

    /**
     * Get the failed provider attempt for the specified login request from a map, or return 0 if no such request has
     * been made.
     * @param request current HttpServeletRequest
     * @return invalid attempts count for the provider
     */
    public Integer getProviderInvalidAttempts(HttpServletRequest request) {
        AtomicInteger totalAttempts = providerConcurrentHashMap.get(request.getParameter(usernameParam));
        if (totalAttempts == null) {
            return 0;
        } else {
            return totalAttempts.get();
        }
    }
    /**
     * if user invalid login attempts greater than or equal to max login count then lock the user
     * @param request current HttpServeletRequest
     * @return true if locked else false
     */
    public boolean isProviderLocked(HttpServletRequest request) {
        boolean isLockedUser = false;
        Integer invalidCount = getProviderInvalidAttempts(request);
        // E.g. with a limit of 3, counts 0 to 2 pass and 3 or more mean locked; a limit of 0 marks
        // every user locked, even one never counted.
        if (invalidCount >= getMaxLoginCount()) {
            isLockedUser = true;
        }
        return isLockedUser;
    }

    /**
     * Removes four session attributes by name; the servlet API ignores names that are not bound.
     */
    public void clearSessionAttributes(HttpServletRequest request) {
        request.getSession().removeAttribute("neptune_sso_oauth2_principal");
        request.getSession().removeAttribute("webAuthentication");
        request.getSession().removeAttribute("bookmark");
        request.getSession().removeAttribute("username");
    }

    private int getMaxLoginCount() {
        return settingsService.getProviderMaxLoginAttempts();
    }

    public void lockUser( HttpServletRequest request ) {
        String username = request.getParameter( usernameParam );
        String userPath = encodePathSegment( username );

        // The response is expected in the form {"users":[{...}]}; its first entry is what gets
        // written back.
        GetMethod get = new GetMethod(USER_BASE_URL + userPath + "?detail=roles");
        String response = sendHttpMethod(get);

        // Nothing happens unless the record reads as active; replace then turns every active:true
        // occurrence into active:false before parsing.
        if ( StringUtils.isNotBlank( response ) && response.contains( ACTIVE_TRUE ) ) {
            response = response.replace( ACTIVE_TRUE, ACTIVE_FALSE);

            ObjectMapper mapper = new ObjectMapper();
            TypeReference<Map<String, List<Map<String, Object>>>> typeRef
                    = new TypeReference<Map<String, List<Map<String, Object>>>>() {};
            try {
                Map<String, List<Map<String, Object>>> userMap = mapper.readValue(response, typeRef);

                // Only the first user in the users list is sent back; a missing or empty list
                // throws and ends in the warning below.
                String userJson = mapper.writeValueAsString(userMap.get("users").get(0));

                PutMethod put = new PutMethod(USER_BASE_URL + userPath);
                put.setRequestEntity(new StringRequestEntity(userJson, "application/json", null));

                // The PUT result is not checked; a failure shows only as a warning logged by
                // sendHttpMethod.
                sendHttpMethod(put);
            }  catch (final Exception e) {
                logger.warn("An exception was thrown while parsing the locked user", e);
            }
        }
    }

    public void removeUserFromCache(String username) {
        // After removal getProviderInvalidAttempts reports 0 for this name again.
        if (providerConcurrentHashMap.containsKey(username)) {
            providerConcurrentHashMap.remove(username);
        }
    }
    @Autowired
    public void setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
    }
    @Autowired
    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
