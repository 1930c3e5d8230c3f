/*
 * Holds the chat endpoint base url, API key and model read from ai-llm.json; generateLLMResponse
 * builds its OpenAI client from url and key and sets the model as the default option.
 */
package com.velbetec.acilia.services.model.config;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

public class ConfigAILLM extends AbstractApiBase {

    private String url;
    private String key;
    private String model;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

}
