/*
 * Runs the url-check command against a JDK HttpServer on a free local port, plus a URL on a port
 * where nothing listens. The server answers 500 for /fail and 200 for every other path. Settings
 * and history are cleared before each test. The tests check the per-URL result tables, the history
 * and config JSON files the command writes, and the add, list, remove and set subcommands.
 */
package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.cell;
import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import com.velbetec.acilia.services.model.config.ConfigUrlCheck;
import com.velbetec.acilia.services.model.history.HistoryUrlCheckRecent;
import com.velbetec.smalltools.tools.JsonTools;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandUrlCheckTest {

    private static HttpServer server;
    private static String okUrl;
    private static String failingUrl;
    private static String closedUrl;

    @BeforeAll
    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends no body and the exchange closes at once, so a check sees only
            // the status code.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        okUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        failingUrl = okUrl + "fail";
        // The port is free while this socket holds it and unused once it closes, so checking
        // closedUrl gets its connection refused.
        try (var socket = new ServerSocket(0)) {
            closedUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        CommandRun.resetSettings();
    }

    @Test
    void checkGivenUrlsShowsEachResultAndRecordsIt() {
        var result = run("url-check", okUrl, failingUrl, closedUrl);

        // One unreachable URL sets hadError even though another passes; each URL given on the
        // command line gets its own one-row table of status, URL and detail.
        assertThat(result.hadError).isTrue();
        assertThat(result.tables).hasSize(3);
        assertThat(result.tables.get(0).getRows()).containsExactly(List.of("OK", okUrl, "Reachable"));
        assertThat(result.tables.get(1).getRows()).containsExactly(List.of("ERROR", failingUrl, "Not reachable - HTTP Status: 500 Internal Server Error"));
        assertThat(cell(result.tables.get(2), "ERROR", 2)).startsWith("Not reachable - ").contains("refused");

        // The file path is the environment value with the file name appended directly, so that
        // value must end with a path separator.
        var history = JsonTools.readFromFile(System.getenv("ACILIA_HISTORY_DIR") + "url-check-recent.json", HistoryUrlCheckRecent.class);
        assertThat(history.getUrlChecks()).containsOnlyKeys(okUrl, failingUrl, closedUrl);
        var failing = history.getUrlChecks().get(failingUrl);
        assertThat(failing.isReachable()).isFalse();
        assertThat(failing.getStatusCode()).isEqualTo(500);
        // The check date is taken at run time, so it falls within the last minute.
        assertThat(failing.getCheckDate()).isAfter(LocalDateTime.now().minusMinutes(1));

        // With only the reachable URL the run has no error, so hadError above came from the
        // failing URLs alone.
        assertThat(run("url-check", okUrl).hadError).isFalse();
    }

    @Test
    void savedUrlsAreAddedListedCheckedAndRemoved() {
        // With nothing saved, a bare url-check only prints a notice.
        assertThat(run("url-check").messages).containsExactly("No URLs saved to check");

        var add = run("url-check", "add", okUrl, failingUrl);
        assertThat(add.hadError).isFalse();
        assertThat(add.messages).containsExactly("Added 2 URL(s) to the list");
        // Adding a URL already in the list changes nothing and gets its own message rather than a
        // count of zero.
        assertThat(run("url-check", "add", okUrl).messages).containsExactly("No new URLs added (all were already in the list)");

        var list = run("url-check", "list");
        assertThat(list.hadError).isFalse();
        assertThat(list.tables.getFirst().getRows()).containsExactly(List.of(okUrl), List.of(failingUrl));

        // Checking the saved list puts both results, in saved order, as rows of the first table.
        var check = run("url-check");
        assertThat(check.hadError).isTrue();
        assertThat(check.tables.getFirst().getRows()).extracting(List::getFirst).containsExactly("OK", "ERROR");

        var remove = run("url-check", "remove", failingUrl);
        assertThat(remove.hadError).isFalse();
        assertThat(remove.messages).containsExactly("Removed 1 URL(s) from the list");
        // After the failing URL is removed only the reachable one is checked, so there is no
        // error.
        assertThat(run("url-check").hadError).isFalse();
    }

    @Test
    void setCheckStoresTheIntervalAndTheNotificationEmail() {
        var every = run("url-check", "set", "check", "every", "minutes", "5");
        assertThat(every.hadError).isFalse();
        assertThat(every.messages).containsExactly("Set URL check frequency to every 5 minutes");
        var email = run("url-check", "set", "check", "email", "notifications", "a@b.c");
        assertThat(email.hadError).isFalse();

        // The config file path is built the same way as the history path.
        var config = JsonTools.readFromFile(System.getenv("ACILIA_CONFIG_DIR") + "url-check.json", ConfigUrlCheck.class);
        assertThat(config.getCheckEveryMinutes()).isEqualTo(5);
        assertThat(config.getNotificationEmail()).isEqualTo("a@b.c");

        // Zero switches periodic checking off and stores null as the interval rather than 0.
        assertThat(run("url-check", "set", "check", "every", "minutes", "0").messages).containsExactly("Disabled periodic URL checking");
        config = JsonTools.readFromFile(System.getenv("ACILIA_CONFIG_DIR") + "url-check.json", ConfigUrlCheck.class);
        assertThat(config.getCheckEveryMinutes()).isNull();

        // A value that is not a whole number is rejected with an error naming it.
        var invalid = run("url-check", "set", "check", "every", "minutes", "five");
        assertThat(invalid.hadError).isTrue();
        assertThat(invalid.errors.getFirst()).isEqualTo("Invalid number format for minutes: five");
    }

}
