/*
 * On a failed sign-in, records one more failed attempt against the submitted user name. It then
 * lets the parent handler send the browser to the failure URI.
 */
package com.sysavio.neptune.sso.oauth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * Counts the failed login for the user name, then sends the browser back to the login page.
 */
public class NeptuneLoginFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    /**
     * Set only when Spring builds this handler; a handler made with new has it null.
     */
    @Autowired
    private NeptuneUserLockOutService neptuneUserLockOutService;

    public NeptuneLoginFailureHandler() {
        super(NeptuneSessionAuthenticationStrategy.LOGIN_FAILURE_URI);
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) throws IOException, ServletException {
        // Counted before the parent runs, because the parent sends the redirect.
        neptuneUserLockOutService.setProviderInvalidAttempts(request);
        super.onAuthenticationFailure(request, response, exception);
    }
}
