/*
 * Checks files duplicate, which copies each file and folder under a directory whose name contains
 * the source word to a new name with the target word. The word is also replaced in the contents,
 * in lower, upper and capitalised form. The tests cover a nested folder, line endings, a target
 * equal to the source, and a directory that does not exist.
 */
package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandFilesTest {

    @Test
    void duplicateCopiesMatchingFilesAndFoldersWithTheWordReplacedInEveryCase(@TempDir Path directory) throws Exception {
        Files.createDirectories(directory.resolve("fooModule"));
        // The source uses CRLF once; the copy is expected to have LF line endings only, and foo,
        // FOO and Foo become bar, BAR and Bar.
        Files.writeString(directory.resolve("fooModule/FooService.java"), "foo FOO fooBar FooBar getFooName\r\nend\n");
        // A file without a trailing newline is copied without one.
        Files.writeString(directory.resolve("foo.txt"), "no newline");
        // The name does not contain foo, so the file is not copied even though its content does
        // contain foo.
        Files.writeString(directory.resolve("other.txt"), "foo");

        var result = run("files", "duplicate", "foo", "bar", directory.toString());

        assertThat(result.hadError).isFalse();
        assertThat(result.errors).isEmpty();
        assertThat(directory.resolve("barModule/BarService.java")).hasContent("bar BAR barBar BarBar getBarName\nend\n");
        assertThat(directory.resolve("bar.txt")).hasContent("no newline");
        // The originals stay in place: duplicate copies rather than renames.
        assertThat(directory.resolve("fooModule/FooService.java")).exists();
        assertThat(directory.resolve("other.txt")).hasContent("foo");
        // The exact listing shows that nothing else was created in the directory.
        assertThat(directory.toFile().list()).containsExactlyInAnyOrder("fooModule", "barModule", "foo.txt", "bar.txt", "other.txt");
    }

    @Test
    void duplicateKeepsAFileWhoseTargetIsItself(@TempDir Path directory) throws Exception {
        Files.writeString(directory.resolve("foo.txt"), "foo\n");

        // With the same source and target word, each target path is the source itself; the file is
        // reported as an error and left unchanged.
        var result = run("files", "duplicate", "foo", "foo", directory.toString());

        assertThat(result.errors).containsExactly("Failed to duplicate file: foo.txt to foo.txt - the target is the source file");
        assertThat(directory.resolve("foo.txt")).hasContent("foo\n");
    }

    @Test
    void duplicateRejectsAMissingDirectory() {
        // A directory that does not exist is reported, and no files are touched.
        var result = run("files", "duplicate", "foo", "bar", "/no/such/directory");

        assertThat(result.hadError).isTrue();
        assertThat(result.errors).containsExactly("Directory does not exist: /no/such/directory");
    }

}
