/*
 * Decides where the browser goes after login succeeds. A session flag named userLocked, which
 * NeptuneSessionAuthenticationStrategy sets when it locks an account, stops the handler with no
 * redirect and marks the authentication unauthenticated. Otherwise the target is the portal page
 * carrying a bookmark query parameter; when the login request has no bookmark parameter, a request
 * saved in the session before login takes precedence if one exists.
 */
package com.sysavio.neptune.sso.oauth;

import com.ericsson.neptune.security.util.HttpURLUtil;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

/**
 * After a successful login, rejects locked users and otherwise redirects to the bookmarked portal page
 * or to the request saved before login.
 */
public class NeptuneLoginSuccessHandler implements AuthenticationSuccessHandler {
    private static final Logger LOG = Logger.getLogger(NeptuneLoginSuccessHandler.class);
    public static final String PORTAL_PAGE = "/portal/";
    public static final String BOOKMARK_PARAM_NAME = "bookmark";

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request,
                                        HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {
        RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
        // An absent attribute becomes an empty Optional, so a missing flag counts as not locked.
        final Optional<Boolean> isUserLockedOptional = Optional.ofNullable((Boolean) request.getSession().getAttribute("userLocked"));
        if (isUserLockedOptional.isPresent() && isUserLockedOptional.get()) {
            LOG.warn("user locked: " + authentication.getName());
            authentication.setAuthenticated(false);
            // No redirect is sent on this path, so the response is left untouched.
            return;
        }

        //Find out the desired redirect URL set by user before login
        String redirectUrl = buildPortalRedirect(request);
        // An explicit bookmark beats the saved request; only without one is the session request
        // cache consulted.
        if (Strings.isNullOrEmpty(request.getParameter(BOOKMARK_PARAM_NAME))) {
            HttpSessionRequestCache requestCache = new HttpSessionRequestCache();
            SavedRequest savedRequest = requestCache.getRequest(request, response);
            if (savedRequest != null ) {
                // getRedirectUrl gives the full URL originally requested, so the user lands where
                // they were before being sent to login.
                redirectUrl = savedRequest.getRedirectUrl();
            }
        }
        LOG.debug("Login successfully, redirect to " + redirectUrl);
        redirectStrategy.sendRedirect(request, response, redirectUrl);
    }

    private String buildPortalRedirect(HttpServletRequest request) {
        StringBuilder strBuilder = new StringBuilder();
        // When the helper returns null or empty, the URL is rebuilt from scheme, server name and
        // port instead.
        String baseUrl = HttpURLUtil.buildBaseURL(request.getRequestURL().toString());

        if (!Strings.isNullOrEmpty(baseUrl)) {
            strBuilder.append(baseUrl).append(PORTAL_PAGE);
        } else {
            strBuilder.append(request.getScheme()).append("://")
                    .append(request.getServerName()).append(":")
                    .append(request.getServerPort()).append(PORTAL_PAGE);
        }

        // Check whether the request params has the bookmark params, if yes append in the redirect url
        String bookmarkParamValue = "Home";
        if (!Strings.isNullOrEmpty(request.getParameter(BOOKMARK_PARAM_NAME))) {
            LOG.debug("found bookmark: #" + request.getParameter(BOOKMARK_PARAM_NAME));
            bookmarkParamValue = request.getParameter(BOOKMARK_PARAM_NAME);
        }
        // E.g. bookmark=Alarms yields ".../portal/?bookmark=Alarms", while a missing or empty
        // bookmark yields ".../portal/?bookmark=Home"; the value is appended as received.
        strBuilder.append("?").append(BOOKMARK_PARAM_NAME).append("=").append(bookmarkParamValue);

        return strBuilder.toString();
    }
}
