/*
 * Runs the "test fs" command on one real directory and one plain file, checking that only the
 * directory is measured and the file is reported as an error.
 */
package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import com.velbetec.smalltools.tools.DirectoryTools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandTestTest {

    /**
     * Runs on tmpfs so that it stays short.
     */
    @Test
    void fsMeasuresEachDirectoryAndRejectsOtherPaths() throws Exception {
        // The folder is created under /dev/shm, so the test needs a host with that mount.
        var directory = Files.createTempDirectory(Path.of("/dev/shm"), "acilia-fs");
        var file = Files.createFile(directory.resolve("file"));
        try {
            var result = run("test", "fs", directory.toString(), file.toString());

            // hadError comes from the file alone; the directory still gets its single table, with
            // every step marked Completed.
            assertThat(result.hadError).isTrue();
            assertThat(result.tables).hasSize(1);
            assertThat(result.tables.getFirst().getRows()).extracting(List::getFirst).containsExactly("Create subfolders with small files", "Read subfolders with small files",
                    "Delete subfolders with small files", "Write 10MB files", "Read 10MB files", "Write 100MB files", "Read 100MB files");
            assertThat(result.tables.getFirst().getRows()).allSatisfy(row -> assertThat(row.get(1)).isEqualTo("Completed"));
            assertThat(result.messages).contains("Filesystem test for path " + directory + " completed successfully");
            assertThat(result.errors).containsExactly("The path " + file + " is not a directory", "Filesystem test for path " + file + " failed");
            // Only the file created above remains, so the command removes its own subfolders and
            // large files after measuring.
            assertThat(directory.toFile().list()).containsExactly("file");
        } finally {
            DirectoryTools.deleteFolder(directory.toFile());
        }
    }

}
