/*
 * Gives the setting path of the environment name and pulls the name out of that setting's JSON
 * text; the caller fetches the text itself.
 */
package com.sysavio.neptune.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads the environment name setting.
 */
public final class EnvironmentUtil {
    private static final String SETTING_PATH_ENVIRONMENT = "com.ericsson.cms.neptune.environment";
    private static final String KEY_ENVIRONMENT_NAME = "environmentName";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private EnvironmentUtil() {
    }

    public static String getEnvironmentNameSettingPath() {
        return SETTING_PATH_ENVIRONMENT;
    }

    /**
     * @return the environment name in the setting's JSON, or null when it has none
     */
    public static String getEnvironmentName(String json) throws IOException {
        JsonNode name = MAPPER.readTree(json).get(KEY_ENVIRONMENT_NAME);
        // asText gives the raw text without quotes: {"environmentName":"Lab"} gives Lab and {}
        // gives null. Malformed JSON throws from readTree.
        return name == null ? null : name.asText();
    }
}
