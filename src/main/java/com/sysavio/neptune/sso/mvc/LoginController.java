package com.sysavio.neptune.sso.mvc;

import com.ericsson.neptune.i18n.I18nLocaleUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.sysavio.neptune.ProductProperties;
import com.sysavio.neptune.configuration.settings.service.INeptuneSettingsService;
import com.sysavio.neptune.sso.client.BrowserSupportVersion;
import com.sysavio.neptune.sso.client.VersionData;
import com.sysavio.neptune.sso.service.OAuthI18nService;
import com.sysavio.neptune.util.EnvironmentUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/* 
 * This is a simple controller to return login page for sign on
 */
@Controller
public class LoginController
{
    private static final Logger LOGGER = Logger.getLogger(LoginController.class);
    
    private static final String KEY_DEFAULT_LEGAL_DISCLAIMER_TEXT = "defaultLegalDisclaimerText";
    private static final String KEY_LEGAL_DISCLAIMER_LANGUAGE = "legalDisclaimerLanguage";
    private static final String KEY_LEGAL_DISCLAIMER_TEXT = "legalDisclaimerText";
    private static final String KEY_SHOW_LEGAL_DISCLAIMERS = "showLegalDisclaimers";
    private static final String KEY_LEGAL_SETTING = "legalSetting";
    private static final String KEY_LEGAL_DISCLAIMERS = "legalDisclaimers";
    
    private static final String LOGIN_PAGE = "login";
    private static final String SETTING_PATH_LEGAL = "com.ericsson.cms.neptune.legal";	
	
    private static final String KEY_USERNAME_PLACEHOLDER = "login.usernamePlaceholder";
    private static final String KEY_PASS_PLACEHOLDER = "login.passwordPlaceholder";
    private static final String KEY_TRADEMARK = "login.trademark";
    private static final String KEY_COPYRIGHT = "login.copyright";
    /**
     * The full environment name stays in "environmentNameTitle"; only "environmentName" is cut to
     * this many characters plus "...", so a 130-character name is displayed as 103 characters.
     */
    private static final int ENVIRONMENT_NAME_MAX_DISPLAY = 100;
	
	@Autowired
	private OAuthI18nService oauthI18nService;
	private ProductProperties productProperties;
	private INeptuneSettingsService neptuneSettingsService;
	private ObjectMapper objectMapper;
	
	@RequestMapping("/")
    public String homePage()
    {
        return "redirect:/login";
    }
    
    /**
     * Display login
     * @return ModelAndView
     */
    @RequestMapping(value = "/login", method = RequestMethod.GET)
    public ModelAndView loginPage(HttpServletRequest request, HttpServletResponse response)
    {
    	ModelAndView mv = new ModelAndView(LOGIN_PAGE);
    	mv.addObject("cmsVersion", productProperties.getProductInfo().get("product.version"));
    	addEnvironmentName(mv);
    	
    	String localeKey = "locale";
        String paramLocale = request.getParameter(localeKey);
        Cookie localeCookie = I18nLocaleUtil.getCookie(request.getCookies(), localeKey);
    	
        // If the cookie is valid locale and the same as parameter locale then don't updated the old locale.
        Locale locale = null;
        // The cookie is rewritten only when it is missing, holds an unlisted locale, or a
        // different listed locale arrives as a parameter. Otherwise the existing cookie is kept as
        // is.
        if (shouldUpdateLocale(localeCookie, paramLocale))
        {
            locale = getLocaleCookie(localeCookie, paramLocale, request.getLocales());
            LOGGER.debug("Setting locale to : " + locale);

            // Set locale and secure
            localeCookie = new Cookie(localeKey, locale.toString());
            localeCookie.setSecure(true);
            // One year, which is 60 * 60 * 24 * 365 = 31,536,000 seconds.
            localeCookie.setMaxAge(60 * 60 * 24 * 365);
            localeCookie.setPath("/");
            response.addCookie(localeCookie);
        }

        // Set default locale in context, if no new cookie created and no old cookie exists
        if (locale == null)
        {
            // Reached only when the existing cookie was judged valid and was not overridden, so
            // the locale comes from that cookie.
            locale = I18nLocaleUtil.readLocaleSafely(localeCookie);
        }
        localizeModelView(mv, locale);
        // The disclaimer follows the same locale as the page: the cookie, parameter or browser one.
        mv.addObject("disclaimer", getDisclaimer(locale.toString(), neptuneSettingsService.getSettingString(SETTING_PATH_LEGAL)));
        return mv;
    }
	
