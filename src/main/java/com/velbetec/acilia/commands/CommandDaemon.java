/*
 * Starts the daemon as a Spring Boot application when "daemon" is given with no further arguments,
 * loading its settings from daemon-application.properties on the classpath.
 */
package com.velbetec.acilia.commands;

import com.velbetec.acilia.daemon.AciliaVaadinApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

public class CommandDaemon {

    public static void execute(CommandContext ctx) {
        // Any extra argument is rejected with usage.
        if (!ctx.args.isEmpty()) {
            showHelp(ctx);
            return;
        }

        ctx.hadError = false;
        ctx.messages.accept("Starting the daemon on port 5456");

        try {
            // Building and running both sit inside the try, so an exception from either is
            // reported and sets hadError back to true after the earlier clear.
            SpringApplication app = new SpringApplicationBuilder(AciliaVaadinApplication.class)
                    .properties(Collections.singletonMap("spring.config.location", "classpath:daemon-application.properties"))
                    .build();
            app.run();
        } catch (Exception e) {
            ctx.errors.accept("Failed to start daemon: " + e.getMessage());
            ctx.hadError = true;
        }

    }

    static List<String> showHelp() {
        var helpText = new ArrayList<String>();
        helpText.add("daemon");
        return helpText;
    }

    static void showHelp(CommandContext ctx) {
        for (var line : showHelp()) {
            ctx.errors.accept(line);
        }
    }

}
