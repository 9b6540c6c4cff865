/*
 * Tests the login page through the full filter stack: redirects, the model the login view gets,
 * the GWT RPC case, and how the locale is chosen and stored in a cookie. The disclaimer rules are
 * tested on a controller built by hand and fed a fixed settings lambda.
 */
package com.sysavio.neptune.sso.mvc;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.neptune.ProductProperties;
import com.sysavio.neptune.sso.WebTestSupport;
import com.sysavio.neptune.sso.service.OAuthI18nService;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MvcResult;

public class LoginControllerTest extends WebTestSupport {

    @Test
    public void homeRedirectsToLogin() throws Exception {
        mvc.perform(get("/")).andExpect(redirectedUrl("/login"));
    }

    @Test
    public void loginPageInALoginFlow() throws Exception {
        // No cookie or parameter is sent, and the page settles on en_US. It writes en_US to the
        // locale cookie with a max age of 31536000 seconds, that is 365 days.
        MvcResult result = mvc.perform(get("/login").session(startLoginFlow()))
                .andExpect(status().isOk()).andExpect(cookie().value("locale", "en_US"))
                .andExpect(cookie().maxAge("locale", 31536000)).andReturn();
        Map<String, Object> model = result.getModelAndView().getModel();
        assertEquals("login", result.getModelAndView().getViewName());
        assertTrue(model.get("cmsVersion").toString().matches("\\d.*"));
        assertTrue(model.get("disclaimer").toString().startsWith("This system is for the use of authorized users only"));
        String environmentName = (String) model.get("environmentNameTitle");
        // The title keeps the full name, and the shown name is its first 100 characters plus
        // "...". The configured name must therefore be longer than 100 characters, or substring
        // throws.
        assertEquals(environmentName.substring(0, 100) + "...", model.get("environmentName"));
        assertEquals("[en_US, fr_FR]", ((Map<?, ?>) model.get("localeMap")).keySet().toString());
        assertEquals("User name", model.get("usernamePlaceholder"));
        assertTrue(model.get("loginFailedMessage").toString().startsWith("Login failed"));
        assertTrue(model.get("lockoutMessage").toString().startsWith("Too many failed logins"));
        // The token:version pairs the page matches against the user agent.
        assertEquals("Chrome:100,Firefox:100,Edg:100,Version:15", model.get("supportedBrowser"));
        assertTrue(model.get("unsupported_browser_message").toString().endsWith("Please use Google Chrome 100, "
                + "Mozilla Firefox 100, Microsoft Edge 100 or Apple Safari 15 or later."));
    }

    @Test
    public void loginPageOutsideALoginFlowGoesToThePortal() throws Exception {
        // Without a saved authorization request there is no flow to finish, so the browser goes
        // straight to the portal.
        mvc.perform(get("/login")).andExpect(redirectedUrl("http://localhost/portal/"));
    }

    @Test
    public void gwtRpcRequestIsAskedToLogInAgain() throws Exception {
        // A GWT RPC request gets a 302 whose body is re-login, not the login view.
        mvc.perform(get("/login").session(startLoginFlow()).contentType("text/x-gwt-rpc"))
                .andExpect(status().isFound()).andExpect(content().string("re-login"));
    }

    @Test
    public void localeComesFromTheCookieThenTheParameterThenTheBrowser() throws Exception {
        MockHttpSession session = startLoginFlow();
        Cookie french = new Cookie("locale", "fr_FR");
        // A valid cookie alone selects French, and the cookie is not written again.
        mvc.perform(get("/login").session(session).cookie(french))
                .andExpect(cookie().doesNotExist("locale"))
                .andExpect(model().attribute("usernamePlaceholder", "Nom d'utilisateur"))
                .andExpect(model().attribute("disclaimer", startsWith("Ce système")));
        // The parameter wins over the cookie and, being a change, is written back.
        mvc.perform(get("/login").session(session).cookie(french).param("locale", "en_US"))
                .andExpect(cookie().value("locale", "en_US")).andExpect(model().attribute("usernamePlaceholder", "User name"));
        // MockMvc keeps no cookies between requests, so only the browser locales count here:
        // fr_FR, the first supported one, is picked over de_DE.
        mvc.perform(get("/login").session(session).locale(Locale.GERMANY, Locale.FRANCE))
                .andExpect(cookie().value("locale", "fr_FR"));
        // With no supported browser locale, the page falls back to en_US.
        mvc.perform(get("/login").session(session).locale(Locale.GERMANY)).andExpect(cookie().value("locale", "en_US"));
    }

    @Test
    public void disclaimerFollowsTheLegalSetting() {
        String shown = "\"showLegalDisclaimers\":\"true\",\"defaultLegalDisclaimerText\":\"Text\"";
        String french = ",\"legalDisclaimers\":[{\"legalDisclaimerLanguage\":\"fr_FR\",\"legalDisclaimerText\":\"Texte\"}]";
        // replace changes only the showLegalDisclaimers value to yes, which is not taken as shown,
        // so the disclaimer is empty even though French text is present.
        assertEquals("", disclaimer(shown.replace("true", "yes") + french, "fr_FR"));
        assertEquals("Text", disclaimer(shown, "fr_FR"));
        assertEquals("Texte", disclaimer(shown + french, "fr_FR"));
        // The list has no en_US entry, so English gets the default text.
        assertEquals("Text", disclaimer(shown + french, "en_US"));
    }

    private static String disclaimer(String legalSetting, String locale) {
        // Built without Spring. The i18n service has no setter, so it is set by reflection, and
        // the settings lambda answers every path with the same legal setting object.
        LoginController controller = new LoginController();
        ReflectionTestUtils.setField(controller, "oauthI18nService", new OAuthI18nService());
        controller.setProductProperties(new ProductProperties());
        controller.setObjectMapper(new ObjectMapper());
        controller.setNeptuneSettingsService(path -> "{\"legalSetting\":{" + legalSetting + "}}");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("locale", locale);
        return (String) controller.loginPage(request, new MockHttpServletResponse()).getModel().get("disclaimer");
    }
}
