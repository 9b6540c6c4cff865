/*
 * Base of the web tests. Before each test it builds a MockMvc over the real application context,
 * with the security filter chain on every request and the bookmark filter on /login only.
 * startLoginFlow makes an unauthenticated authorize request so that a session holds the saved
 * request, and signIn posts credentials in that session. The Spring test framework caches the
 * context, so bean state such as counters and stored tokens carries over between tests and
 * classes.
 */
package com.sysavio.neptune.sso;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;

import com.sysavio.neptune.sso.oauth.NeptuneBookmarkLoginFilter;

import javax.servlet.Filter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The web application as web.xml joins it: the Spring context, the security filter chain and the
 * bookmark guard on /login.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml")
public abstract class WebTestSupport {
    protected static final String REDIRECT_URI = "http://localhost:8080/portal/";
    /**
     * The redirect URI goes into the query unencoded. The token exchange must send the same value.
     */
    protected static final String AUTHORIZE = "/oauth/authorize?client_id=portal&response_type=code&redirect_uri=" + REDIRECT_URI;

    @Autowired
    protected WebApplicationContext context;
    protected MockMvc mvc;

    @Before
    public void setUpMvc() {
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilter(context.getBean("springSecurityFilterChain", Filter.class))
                .addFilter(new NeptuneBookmarkLoginFilter(), "/login")
                .build();
    }

    /**
     * @return the session of a login flow: the client's authorization request, saved before login
     */
    protected MockHttpSession startLoginFlow() throws Exception {
        // The cast holds because MockMvc requests use mock sessions. The session returned is the
        // one passed in, now holding the saved request.
        return (MockHttpSession) mvc.perform(authorize(new MockHttpSession())).andReturn().getRequest().getSession();
    }

    protected MockHttpServletRequestBuilder authorize(MockHttpSession session) {
        return get(AUTHORIZE).session(session);
    }

    protected MvcResult signIn(MockHttpSession session, String user, String password) throws Exception {
        // csrf() adds a valid token, without which the security chain refuses the post. j_username
        // and j_password are the form field names.
        return mvc.perform(post("/login").session(session).with(csrf())
                .param("j_username", user).param("j_password", password)).andReturn();
    }
}
