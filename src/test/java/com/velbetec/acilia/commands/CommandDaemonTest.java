/*
 * Starts the daemon command inside this JVM and checks that it answers HTTP on port 5456 with the
 * Vaadin console page. A SpringApplication hook around the run records the application context
 * once it has started. The finally block closes that context, which stops the server and frees the
 * port.
 */
package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;

class CommandDaemonTest {

    @Test
    void daemonServesTheConsoleOnPort5456() throws Exception {
        CommandRun.resetSettings();
        // An extra argument makes daemon fail, with the bare usage line daemon as its only error.
        assertThat(run("daemon", "now").errors).containsExactly("daemon");

        // The daemon keeps no handle on its context: the hook catches it, so the test can close it.
        var context = new AtomicReference<ConfigurableApplicationContext>();
        // withHook applies the listener to the SpringApplication instances created while the
        // supplier runs, and returns that supplier's result.
        var daemon = SpringApplication.withHook(application -> new SpringApplicationRunListener() {
            @Override
            public void started(ConfigurableApplicationContext started, Duration timeTaken) {
                context.set(started);
            }
        }, () -> run("daemon"));
        try (var client = HttpClient.newHttpClient()) {
            assertThat(daemon.hadError).isFalse();
            assertThat(daemon.messages).containsExactly("Starting the daemon on port 5456");
            // The port is fixed, so this request reaches the daemon started just above.
            var page = client.send(HttpRequest.newBuilder(URI.create("http://localhost:5456/")).build(), HttpResponse.BodyHandlers.ofString());
            assertThat(page.statusCode()).isEqualTo(200);
            // The page references the Vaadin build folder, which shows that the console UI is
            // being served.
            assertThat(page.body()).contains("./VAADIN/build/");
        } finally {
            // The context is still null if startup never reached the started callback. Closing it
            // shuts the web server down.
            if (context.get() != null) {
                context.get().close();
            }
        }
    }

}
