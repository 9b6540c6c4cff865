/*
 * Tests sign-in and the tokens that follow: the redirect after sign-in, one token per browser
 * session, the /oauth/validate answers, the key a token is stored under, the success handler and
 * the session strategy. signedIn signs a user in; token asks /oauth/authorize for a code in that
 * session and trades it at /oauth/token; validate calls /oauth/validate.
 */
package com.sysavio.neptune.sso.oauth;

import static com.sysavio.neptune.sso.oauth.NeptuneSessionAuthenticationStrategy.LOGIN_FAILURE_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.neptune.sso.WebTestSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.test.web.servlet.MvcResult;

public class SignInAndTokenTest extends WebTestSupport {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private TokenStore tokenStore;

    @Test
    public void signInGoesBackToTheSavedRequestInANewSession() throws Exception {
        MockHttpSession session = startLoginFlow();
        MvcResult result = signIn(session, "alice", "alice-password");
        // Sign-in invalidates the old session and sends the browser back to the saved authorize
        // request, now with the host in front.
        assertTrue(session.isInvalid());
        assertEquals("http://localhost" + AUTHORIZE, result.getResponse().getRedirectedUrl());
        // A bookmark parameter on the sign-in post sends the browser to the portal with that
        // bookmark instead of the saved request.
        result = mvc.perform(post("/login").session(startLoginFlow()).with(csrf()).param("bookmark", "Reports")
                .param("j_username", "alice").param("j_password", "alice-password")).andReturn();
        assertEquals("http://localhost/portal/?bookmark=Reports", result.getResponse().getRedirectedUrl());
    }

    @Test
    public void eachBrowserSessionGetsItsOwnToken() throws Exception {
        MockHttpSession first = signedIn("alice");
        String token = token(first);
        assertEquals(token, token(first));
        // A second sign-in of the same user opens a new session, so it gets a new token.
        assertNotEquals(token, token(signedIn("alice")));
    }

    @Test
    public void validateDescribesAValidToken() throws Exception {
        Map<?, ?> info = JSON.readValue(validate(token(signedIn("bob"))), Map.class);
        assertEquals("bob", info.get("user_name"));
        assertEquals("portal", info.get("client_id"));
        // The scope set is written as a JSON array and read back as a list.
        assertEquals(Collections.singletonList("read"), info.get("scope"));
        assertTrue(info.get("expires_in") instanceof Integer);
    }

    @Test
    public void validateRefusesExpiredMissingAndUnknownTokens() throws Exception {
        DefaultOAuth2AccessToken expired = new DefaultOAuth2AccessToken("expired-token");
        // An expiry one second in the past makes the stored token expired at once, while the store
        // still finds it.
        expired.setExpiration(new Date(System.currentTimeMillis() - 1000));
        tokenStore.storeAccessToken(expired, new OAuth2Authentication(request("read"), null));
        // Expired and invalid tokens get codes 2 and 1. The exact strings also check that unset
        // fields are left out.
        assertEquals("{\"error_code\":2,\"error_message\":\"Expired Token\"}", validate("expired-token"));
        // With no access_token parameter, the answer is the same as for an unknown token.
        assertEquals("{\"error_code\":1,\"error_message\":\"Invalid Token\"}", validate(null));
        assertEquals("{\"error_code\":1,\"error_message\":\"Invalid Token\"}", validate("unknown-token"));
    }

    @Test
    public void keyIsMadeOfClientSortedScopeUserAndSession() {
        NeptuneAuthenticationKeyGenerator generator = new NeptuneAuthenticationKeyGenerator();
        Map<String, String> values = new LinkedHashMap<>();
        values.put("client_id", "portal");
        values.put("scope", "read write");
        // Scopes given as write, read match the map's "read write", so the key sorts the scope and
        // joins it with spaces. Without a user, no user or session entry is taken.
        assertEquals(generator.generateKey(values), generator.extractKey(new OAuth2Authentication(request("write", "read"), null)));

        MockHttpServletRequest login = new MockHttpServletRequest();
        login.setSession(new MockHttpSession(null, "session-1"));
        UsernamePasswordAuthenticationToken user = new UsernamePasswordAuthenticationToken("alice", null, Collections.emptyList());
        // The details carry session-1 from the login request, which becomes clientSessionId next
        // to the user name.
        user.setDetails(new WebAuthenticationDetails(login));
        values.put("username", "alice");
        values.put("clientSessionId", "session-1");
        assertEquals(generator.generateKey(values), generator.extractKey(new OAuth2Authentication(request("read", "write"), user)));
    }

    @Test
    public void successHandlerSendsToThePortalUnlessTheSessionIsLocked() throws Exception {
        NeptuneLoginSuccessHandler handler = new NeptuneLoginSuccessHandler();
        UsernamePasswordAuthenticationToken alice = new UsernamePasswordAuthenticationToken("alice", null, Collections.emptyList());
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // With no lock flag in the session, the handler sends the user to the portal with the Home
        // bookmark.
        handler.onAuthenticationSuccess(request, response, alice);
        assertEquals("http://localhost/portal/?bookmark=Home", response.getRedirectedUrl());

        request.getSession().setAttribute(NeptuneSessionAuthenticationStrategy.USER_LOCKED_FLAG, true);
        response = new MockHttpServletResponse();
        // With the lock flag set, the handler sends no redirect and marks the authentication as
        // not authenticated.
        handler.onAuthenticationSuccess(request, response, alice);
        assertNull(response.getRedirectedUrl());
        assertFalse(alice.isAuthenticated());
    }

    @Test
    public void signInWithoutASavedRequestFails() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter(NeptuneUserLockOutService.SPRING_SECURITY_FORM_USERNAME_KEY, "alice");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The request has a user name but no saved authorization request, so the strategy answers
        // with a redirect to the failure URI.
        context.getBean(NeptuneSessionAuthenticationStrategy.class).onAuthentication(
                new UsernamePasswordAuthenticationToken("alice", null, Collections.emptyList()), request, response);
        assertEquals(LOGIN_FAILURE_URI, response.getRedirectedUrl());
    }

    private MockHttpSession signedIn(String user) throws Exception {
        // getSession(false) returns the session made at sign-in, because the one started for the
        // flow was invalidated.
        return (MockHttpSession) signIn(startLoginFlow(), user, user + "-password").getRequest().getSession(false);
    }

    private String token(MockHttpSession session) throws Exception {
        String location = mvc.perform(authorize(session)).andReturn().getResponse().getRedirectedUrl();
        // Only a redirect to the client with a code in the query is a granted code.
        assertTrue(location, location.startsWith(REDIRECT_URI + "?code="));
        String body = mvc.perform(post("/oauth/token").with(httpBasic("portal", "portal-secret"))
                .param("grant_type", "authorization_code").param("code", location.substring(location.indexOf('=') + 1))
                .param("redirect_uri", REDIRECT_URI)).andReturn().getResponse().getContentAsString();
        return (String) JSON.readValue(body, Map.class).get("access_token");
    }

    private String validate(String token) throws Exception {
        // A null token sends no access_token parameter at all, rather than an empty one.
        return mvc.perform(token == null ? get("/oauth/validate") : get("/oauth/validate").param("access_token", token))
                .andReturn().getResponse().getContentAsString();
    }

    private static OAuth2Request request(String... scope) {
        // Only the client id, the approval and the scopes, in the given order, are set; the other
        // request fields are null.
        return new OAuth2Request(null, "portal", null, true, new LinkedHashSet<>(Arrays.asList(scope)), null, null, null, null);
    }
}
