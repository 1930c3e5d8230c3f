/*
 * Drives the mail command through CommandRun against a GreenMail SMTP server that accepts only
 * user "me" with password "secret". Each test starts from emptied settings and stores properties
 * with "mail config set". It then either reads them back through the settings table or sends the
 * test mail, checking what the server received or the exact error text.
 */
package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.cell;
import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class CommandMailTest {

    /**
     * dynamicPort lets the server bind a free port, so the send test reads the port back from the
     * server rather than assuming one.
     */
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("me", "secret"));

    @BeforeEach
    void reset() {
        // Deletes the settings and history folders so a value set in one test cannot leak into the
        // next; the later "not set" and "host is not configured" checks depend on this.
        CommandRun.resetSettings();
    }

    @Test
    void configSetStoresEachPropertyAndShowHidesThePassword() {
        // Values go in as the strings a user would type; "yes" for SSL is accepted without error
        // but reads back as false below, so it is not taken as true.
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
        // The stored password is masked in the table rather than shown.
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

        // Running "mail config" with no subcommand also yields the settings table; Port still
        // reading "not set" shows the rejected value was not stored.
        assertThat(cell(run("mail", "config").tables.getFirst(), "Port", 1)).isEqualTo("not set");
    }

    @Test
    void testSendsTheTestMailAuthenticatedToTheGivenAddress() throws Exception {
        run("mail", "config", "set", "host", "127.0.0.1");
        run("mail", "config", "set", "port", String.valueOf(greenMail.getSmtp().getPort()));
        run("mail", "config", "set", "from", "acilia@example.com");
        run("mail", "config", "set", "username", "me");
        // The wrong password makes the server refuse the login; 535 is the SMTP reply code for
        // failed authentication, and the command keeps it in its error text.
        run("mail", "config", "set", "password", "wrong");
        var refused = run("mail", "test", "you@example.com");
        assertThat(refused.hadError).isTrue();
        assertThat(refused.errors.getFirst()).startsWith("Failed to send test email: ").contains("535");

        run("mail", "config", "set", "password", "secret");
        var result = run("mail", "test", "you@example.com");

        assertThat(result.hadError).isFalse();
        assertThat(result.messages).containsExactly("Sending test email to you@example.com...", "Test email sent successfully! Check your inbox.");
        // Exactly one message arrives, so the refused attempt delivered nothing.
        var received = greenMail.getReceivedMessages();
        assertThat(received).hasSize(1);
        assertThat(received[0].getAllRecipients()).extracting(Object::toString).containsExactly("you@example.com");
        assertThat(received[0].getFrom()).extracting(Object::toString).containsExactly("acilia@example.com");
        assertThat(received[0].getSubject()).isEqualTo("Acilia Mail Test");
        assertThat(GreenMailUtil.getBody(received[0])).startsWith("This is a test email from Acilia.");
    }

    @Test
    void testFailsWithoutAHostOrAServer() throws Exception {
        var noHost = run("mail", "test", "you@example.com");
        assertThat(noHost.hadError).isTrue();
        assertThat(noHost.errors).containsExactly("Mail host is not configured. Use 'mail config set host <hostname>' to configure it.");

        run("mail", "config", "set", "host", "127.0.0.1");
        // Port 0 gives a free port that stays reserved only inside the try block; once the socket
        // closes nothing listens there, so the send cannot connect.
        try (var socket = new ServerSocket(0)) {
            run("mail", "config", "set", "port", String.valueOf(socket.getLocalPort()));
        }
        var closed = run("mail", "test", "you@example.com");
        assertThat(closed.hadError).isTrue();
        assertThat(closed.errors.getFirst()).startsWith("Failed to send test email: Couldn't connect to host");
    }

}
