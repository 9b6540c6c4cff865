package com.sysavio.neptune.sso.mvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sysavio.neptune.sso.WebTestSupport;

import org.junit.Test;

public class LoginControllerTest extends WebTestSupport {

    @Test
    public void homeRedirectsToLogin() throws Exception {
        mvc.perform(get("/")).andExpect(redirectedUrl("/login"));
    }

    @Test
    public void gwtRpcRequestIsAskedToLogInAgain() throws Exception {
        mvc.perform(get("/login").session(startLoginFlow()).contentType("text/x-gwt-rpc"))
                .andExpect(status().isFound()).andExpect(content().string("re-login"));
    }
}
