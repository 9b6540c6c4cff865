/*
 * Carries the answer to a token check and writes it as JSON through one shared ObjectMapper.
 * Fields are detected directly and there are no getters, so the JSON keys are the field names as
 * written, such as user_name. A caller fills either the token fields or the error fields through
 * the setters, then calls toJson.
 */
package com.ericsson.neptune.security.authprovider;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;

/**
 * What /oauth/validate tells of a token: its user, client, scope and lifetime, or an error.
 * Fields that are not set are left out of the JSON.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_NULL)
public class TokenInfo {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String user_name;
    private String client_id;
    private Set<String> scope;
    /**
     * Boxed so that an unset value stays null and is dropped; the int setters box it. An error
     * answer thus carries only error_code and error_message.
     */
    private Integer expires_in;
    private Integer error_code;
    private String error_message;

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setScope(Set<String> scope) {
        this.scope = scope;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }

    public String toJson() throws JsonProcessingException {
        return MAPPER.writeValueAsString(this);
    }
}