	/**
	 * Any failure reading or parsing the setting is logged and swallowed, so the login page still
	 * renders, just without an environment name.
	 */
	private void addEnvironmentName(ModelAndView mv) {
		try {
			String json = neptuneSettingsService.getSettingString(EnvironmentUtil.getEnvironmentNameSettingPath());
			String environmentNameTitle = EnvironmentUtil.getEnvironmentName(json);
			if (StringUtils.isNotBlank(environmentNameTitle)) {
				mv.addObject("environmentNameTitle", environmentNameTitle);
				String environmentName = environmentNameTitle;
				if(environmentName.length() > ENVIRONMENT_NAME_MAX_DISPLAY) {
					environmentName = environmentName.substring(0, ENVIRONMENT_NAME_MAX_DISPLAY) + "...";
				}
				mv.addObject("environmentName", environmentName);
			}
		} catch (Exception e) {
			LOGGER.error("get neptune setting fail", e);
		}
	}

	/**
	 * Returns "" rather than null when the setting is blank, empty, has no legal settings, or the
	 * show flag is not "true". Only IOException is caught here.
	 */
	private String getDisclaimer(String locale, String json) {
		if(StringUtils.isBlank(json)) {
			return "";
		}
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> values = objectMapper.readValue(json, Map.class);
			if(values == null || values.isEmpty()) {
				return "";
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> settings = (Map<String, Object>)values.get(KEY_LEGAL_SETTING);
			if(settings == null || settings.isEmpty()) {
				return "";
			}
			// The flag is cast to String, so the setting must store it as text such as "true".
			// Anything other than "true" (ignoring case) hides the disclaimer.
			String isShowDisclaimer = (String) settings.get(KEY_SHOW_LEGAL_DISCLAIMERS);
			if(!Boolean.parseBoolean(isShowDisclaimer)) {
				return "";
			}
			@SuppressWarnings("unchecked")
			List<Map<String, String>> arr = (List<Map<String, String>>) settings.get(KEY_LEGAL_DISCLAIMERS);
			if(arr == null || arr.isEmpty()) {
				String defaultDisclaimer = (String) settings.get(KEY_DEFAULT_LEGAL_DISCLAIMER_TEXT);
			return defaultDisclaimer == null?"":defaultDisclaimer;
			}
			// The first entry whose language equals the locale string exactly wins, so "en_US"
			// does not match "en-US". With no match, the default text is used.
			for(Map<String, String> m : arr) {
				if(StringUtils.equals(locale, m.get(KEY_LEGAL_DISCLAIMER_LANGUAGE))){
					return m.get(KEY_LEGAL_DISCLAIMER_TEXT);
				}
			}
			String defaultDisclaimer = (String) settings.get(KEY_DEFAULT_LEGAL_DISCLAIMER_TEXT);
			return defaultDisclaimer == null?"":defaultDisclaimer;
		} catch (IOException e) {
			LOGGER.error("error when fetching legal disclaimer",e);
			return "";
		}
	}

	/**
     * Answers a GWT-RPC request with HTTP status 302 so the GWT UI redirects to the login page
     * @return re-login marker
     */
    @RequestMapping(value = "/login", method = RequestMethod.GET, consumes = "text/x-gwt-rpc")
    @ResponseBody
    public String redirectForRpcRequest(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.debug("Send code 302 to redirect the login page for GWT-RPC : " + request.getContentType());
        response.setStatus(HttpStatus.FOUND.value());
        return "re-login";
    }
    
    @Autowired
	public void setProductProperties(ProductProperties productProperties) {
		this.productProperties = productProperties;
	}

    @Autowired
	public void setNeptuneSettingsService(INeptuneSettingsService neptuneSettingsService) {
		this.neptuneSettingsService = neptuneSettingsService;
	}

    @Autowired
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	/**
     * Get locale map from oauth2 service i18n storage map
     * return locale map
     */
    private Map<String, String> getLocaleMap()
    {
        Map<String, String> localeMap = new HashMap<String, String>();

        // Get available locale map.
        Map<String, String> availableLocales = oauthI18nService.getAvailableLanguageMap();
        if (availableLocales != null)
        {
            localeMap = availableLocales;
        }

        // Add default locale if not exists.
        if (!localeMap.containsKey("en_US"))
        {
            localeMap.put("en_US", "English - United States");
        }
        LOGGER.debug("Available locale: " + localeMap.toString());
        return localeMap;
    }

