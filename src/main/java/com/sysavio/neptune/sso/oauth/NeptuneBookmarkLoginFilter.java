/*
 * Servlet filter that sends any request lacking both a redirect_uri parameter and a saved
 * pre-login request straight to the portal page, and lets every other request continue down the
 * chain. The portal address comes from HttpURLUtil when it yields a base URL, otherwise from the
 * request's scheme, host and port.
 */
package com.sysavio.neptune.sso.oauth;

import com.ericsson.neptune.security.util.HttpURLUtil;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.web.filter.OncePerRequestFilter;

public class NeptuneBookmarkLoginFilter extends OncePerRequestFilter {

    public static final String REDIRECT_URI = "redirect_uri";
    public static final String SAVED_REQUEST = "SPRING_SECURITY_SAVED_REQUEST";
    public static final String PORTAL_PAGE = "/portal/";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws ServletException, IOException {
        // getSession() creates a session when none exists, so the saved-request lookup never runs
        // on a null session.
        HttpSession session = request.getSession();
        if (request.getParameter(REDIRECT_URI) == null && session.getAttribute(SAVED_REQUEST) == null) {
            RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
            redirectStrategy.sendRedirect(request, response, buildPortalRedirect(request));
            // Returning here skips the chain, so the redirect is the whole response.
            return;
        }
        chain.doFilter(request, response);
    }

    private String buildPortalRedirect(HttpServletRequest request) {
        StringBuilder str = new StringBuilder();
        String baseUrl = HttpURLUtil.buildBaseURL(request.getRequestURL().toString());

        if ( !Strings.isNullOrEmpty(baseUrl) ) {
            str.append(baseUrl).append(PORTAL_PAGE);
        } else {
            str.append(request.getScheme()).append("://")
                    .append(request.getServerName()).append(":")
                    .append(request.getServerPort()).append(PORTAL_PAGE);
        }
        return str.toString();
    }
}
