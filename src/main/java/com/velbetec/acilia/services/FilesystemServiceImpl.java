/*
 * Benchmarks the file system under a directory by timing phases inside a fresh "_fsTest" folder
 * and collecting one report row per phase. testFs fills an 11 MiB random buffer once, then creates
 * up to 100 subfolders of 1000 small files, reads them back, deletes them, and calls
 * writeAndReadTest for 10 MiB and 100 MiB files. Every write copies slices of that shared buffer
 * through writeFile, and every read counts bytes through readFile. Each phase is bounded by a
 * DelayedEvent that sets a flag after a time limit, and the loops poll that flag and mark the row
 * "Partial". The table reaches ctx.tables only if the run gets to the end.
 */
package com.velbetec.acilia.services;

import com.velbetec.acilia.commands.CommandContext;
import com.velbetec.acilia.commands.TableOutput;
import com.velbetec.smalltools.DelayedEvent;
import com.velbetec.smalltools.tools.AbstractBasics;
import com.velbetec.smalltools.tools.DirectoryTools;
import com.velbetec.smalltools.tools.TimeConverterTools;
import com.velbetec.smalltools.tools.TimeExecutionTools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;

@Service
public class FilesystemServiceImpl extends AbstractBasics implements FilesystemService {

    /**
     * Limit for each small-file phase; writeAndReadTest doubles it to 10 minutes for its write and
     * read rounds together.
     */
    private static final long MAX_EXECUTION_TIME_IN_MS = 5 * 60 * 1000L; // 5 min

    /**
     * Serves both as the unit for MiB/s figures and as the largest batch that writeFile copies at
     * once.
     */
    private static final int MiB = 1024 * 1024;

