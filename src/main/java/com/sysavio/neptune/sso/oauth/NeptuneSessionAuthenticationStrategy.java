/*
 * Runs at authentication time, before the session is renewed. It first asks
 * NeptuneUserLockOutService whether the submitted user has reached the failed-attempt limit; if so
 * it discards the saved request, flags the session as userLocked, deactivates the account
 * remotely, clears the attempt counter and redirects to the login error page. Otherwise the login
 * proceeds only when the session still holds a saved request, in which case the parent renews the
 * session and onSessionChange resets the counter; without one the user is redirected to the login
 * error page.
 */
package com.sysavio.neptune.sso.oauth;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.session.SessionFixationProtectionStrategy;

public class NeptuneSessionAuthenticationStrategy extends SessionFixationProtectionStrategy {
    public static final String LOGIN_FAILURE_URI = "/login?authentication_error=true";
    public static final String SPRING_SECURITY_SAVED_REQUEST = "SPRING_SECURITY_SAVED_REQUEST";
    public static final String USER_LOCKED_FLAG = "userLocked";

    private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    @Autowired
    private NeptuneUserLockOutService neptuneUserLockOutService;

    @Override
    public void onAuthentication(Authentication authentication, HttpServletRequest request, HttpServletResponse response)
    {
        String username = authentication.getName();
        if (neptuneUserLockOutService.isProviderLocked(request)) {
            try {
                logger.debug("Current Provider is locked in the System :" + request);
                // Removing the saved request stops a later redirect to the pre-login page and
                // makes the saved-request check below fail.
                request.getSession().removeAttribute(SPRING_SECURITY_SAVED_REQUEST);
                // NeptuneLoginSuccessHandler reads this flag and returns without redirecting.
                request.getSession().setAttribute(USER_LOCKED_FLAG, true);
                logger.info(username + " locked out on " + new Date());
                neptuneUserLockOutService.lockUser(request);
                neptuneUserLockOutService.removeUserFromCache(username);
                authentication.setAuthenticated(false);
                redirectStrategy.sendRedirect(request, response,LOGIN_FAILURE_URI);
                return;
            } catch (IOException e) {
                // When the redirect throws, the error is only logged and execution continues to
                // the saved-request check, which then finds no saved request because it was
                // removed above.
                logger.error("Exception from authenticated user :" + e.getMessage());
            }
        }

        //Continue the login only if a saved request is present in the session
        HttpSession session = request.getSession();
        // extractAttributes is the parent's collection of session attributes; it is called twice,
        // and the login goes on only when it contains the saved-request key.
        if (!Objects.isNull(extractAttributes(session)) &&
                extractAttributes(session).containsKey(SPRING_SECURITY_SAVED_REQUEST)) {
            // The parent changes the session id and, through that, calls onSessionChange below.
            super.onAuthentication(authentication, request, response);
            String clientIP = request.getHeader("X-Forwarded-For");
            String remoteAddr = request.getRemoteAddr();
            StringBuilder logInfo = new StringBuilder();
            logInfo.append("[User login/logout] [login] ");
            logInfo.append("User ").append(username).append(" IP address(es): ");
            logInfo.append(remoteAddr);
            // A non-empty X-Forwarded-For value is appended after the remote address, separated by
            // a comma.
            logInfo.append((clientIP!=null && !clientIP.isEmpty())?", "+clientIP:"");
            logger.info(logInfo.toString());
        } else {
            try {
                logger.info(username + " login failed on " + new Date());
                redirectStrategy.sendRedirect(request, response, LOGIN_FAILURE_URI);
            } catch (IOException e) {
                logger.error("Exception from authenticated user :" + e.getMessage());
            }
        }
    }

    /**
     * If authentication successful perform necessary clean up and login audit
     *
     * @param originalSessionId the original session identifier which has now been changed due to the
     *                          protection
     * @param newSession the newly created session
     * @param auth authentication object.
     */
    @Override
    public void onSessionChange(String originalSessionId, HttpSession newSession, Authentication auth) {
        // The parent runs first to keep its session handling; the successful login then resets the
        // user's failed-attempt count so later failures start from zero.
        super.onSessionChange(originalSessionId,newSession,auth);
        String username = auth.getName();
        StringBuilder logInfo = new StringBuilder();
        logInfo.append("[User login/logout] [login] ");
        logInfo.append(username + " successful login on " + new Date() + " - ");
        logger.info(logInfo.toString());
        neptuneUserLockOutService.removeUserFromCache(username);
    }
}
