/*
 * Reads the sign-on setting as JSON text from the settings service and parses it anew on every
 * call; nothing is cached here.
 */
package com.sysavio.neptune.sso.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.neptune.configuration.settings.service.INeptuneSettingsService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The single sign-on settings.
 */
public class SettingsService {
    private static final String SETTING_PATH_SSO = "com.ericsson.cms.neptune.sso";
    private static final String KEY_PROVIDER_MAX_LOGIN_ATTEMPTS = "providerMaxLoginAttempts";

    private INeptuneSettingsService neptuneSettingsService;
    private ObjectMapper objectMapper;

    /**
     * @return how many failed logins a user may have before the next sign-in locks the user out
     */
    public int getProviderMaxLoginAttempts() {
        try {
            // Parses the text and reads the providerMaxLoginAttempts member:
            // {"providerMaxLoginAttempts":3} gives 3. asInt also turns a numeric string such as
            // "3" into 3.
            return objectMapper.readTree(neptuneSettingsService.getSettingString(SETTING_PATH_SSO))
                    .get(KEY_PROVIDER_MAX_LOGIN_ATTEMPTS).asInt();
        } catch (JsonProcessingException e) {
            // A malformed setting becomes an unchecked IllegalStateException naming the path, so
            // callers need no throws clause.
            throw new IllegalStateException("unreadable setting " + SETTING_PATH_SSO, e);
        }
    }

    @Autowired
    public void setNeptuneSettingsService(INeptuneSettingsService neptuneSettingsService) {
        this.neptuneSettingsService = neptuneSettingsService;
    }

    @Autowired
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }
}