    /**
     * Returns false only when the path is not a directory or the base folder cannot be created;
     * failed or partial phases still end in true and show up in ctx.errors and the table.
     */
    @Override
    public boolean testFs(CommandContext ctx, String path) {
        var pathFile = new File(path);
        if (!pathFile.isDirectory()) {
            ctx.errors.accept("The path " + path + " is not a directory");
            return false;
        }

        // writeFile picks a start offset below dataArray.length minus the batch size, so the
        // buffer must be larger than 1 MiB; 11 MiB leaves 10 MiB of possible offsets for 1 MiB
        // batches.
        var dataArray = new byte[11*MiB];
        var random = new SecureRandom();
        random.nextBytes(dataArray);

        // Create the base folder
        var baseFolder = new File(pathFile, "_fsTest");
        // An existing "_fsTest" folder is removed first, because mkdirs on an already present
        // "subfolderN" returns false and would be reported as an error.
        DirectoryTools.deleteFolder(baseFolder);
        if (!DirectoryTools.createPath(baseFolder)) {
            ctx.errors.accept("Could not create the base folder " + baseFolder.getAbsolutePath());
            return false;
        }

        var reportTableOutput = new TableOutput();
        reportTableOutput.setColumnNames(List.of("Test", "Status", "Duration (ms)", "Duration", "Speed"));

        var timeExceeded = new AtomicBoolean(false);
        // The event only sets the flag; nothing is interrupted, so the loops must check
        // timeExceeded themselves.
        DelayedEvent timeExceededDelayedEvent = new DelayedEvent(MAX_EXECUTION_TIME_IN_MS, () -> timeExceeded.set(true));

        // Create lots of small subfolders and small files
        var hasErrors = new AtomicBoolean(false);

        ctx.messages.accept("Creating subfolders with small files");
        var count = new AtomicLong(0);
        var executionTimeInMs = TimeExecutionTools.measureInMs(() -> {
            // With no errors and no timeout this writes 100 × 1000 = 100,000 files of 1024 bytes
            // each.
            for (var i = 0; i < 100; ++i) {
                if (timeExceeded.get()) {
                    break;
                }

                File subFolder = new File(baseFolder, "subfolder" + i);
                // When a subfolder cannot be made, its 1000 files are skipped and the phase is
                // marked as failed.
                if (!subFolder.mkdirs()) {
                    ctx.errors.accept("Could not create subfolder " + subFolder.getAbsolutePath());
                    hasErrors.set(true);
                } else {
                    for (var j = 0; j < 1000; ++j) {
                        if (timeExceeded.get()) {
                            break;
                        }
                        File file = new File(subFolder, "file" + i + "_" + j + ".txt");
                        try {
                            writeFile(dataArray, file, 1024);
                            count.incrementAndGet();
                        } catch (Exception e) {
                            ctx.errors.accept("Error writing to file " + file.getAbsolutePath() + ": " + e.getMessage());
                            hasErrors.set(true);
                        }
                    }
                }
            }
        });
        // Cancelling stops this event from setting the shared flag later, while the read phase is
        // running with its own event.
        timeExceededDelayedEvent.cancel();
        // Speed is files per second, e.g. 100,000 files in 20,000 ms gives 5000.00 items/s.
        reportTableOutput.addRow(List.of(
                "Create subfolders with small files",
                timeExceeded.get() ? "Partial" : (hasErrors.get() ? "Failed" : "Completed"),
                String.valueOf(executionTimeInMs),
                TimeConverterTools.convertToTextFromMs(executionTimeInMs),
                "%.2f (items/s)".formatted(count.get() / (executionTimeInMs / 1000.0))));
        // Kept because count is reset for the read phase, and the delete row divides this total by
        // its own duration.
        var totalFilesCreated = count.get();

        // ---- SUBFOLDERS ----

        // Read
        timeExceeded.set(false);
        // The flag is reset and a new event started because the previous one was cancelled and the
        // flag may still be true.
        timeExceededDelayedEvent = new DelayedEvent(MAX_EXECUTION_TIME_IN_MS, () -> timeExceeded.set(true));
        hasErrors.set(false);
        ctx.messages.accept("Reading subfolders with small files");
        count.set(0);
        executionTimeInMs = TimeExecutionTools.measureInMs(() -> {
            try {
                DirectoryTools.visitFilesAndFoldersRecursively(baseFolder, file -> {
                    if (timeExceeded.get()) {
                        // Throwing is the only way out of the recursive visit. The catch below
                        // swallows it and reports any other exception from the walk.
                        throw new RuntimeException("Partial");
                    }
                    // The visit also passes folders; only regular files are read and counted.
                    if (file.isFile()) {
                        try {
                            var bytesRead = readFile(file);
                            count.incrementAndGet();
                            // Every small file was written with exactly 1024 bytes, so any other
                            // count means a short or failed write.
                            if (bytesRead != 1024) {
                                ctx.errors.accept("Read size mismatch for file: " + file.getAbsolutePath());
                                hasErrors.set(true);
                            }
                        } catch (Exception e) {
                            ctx.errors.accept("Error reading file " + file.getAbsolutePath() + ": " + e.getMessage());
                            hasErrors.set(true);
                        }
                    }
                });
            } catch (Exception e) {
                // The exception is used to break the loop once the time is exceeded
                if (!timeExceeded.get()) {
                    ctx.errors.accept("Error reading subfolders: " + e.getMessage());
                    hasErrors.set(true);
                }
            }
        });
        timeExceededDelayedEvent.cancel();
        reportTableOutput.addRow(List.of(
                "Read subfolders with small files",
                timeExceeded.get() ? "Partial" : (hasErrors.get() ? "Failed" : "Completed"),
                String.valueOf(executionTimeInMs),
                TimeConverterTools.convertToTextFromMs(executionTimeInMs),
                "%.2f (items/s)".formatted(count.get() / (executionTimeInMs / 1000.0))));

        // Deletion is timed over the whole tree in one call, and its speed uses the number of
        // files created rather than a count taken here.
        hasErrors.set(false);
        ctx.messages.accept("Deleting subfolders with small files each");
        executionTimeInMs = TimeExecutionTools.measureInMs(() -> {
            DirectoryTools.deleteFolder(baseFolder);
        });
        reportTableOutput.addRow(List.of(
                "Delete subfolders with small files",
                hasErrors.get() ? "Failed" : "Completed",
                String.valueOf(executionTimeInMs),
                TimeConverterTools.convertToTextFromMs(executionTimeInMs),
                "%.2f (items/s)".formatted(totalFilesCreated / (executionTimeInMs / 1000.0))));

        // The base folder was removed by the delete phase and must exist again before the
        // large-file files are written into it.
        if (!DirectoryTools.createPath(baseFolder)) {
            ctx.errors.accept("Could not create the base folder " + baseFolder.getAbsolutePath());
            return false;
        }

        // ---- LARGE FILE (10MiB) ----

        writeAndReadTest(ctx, baseFolder, dataArray, reportTableOutput, 10 * MiB, 1000, "10MB");

        // ---- LARGE FILE (100MiB) ----

        writeAndReadTest(ctx, baseFolder, dataArray, reportTableOutput, 100 * MiB, 1000, "100MB");

        // Delete
        DirectoryTools.deleteFolder(baseFolder);

        ctx.tables.accept(reportTableOutput);

        return true;
    }

