package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import com.velbetec.acilia.services.ConfigServiceImpl;
import com.velbetec.acilia.services.model.config.ConfigAIImageGeneration;
import com.velbetec.acilia.services.model.config.ConfigAILLM;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandAITest {

    @BeforeEach
    void reset() {
        CommandRun.resetSettings();
    }

    @Test
    void configSavesTheImageAndTheLlmEndpointsApart() {
        assertThat(run("ai", "image", "config", "http://image", "image-key", "image-model").hadError).isFalse();
        assertThat(run("ai", "llm", "config", "http://llm", "llm-key").hadError).isFalse();

        var image = new ConfigServiceImpl().load("ai-image-generation.json", ConfigAIImageGeneration.class);
        assertThat(image.getUrl()).isEqualTo("http://image");
        assertThat(image.getKey()).isEqualTo("image-key");
        assertThat(image.getModel()).isEqualTo("image-model");
        var llm = new ConfigServiceImpl().load("ai-llm.json", ConfigAILLM.class);
        assertThat(llm.getUrl()).isEqualTo("http://llm");
        assertThat(llm.getKey()).isEqualTo("llm-key");
        assertThat(llm.getModel()).isNull();
    }

}
