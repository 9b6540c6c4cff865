/*
 * Tests the counting of failed logins per user name and the lock-out, against a user-service stub
 * run for the whole class. Sign-ins go through the web stack, and counts are read from the
 * Spring-managed NeptuneUserLockOutService. The concurrency test uses its own instance with a
 * stubbed HTTP client. Each test uses its own user names, because the bean and its counts outlive
 * a single test.
 */
package com.sysavio.neptune.sso.oauth;

import static com.sysavio.neptune.sso.oauth.NeptuneSessionAuthenticationStrategy.LOGIN_FAILURE_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.neptune.sso.WebTestSupport;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import userservice.UserServiceStub;

public class NeptuneUserLockOutServiceTest extends WebTestSupport {
    private static UserServiceStub userService;

    @Autowired
    private NeptuneUserLockOutService lockOutService;

    @BeforeClass
    public static void startUserService() throws Exception {
        userService = UserServiceStub.start();
    }

    @AfterClass
    public static void stopUserService() {
        userService.stop();
    }

    @Test
    public void signInAfterTooManyFailedLoginsLocksTheUserOut() throws Exception {
        MockHttpSession session = startLoginFlow();
        for (int i = 0; i < 3; i++) {
            // Each wrong password is one counted failure and goes to the failure URI.
            assertEquals(LOGIN_FAILURE_URI, signIn(session, "bob", "wrong").getResponse().getRedirectedUrl());
        }
        // After three failures even the right password fails. The session is flagged userLocked,
        // the stub now reports bob inactive, and his count is back to 0.
        MvcResult locked = signIn(session, "bob", "bob-password");
        assertEquals(LOGIN_FAILURE_URI, locked.getResponse().getRedirectedUrl());
        assertEquals(true, locked.getRequest().getSession().getAttribute("userLocked"));
        String user = new String(new URL("https://app:8443/cms/services/users/bob").openStream().readAllBytes());
        assertTrue(user, user.contains("\"active\":false"));
        assertEquals(0, attempts("bob"));
        signIn(session, "bob", "wrong");
        assertEquals("an inactive user is not counted", 0, attempts("bob"));
    }

    @Test
    public void failedLoginsAreCountedPerUserNameUnlessTheUserIsInactive() {
        // "john smith" is inactive on the user service, which knows him only as john%20smith
        lockOutService.setProviderInvalidAttempts(loginRequest("john smith"));
        assertEquals(0, attempts("john smith"));
        // the user service does not know "nobody": the failed lookup is counted all the same
        lockOutService.setProviderInvalidAttempts(loginRequest("nobody"));
        lockOutService.setProviderInvalidAttempts(loginRequest("nobody"));
        assertEquals(2, attempts("nobody"));
        // carol is counted only on the separate instance in the concurrency test, never on this
        // bean.
        assertEquals(0, attempts("carol"));
    }

    @Test
    public void failedLoginsAtTheSameTimeAreAllCounted() throws Exception {
        // A fresh instance outside Spring, so this test's counts touch nothing shared.
        NeptuneUserLockOutService service = new NeptuneUserLockOutService();
        // a user service that answers at once with no body, so the threads reach the count together
        service.setHttpClient(new HttpClient() {
            @Override
            public int executeMethod(HttpMethod method) {
                return 200;
            }
        });
        ExecutorService threads = Executors.newFixedThreadPool(8);
        // 8 threads times 2000 calls make 16000 failures. An exact total shows that no increment
        // is lost when calls race.
        for (int i = 0; i < 8; i++) {
            threads.execute(() -> IntStream.range(0, 2000).forEach(n -> service.setProviderInvalidAttempts(loginRequest("carol"))));
        }
        threads.shutdown();
        // awaitTermination gives false if work is still running after a minute, which fails the
        // test before the count is read.
        assertTrue(threads.awaitTermination(1, TimeUnit.MINUTES));
        assertEquals(16000, service.getProviderInvalidAttempts(loginRequest("carol")).intValue());
    }

    @Test
    public void successfulSignInClearsTheCount() throws Exception {
        MockHttpSession session = startLoginFlow();
        signIn(session, "alice", "wrong");
        assertEquals(1, attempts("alice"));
        signIn(session, "alice", "alice-password");
        // A good password clears the earlier failures: 1 drops to 0.
        assertEquals(0, attempts("alice"));
    }

    private int attempts(String user) {
        return lockOutService.getProviderInvalidAttempts(loginRequest(user));
    }

    private static MockHttpServletRequest loginRequest(String user) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The user name goes under the form parameter key that the service itself defines.
        request.setParameter(NeptuneUserLockOutService.SPRING_SECURITY_FORM_USERNAME_KEY, user);
        return request;
    }
}