    /**
     * Runs up to `iterations` rounds of writing one file of fileSizeInBytes, reading it back and
     * deleting it, summing write and read times separately. Both share one time limit of twice
     * MAX_EXECUTION_TIME_IN_MS, so 1000 rounds of 100 MiB usually end as "Partial" rather than
     * completing. Adds a write row and a read row to the table.
     */
    private void writeAndReadTest(CommandContext ctx, File baseFolder, byte[] dataArray, TableOutput reportTableOutput, int fileSizeInBytes, int iterations, String sizeLabel) {
        var hasErrors = new AtomicBoolean();
        var timeExceeded = new AtomicBoolean(false);
        DelayedEvent timeExceededDelayedEvent = new DelayedEvent(MAX_EXECUTION_TIME_IN_MS * 2, () -> timeExceeded.set(true));

        ctx.messages.accept("Writing and reading " + sizeLabel + " files");
        long writeTimeInMs = 0;
        long readTimeInMs = 0;
        var totalSizeWrittenInMiB = new AtomicLong(0);
        var totalSizeReadInMiB = new AtomicLong(0);

        for (var i = 0; i < iterations; i++) {
            if (timeExceeded.get()) {
                break;
            }
            // The same name is used in each round and the file is deleted at the end of it, so at
            // most one such file is on disk at a time.
            File file = new File(baseFolder, "large_file_" + sizeLabel + "_temp.dat");
            writeTimeInMs += TimeExecutionTools.measureInMs(() -> {
                try {
                    if (!timeExceeded.get()) {
                        writeFile(dataArray, file, fileSizeInBytes);
                        // Integer division, so sizes are counted in whole MiB: 10 * MiB adds 10
                        // per round.
                        totalSizeWrittenInMiB.addAndGet(fileSizeInBytes / MiB);
                    }
                } catch (Exception e) {
                    ctx.errors.accept("Error writing " + sizeLabel + " file " + file.getAbsolutePath() + ": " + e.getMessage());
                    hasErrors.set(true);
                }
            });

            // Checked again so that the read is skipped when the time ran out during the write.
            if (!timeExceeded.get()) {
                readTimeInMs += TimeExecutionTools.measureInMs(() -> {
                    try {
                        if (!timeExceeded.get()) {
                            int bytesRead = readFile(file);
                            // A short read adds fewer whole MiB, e.g. 10 MiB minus one byte adds
                            // 9.
                            totalSizeReadInMiB.addAndGet(bytesRead / MiB);
                            if (bytesRead != fileSizeInBytes) {
                                ctx.errors.accept("Read size mismatch for file: " + file.getAbsolutePath());
                                hasErrors.set(true);
                            }
                        }
                    } catch (Exception e) {
                        ctx.errors.accept("Error reading file " + file.getAbsolutePath() + ": " + e.getMessage());
                        hasErrors.set(true);
                    }
                });
            }

            // Delete the file after reading
            file.delete();
        }

        timeExceededDelayedEvent.cancel();
        // Both rows use the same hasErrors flag, so a read error also marks the write row as
        // "Failed". Speed example: 10,000 MiB written in 50,000 ms gives 200.00 MiB/s.
        reportTableOutput.addRow(List.of(
                "Write " + sizeLabel + " files",
                timeExceeded.get() ? "Partial" : (hasErrors.get() ? "Failed" : "Completed"),
                String.valueOf(writeTimeInMs),
                TimeConverterTools.convertToTextFromMs(writeTimeInMs),
                "%.2f (MiB/s)".formatted(totalSizeWrittenInMiB.get() / (writeTimeInMs / 1000.0))));
        reportTableOutput.addRow(List.of(
                "Read " + sizeLabel + " files",
                timeExceeded.get() ? "Partial" : (hasErrors.get() ? "Failed" : "Completed"),
                String.valueOf(readTimeInMs),
                TimeConverterTools.convertToTextFromMs(readTimeInMs),
                "%.2f (MiB/s)".formatted(totalSizeReadInMiB.get() / (readTimeInMs / 1000.0))));

    }

    /**
     * Reads the whole file through its channel in 1 MiB chunks. The count is an int, so files must
     * stay under 2 GiB. A mapped buffer is not used: it would hold the space of the deleted file
     * until it is garbage collected, which fills tmpfs or the disk over the iterations.
     */
    private int readFile(File file) throws Exception {
        // buffer.clear() resets the position before each read so the same 1 MiB buffer is
        // refilled; the loop ends when read returns -1 at end of file.
        int bytesRead = 0;
        try (var fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            var buffer = ByteBuffer.allocate(MiB);
            int read;
            while ((read = fileChannel.read(buffer.clear())) > 0) {
                bytesRead += read;
            }
        }
        return bytesRead;
    }

    /**
     * Writes sizeInBytes in batches of at most 1 MiB, each taken from a random offset in
     * dataArray; dataArray must be longer than the batch size. For 1024 bytes this is one write;
     * for 10 MiB it is ten writes of 1 MiB.
     */
    private void writeFile(byte[] dataArray, File file, final int sizeInBytes) throws Exception {
        var batchSize = Math.min(sizeInBytes, MiB);
        var sizeLeft = sizeInBytes;
        try (var outputStream = new FileOutputStream(file)) {
            while (sizeLeft > 0) {
                // The offset is chosen anew for every batch, so consecutive batches of a file hold
                // different slices of the buffer.
                int startPosition = new SecureRandom().nextInt(dataArray.length - batchSize);
                int bytesToWrite = Math.min(batchSize, sizeLeft);
                outputStream.write(dataArray, startPosition, bytesToWrite);
                sizeLeft -= bytesToWrite;
            }
        }
    }

}
