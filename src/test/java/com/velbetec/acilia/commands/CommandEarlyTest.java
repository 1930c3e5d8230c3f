package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import com.velbetec.acilia.services.ConfigServiceImpl;
import com.velbetec.acilia.services.model.config.ConfigEarly;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandEarlyTest {

    @BeforeEach
    void reset() {
        CommandRun.resetSettings();
    }

    @Test
    void configNeedsExactlyTheKeyAndTheSecret() {
        assertThat(run("early", "config", "key", "secret").hadError).isFalse();
        var config = new ConfigServiceImpl().load("early.json", ConfigEarly.class);
        assertThat(config.getApiKey()).isEqualTo("key");
        assertThat(config.getApiSecret()).isEqualTo("secret");

        var extra = run("early", "config", "other", "secret", "extra");
        assertThat(extra.hadError).isTrue();
        assertThat(extra.errors.getFirst()).isEqualTo("early config <apiKey> <apiSecret>");
        assertThat(new ConfigServiceImpl().load("early.json", ConfigEarly.class).getApiKey()).isEqualTo("key");
    }

}
