/*
 * The key and secret that EarlyService.connect posts to the sign-in endpoint in exchange for the
 * bearer token used by later calls.
 */
package com.velbetec.acilia.services.model.config;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

public class ConfigEarly extends AbstractApiBase {

    private String apiKey;
    private String apiSecret;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

}