    /**
     * Check if cookie locale needs to be updated.
     * Cookie will be created in response if cookie is empty or request locale parameter exists
     * @param localeCookie
     * @param paramLocale
     * @return is should update locale.
     */
    private boolean shouldUpdateLocale(Cookie localeCookie, String paramLocale)
    {
        // If the cookie is valid locale and the same as parameter locale then don't update the old locale.
        Set<String> providedLocales = getLocaleMap().keySet();

        // Create cookie if invalid, expired or not exists in provide locale map
        boolean isValidLocaleCookieInProvidedLocales = localeCookie != null && I18nLocaleUtil.validateLocale(providedLocales, localeCookie.getValue());
        if (!isValidLocaleCookieInProvidedLocales)
        {
            return true;
        }

        // Override the cookie if 'locale' parameter is applied and the locale is different from cookie locale.
        boolean isValidParamLocaleNotSameAsLocaleCookie = I18nLocaleUtil.validateLocale(providedLocales, paramLocale) && !localeCookie.getValue().equals(paramLocale);
        if (isValidParamLocaleNotSameAsLocaleCookie)
        {
            return true;
        }

        return false;
    }

    /**
     * Get locale value from old cookie, locale parameter and browser preferred as below conditions:
     * cookie should only store one the valid locale value which is given by locale manager service
     * 1. return valid locale cookie
     * 2. return locale branch of the new applied locale parameter as valid value
     * 3. return first locale branch of the valid browser preferred locales
     * 4. return default locale, "en_US" if don't have any valid locale in any conditions above
     * @param localeCookie
     * @param paramLocale
     * @param browserLocales
     * @return new Locale object
     */
    private Locale getLocaleCookie(Cookie localeCookie, String paramLocale, Enumeration<Locale> browserLocales)
    {
        // Get default locale if not get it from cookie, parameter and browser preference.
        String locale = "en_US";
        String oldLocale = null;

        // Use new locale parameter, if it's defined as a valid locale.
        Set<String> providedLocales = getLocaleMap().keySet();

        // Old locale will be used if it still exists in provide locale map
        boolean isValidLocaleCookieInProvidedLocales = localeCookie != null && I18nLocaleUtil.validateLocale(providedLocales, localeCookie.getValue());
        if (isValidLocaleCookieInProvidedLocales)
        {
            locale = oldLocale = localeCookie.getValue();
        }
        
        // Override the cookie if 'locale' parameter is applied and the locale is different from cookie locale.
        boolean isValidParamLocaleNotSameAsOldLocale = I18nLocaleUtil.validateLocale(providedLocales, paramLocale) && !paramLocale.equals(oldLocale);
        if (isValidParamLocaleNotSameAsOldLocale)
        {
            locale = paramLocale;
        }
        else if (oldLocale == null && browserLocales != null)
        {
            // If there are no cookie entries, fall back to the browser locale provided it is a valid locale.
            while (browserLocales.hasMoreElements())
            {
                // Locale.toString yields forms like "fr_FR", the same underscore form as the
                // locale map keys.
                String localeTag = browserLocales.nextElement().toString();
                LOGGER.debug("browser preferred locale tag contains: " + localeTag);
                if (I18nLocaleUtil.validateLocale(providedLocales, localeTag))
                {
                	locale = localeTag;
                    break;
                }
            }
        }

        // Create locale object
        return I18nLocaleUtil.toLocale(locale);
    }

    private void localizeModelView(ModelAndView mv, Locale locale)
    {
        // The locale will be used as id in locale list on page.
        mv.addObject("localeMap", getLocaleMap());

        // Add map of keys under "login" context in localization file
        Map<String, String> keyAttributeMap = ImmutableMap.<String, String> builder()
                .put(KEY_USERNAME_PLACEHOLDER, "usernamePlaceholder")
                .put(KEY_PASS_PLACEHOLDER, "passwordPlaceholder")
                .put(KEY_TRADEMARK, "trademark")
                .put(KEY_COPYRIGHT, "copyright")
                .put("unsupported_browser_message", 	"unsupported_browser_message")
                .put("loginFailed", 		 "loginFailedMessage")
                .put("loginLockout", 		 "lockoutMessage")
                .put("sessionTimeout", 		 "sessionTimeoutMessage")
                .build();

        // Each key in this map is a message key and each value is the model attribute name the
        // page reads.
        Map<String, String> localizedMessagesMap = oauthI18nService.getLocalizedMessages(keyAttributeMap, locale);

        if (localizedMessagesMap != null)
        {
	        // support browser data
	        BrowserSupportVersion supportVersion = new BrowserSupportVersion();
	        VersionData versionData = supportVersion.loadSupportVersionData(locale);
	        // "supportedBrowser" is added after the lookup, so it is not one of the message keys
	        // above.
	        localizedMessagesMap.put("supportedBrowser", versionData.getVersionFieldText());
	        String browserMessage = localizedMessagesMap.get("unsupported_browser_message");
	        // The message is used as a MessageFormat pattern, with {0} filled by the supported
	        // version text. Quotes and braces in the translation follow MessageFormat rules.
	        localizedMessagesMap.put("unsupported_browser_message", MessageFormat.format(browserMessage, versionData.getVersionInfoText()));
        }
        mv.addAllObjects(localizedMessagesMap);
    }
}
