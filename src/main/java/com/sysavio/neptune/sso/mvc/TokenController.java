/*
 * Validates an OAuth access token passed as the access_token request parameter and answers with a
 * JSON TokenInfo. The token is looked up in the injected TokenStore. A live token yields its user,
 * client id, scope and seconds left. An expired token yields error code 2. A missing parameter or
 * an unknown token falls through to error code 1.
 */
package com.sysavio.neptune.sso.mvc;

import com.ericsson.neptune.security.authprovider.TokenInfo;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.util.Map;

import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/*
 * Provides a page for validating token.
 */

@Controller
public class TokenController {

    /**
     * Assigned only through setTokenStore, which must run before any request is handled.
     */
    private TokenStore tokenStore;
    
    /**
     * Numeric codes sent in the error_code field, paired with the two messages below.
     */
    private final static int ERROR_CODE_INVALID_TOKEN = 1;
    private final static int ERROR_CODE_EXPIRED_TOKEN = 2;

    private final static String ERROR_MESSAGE_INVALID_TOKEN = "Invalid Token";

    private final static String ERROR_MESSAGE_EXPIRED_TOKEN = "Expired Token";
      
    @RequestMapping(value = "/oauth/validate", produces = "application/text;charset=UTF-8")
    @ResponseBody
	public String validateAccessToken(@RequestParam Map<String, String> parameters) throws JsonMappingException,
			Exception {

		String tokenValue = parameters.get("access_token");
		TokenInfo tokenInfo = new TokenInfo();
		if (tokenValue != null) {
			OAuth2AccessToken accessToken = tokenStore.readAccessToken(tokenValue);
			if (accessToken != null) {
				// Only an unexpired token reaches the store's authentication lookup.
				if (!accessToken.isExpired()) {
					// The user and the client are read from the authentication stored with the token.
					OAuth2Authentication authentication = tokenStore.readAuthentication(accessToken);
					tokenInfo.setUser_name(authentication.getName());
					tokenInfo.setClient_id(authentication.getOAuth2Request().getClientId());
					tokenInfo.setScope(accessToken.getScope());
					// Remaining lifetime in seconds, as reported by the stored token.
					tokenInfo.setExpires_in(accessToken.getExpiresIn());
					return tokenInfo.toJson();
				} else {
					tokenInfo.setError_code(ERROR_CODE_EXPIRED_TOKEN);
					tokenInfo.setError_message(ERROR_MESSAGE_EXPIRED_TOKEN);
					return tokenInfo.toJson();
				}
			}
		}

		// Reached when the parameter is absent or the store returns no token for it.
		tokenInfo.setError_code(ERROR_CODE_INVALID_TOKEN);
		tokenInfo.setError_message(ERROR_MESSAGE_INVALID_TOKEN);

		return tokenInfo.toJson();
	}
	
	public void setTokenStore(TokenStore tokenStore) {
		this.tokenStore = tokenStore;
	}
}
