package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.cell;
import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandMailTest {

    @BeforeEach
    void reset() {
        CommandRun.resetSettings();
    }

    @Test
    void configSetStoresEachPropertyAndShowHidesThePassword() {
        for (var property : new String[][] { { "from", "me@example.com" }, { "host", "127.0.0.1" }, { "port", "2525" }, { "username", "me" }, { "password", "secret" },
                { "enable-starttls", "true" }, { "enable-ssl", "yes" } }) {
            var set = run("mail", "config", "set", property[0], property[1]);
            assertThat(set.hadError).as(property[0]).isFalse();
        }

        var show = run("mail", "config", "show");
        assertThat(show.hadError).isFalse();
        var table = show.tables.getFirst();
        assertThat(cell(table, "From", 1)).isEqualTo("me@example.com");
        assertThat(cell(table, "Host", 1)).isEqualTo("127.0.0.1");
        assertThat(cell(table, "Port", 1)).isEqualTo("2525");
        assertThat(cell(table, "Username", 1)).isEqualTo("me");
        assertThat(cell(table, "Password", 1)).isEqualTo("********");
        assertThat(cell(table, "Enable STARTTLS", 1)).isEqualTo("true");
        assertThat(cell(table, "Enable SSL", 1)).isEqualTo("false");
    }

    @Test
    void configSetRejectsAnInvalidPortAndAnUnknownPropertyWithoutSaving() {
        var port = run("mail", "config", "set", "port", "abc");
        assertThat(port.hadError).isTrue();
        assertThat(port.errors).containsExactly("Invalid port number: abc");

        var unknown = run("mail", "config", "set", "colour", "red");
        assertThat(unknown.hadError).isTrue();
        assertThat(unknown.errors.getFirst()).isEqualTo("Unknown property: colour");

        assertThat(cell(run("mail", "config").tables.getFirst(), "Port", 1)).isEqualTo("not set");
    }

}
