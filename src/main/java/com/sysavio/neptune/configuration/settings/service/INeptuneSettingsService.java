/*
 * Gives the JSON text of a setting by its path; having one method, it can be written as a lambda.
 */
package com.sysavio.neptune.configuration.settings.service;

public interface INeptuneSettingsService {

    /**
     * @param path the setting path, such as "com.ericsson.cms.neptune.legal"
     * @return the JSON text stored under the path, or null when there is none
     */
    String getSettingString(String path);
}
