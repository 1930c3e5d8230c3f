/*
 * Runs Acilia's main class in a fresh JVM, using this JVM's java binary and classpath, and checks
 * the exit code together with the standard output and error text. The tests cover the help printed
 * for a missing or unknown command and the column alignment of a printed table.
 */
package com.velbetec.acilia;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AciliaTest {

    /**
     * Exit code plus everything the child wrote to standard output and to standard error, each
     * decoded as UTF-8.
     */
    private record Result(int exitCode, String out, String err) {
    }

    private static Result acilia(String... args) throws Exception {
        // Starts the same java executable with the test classpath and Acilia as the main class;
        // the given arguments follow as the command line.
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), Acilia.class.getName()));
        command.addAll(List.of(args));
        var process = new ProcessBuilder(command).start();
        var out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        var err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // Both streams are read to their end before waitFor, so the exit code belongs to a process
        // that has finished writing.
        return new Result(process.waitFor(), out, err);
    }

    @Test
    void noOrUnknownCommandPrintsTheHelpAndFails() throws Exception {
        // No arguments and an unknown word behave alike: exit code 1, nothing on standard output,
        // and the command list on standard error.
        for (var result : List.of(acilia(), acilia("bogus"))) {
            assertThat(result.exitCode()).isEqualTo(1);
            assertThat(result.out()).isEmpty();
            assertThat(result.err()).contains("daemon\n", "url-check list\n", "files duplicate <sourceWord> <targetWord> <directory>\n");
        }
    }

    @Test
    void tablesAreAlignedUnderTheirHeaderAndSuccessExitsWithZero() throws Exception {
        // mail config show with no saved mail settings prints a two-column table in which each
        // column is padded to its widest cell and underlined with dashes.
        var result = acilia("mail", "config", "show");

        assertThat(result.exitCode()).isZero();
        assertThat(result.out()).contains("""
                Property         Value
                ---------------  -------
                From             not set
                Host             not set
                """);
    }

}
