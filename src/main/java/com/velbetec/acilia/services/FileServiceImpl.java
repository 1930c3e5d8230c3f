package com.velbetec.acilia.services;

import com.velbetec.acilia.commands.CommandContext;
import com.velbetec.smalltools.tools.AbstractBasics;
import com.velbetec.smalltools.tools.DirectoryTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Duplicates files and folders whose relative path contains a word, writing copies with that word
 * replaced in both the path and the file contents.
 */
@Service
public class FileServiceImpl extends AbstractBasics implements FileService {

    /**
     * Only entries whose relative path contains the source word, ignoring case, are copied; other
     * files are left out. An entry inside a matching folder matches through the folder name, and
     * an existing target file is truncated by PrintWriter.
     */
    @Override
    public void duplicate(final CommandContext ctx, final String sourceWord, final String targetWord, final File directory) {
        // Find all files and directories that match the source word
        final List<String> filesToDuplicate = DirectoryTools.listFilesAndFoldersRecursively(directory, false) //
                .stream() //
                .filter(file -> file.toLowerCase().contains(sourceWord.toLowerCase())) //
                .toList();

        // For each file, create a new file with the source word replaced by the target word
        for (final var sourcePath : filesToDuplicate) {
            // Every occurrence in the relative path is replaced, folder names included, so
            // 'foo/fooBar.txt' with 'foo' to 'bar' becomes 'bar/barBar.txt'.
            final var targetPath = replaceAllCaseInsensitive(sourcePath, sourceWord, targetWord);
            final var sourceFile = new File(directory, sourcePath);
            final var targetFile = new File(directory, targetPath);

            logger.info("Duplicate {} to {}", sourcePath, targetPath);
            ctx.messages.accept("Duplicate " + sourcePath + " to " + targetPath);

            if (sourceFile.isDirectory()) {
                // Create the target directory
                logger.info("Creating the target directory {}", targetPath);
                ctx.messages.accept("Creating the target directory " + targetPath);
                // Folders are only created, not copied; their contents are handled as separate
                // entries.
                DirectoryTools.createPath(targetFile);
                continue;
            }

            // A target that is the source itself (the same word, or a file system that ignores
            // case) would be emptied by PrintWriter before it is read, so it is left as it is.
            try {
                if (targetFile.exists() && Files.isSameFile(sourceFile.toPath(), targetFile.toPath())) {
                    ctx.errors.accept("Failed to duplicate file: " + sourcePath + " to " + targetPath + " - the target is the source file");
                    continue;
                }
            } catch (final IOException e) {
                ctx.errors.accept("Failed to duplicate file: " + sourcePath + " to " + targetPath + " - " + e.getMessage());
                continue;
            }

            logger.info("Opening the files {} and {}", sourcePath, targetPath);
            ctx.messages.accept("Opening the files " + sourcePath + " and " + targetPath);

            // PrintWriter does not create missing parent folders, so a target whose folder does
            // not exist yet fails here and is reported through ctx.errors. Both streams use the
            // default charset.
            try (final var reader = new BufferedReader(new FileReader(sourceFile));
                    final var out = new PrintWriter(targetFile);) {

                String line;
                var isFirstLine = true;
                // readLine strips '\n', '\r' and '\r\n', and lines are rejoined with println, so
                // every separator becomes the platform one: 'a\r\nb' on Linux is written as
                // 'a\nb'.
                while ((line = reader.readLine()) != null) {
                    if (!isFirstLine) {
                        out.println();
                    } else {
                        isFirstLine = false;
                    }

                    final var replacedLine = replaceAllCaseInsensitive(line, sourceWord, targetWord);
                    out.print(replacedLine);
                }

                // Check if the source file ends with a newline
                try {
                    // readLine loses the final terminator, so one is added back when the source's
                    // last byte is '\n' or '\r'. A failure here only warns and keeps the copy
                    // without it.
                    final var fileLength = sourceFile.length();
                    if (fileLength > 0) {
                        try (final var raf = new RandomAccessFile(sourceFile, "r")) {
                            raf.seek(fileLength - 1);
                            final byte lastByte = raf.readByte();
                            if (lastByte == '\n' || lastByte == '\r') {
                                out.println();
                            }
                        }
                    }
                } catch (final Exception e) {
                    logger.warn("Failed to check if file ends with newline: " + e.getMessage());
                    ctx.messages.accept("Warning: Failed to check if file ends with newline: " + e.getMessage());
                }
            } catch (final Exception e) {
                // A failure on one file is reported and the loop continues with the next entry.
                logger.error("Failed to duplicate file: " + sourcePath + " to " + targetPath, e);
                ctx.errors.accept("Failed to duplicate file: " + sourcePath + " to " + targetPath + " - " + e.getMessage());
            }
            // Logged even when the copy above failed.
            logger.info("Done duplicating {} to {}", sourcePath, targetPath);
            ctx.messages.accept("Done duplicating " + sourcePath + " to " + targetPath);

        }
    }

    /**
     * Replace all occurrences of a word in a string, case-insensitive
     * 
     * @param line       the string to replace in
     * @param sourceWord the word to replace
     * @param targetWord the word to replace with
     * @return the string with all occurrences replaced
     */
    protected String replaceAllCaseInsensitive(final String line, final String sourceWord, final String targetWord) {
        // Null arguments or an empty source word return the line unchanged; an empty word would
        // match at every index without ever advancing lastIndex.
        if (line == null || sourceWord == null || targetWord == null) {
            return line;
        }
        if (sourceWord.isEmpty()) {
            return line;
        }

        final var result = new StringBuilder();
        var lastIndex = 0;
        // Indexes found in the lowercased copy slice the original line, which relies on
        // toLowerCase keeping each character at the same index.
        var index = line.toLowerCase().indexOf(sourceWord.toLowerCase());

        while (index != -1) {
            // Append the text between the last match and this match
            result.append(line, lastIndex, index);

            // Get the actual matched text with original case
            final var actualMatch = line.substring(index, index + sourceWord.length());

            // Special handling for camel/pascal case
            // Check if this might be part of a camel/pascal case word
            boolean isPartOfCamelCase = false;
            var fullWord = "";

            // Look for word boundaries to determine if we're in a camel/pascal case word
            if ((index > 0 && Character.isLetter(line.charAt(index - 1))) || (index + sourceWord.length() < line.length() && Character.isLetter(line.charAt(index + sourceWord.length())))) {
                // We're in the middle of a word, so this might be camel/pascal case
                // Get the full word to check
                var wordStart = index;
                while (wordStart > 0 && Character.isLetter(line.charAt(wordStart - 1))) {
                    wordStart--;
                }

                var wordEnd = index + sourceWord.length();
                while (wordEnd < line.length() && Character.isLetter(line.charAt(wordEnd))) {
                    wordEnd++;
                }

                fullWord = line.substring(wordStart, wordEnd);
                isPartOfCamelCase = isCamelOrPascalCase(fullWord);
            }

            String replacement;
            // Inside a camel or Pascal word, the match's first letter picks the case at the word's
            // start; elsewhere the target is capitalized. With 'foo' to 'bar', 'fooName' gives
            // 'barName' and 'getFooName' gives 'getBarName'.
            if (isPartOfCamelCase) {
                // Check if this is the start of a camelCase word
                final var isAtStart = (index == 0 || !Character.isLetter(line.charAt(index - 1)));

                if (isAtStart) {
                    // Check if it's supposed to be uppercase (PascalCase) or lowercase (camelCase)
                    if (Character.isUpperCase(actualMatch.charAt(0))) {
                        replacement = capitalizeFirstLetter(targetWord);
                    } else {
                        replacement = lowercaseFirstLetter(targetWord);
                    }
                } else {
                    // If it's in the middle, use uppercase first letter
                    replacement = capitalizeFirstLetter(targetWord);
                }
            } else {
                // Standard case - preserve original case pattern
                replacement = preserveCase(actualMatch, targetWord);
            }
            result.append(replacement);

            // Update the last index and find the next match
            lastIndex = index + sourceWord.length();
            // Search resumes after the match, so matches never overlap: 'aaa' with 'aa' replaces
            // only the first two characters.
            index = line.toLowerCase().indexOf(sourceWord.toLowerCase(), lastIndex);
        }

        // Append the remaining text
        result.append(line.substring(lastIndex));

        return result.toString();
    }

    /**
     * Preserve the case pattern of the original string when replacing with a new string
     *
     * @param original    the original string with the case pattern to preserve
     * @param replacement the replacement string
     * @return the replacement string with the same case pattern as the original
     */
    private String preserveCase(final String original, final String replacement) {
        if (original.isEmpty() || replacement.isEmpty()) {
            return replacement;
        }

        // Check if the original is all uppercase
        if (original.equals(original.toUpperCase())) {
            // Checked before lowercase, so a match with no letters, such as '-', counts as
            // uppercase and uppercases the replacement.
            return replacement.toUpperCase();
        }

        // Check if the original is all lowercase
        if (original.equals(original.toLowerCase())) {
            return replacement.toLowerCase();
        }

        // Check for camel case or pascal case pattern
        if (isCamelOrPascalCase(original)) {
            // Only the first letter of the match decides here: 'fOo' to 'barbaz' gives 'barbaz'.
            final var startsWithUppercase = Character.isUpperCase(original.charAt(0));
            if (startsWithUppercase) {
                return capitalizeFirstLetter(replacement);
            }
            return lowercaseFirstLetter(replacement);
        }

        // For mixed case, try to preserve the case of each character
        final var result = new StringBuilder();
        // Used for matches like 'fOO' that have adjacent capitals after the first character. Each
        // character copies the case at the same position, and extra characters follow the
        // original's last letter: 'fOO' to 'barbaz' gives 'bARBAZ'.
        final var minLength = Math.min(original.length(), replacement.length());

        // Apply the case pattern of the original to the replacement
        for (var i = 0; i < minLength; i++) {
            final char origChar = original.charAt(i);
            final char replChar = replacement.charAt(i);

            if (Character.isUpperCase(origChar)) {
                result.append(Character.toUpperCase(replChar));
            } else {
                result.append(Character.toLowerCase(replChar));
            }
        }

        // If the replacement is longer than the original, append the rest of the replacement
        // using the case pattern of the last character of the original
        if (replacement.length() > original.length()) {
            final var lastCharUpperCase = original.length() > 0 && Character.isUpperCase(original.charAt(original.length() - 1));

            for (var i = original.length(); i < replacement.length(); i++) {
                final char replChar = replacement.charAt(i);
                if (lastCharUpperCase) {
                    result.append(Character.toUpperCase(replChar));
                } else {
                    result.append(Character.toLowerCase(replChar));
                }
            }
        }

        return result.toString();
    }

    /**
     * Check if a string is in camel case or pascal case format
     *
     * @param str the string to check
     * @return true if the string is in camel case or pascal case format
     */
    private boolean isCamelOrPascalCase(final String str) {
        // True when the string has an uppercase letter and no two adjacent uppercase letters from
        // index 1 on: 'fooBar' and 'Foo' pass, while 'foo', 'FOO' and 'getURL' fail. The pair at
        // 0-1 is never checked, so 'ABc' and 'AB' pass.
        if (str == null || str.isEmpty()) {
            return false;
        }

        var hasUppercase = false;

        for (var i = 0; i < str.length(); i++) {
            if (Character.isUpperCase(str.charAt(i))) {
                hasUppercase = true;
                break;
            }
        }

        if (!hasUppercase) {
            return false;
        }

        // Check that there are no consecutive uppercase letters after the first character
        for (var i = 1; i < str.length() - 1; i++) {
            // If we find two consecutive uppercase letters, it's not camel case
            if (Character.isUpperCase(str.charAt(i)) && Character.isUpperCase(str.charAt(i + 1))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Preserve the camel case or pascal case pattern when replacing with a new string
     *
     * @param original    the original camel or pascal case string
     * @param replacement the replacement string
     * @return the replacement with the same camel or pascal case pattern
     */
    private String preserveCamelOrPascalCase(final String original, final String replacement) {
        // Check if the original starts with uppercase (pascal case) or lowercase (camel case)
        final var startsWithUppercase = !original.isEmpty() && Character.isUpperCase(original.charAt(0));

        // Split the replacement into words
        final var replacementWords = splitByUppercase(replacement);

        // Only the first letter of the original matters. Each replacement word keeps its first
        // letter and gets the rest lowercased, so 'fooBar' with 'NewThing' gives 'newThing'.
        final var result = new StringBuilder();

        // Process each word in the replacement
        for (var i = 0; i < replacementWords.length; i++) {
            final var word = replacementWords[i];

            if (word.isEmpty()) {
                continue;
            }

            if (i == 0) {
                // First word depends on pascal or camel case
                if (startsWithUppercase) {
                    // Pascal case - first letter uppercase
                    result.append(Character.toUpperCase(word.charAt(0)));
                } else {
                    // Camel case - first letter lowercase
                    result.append(Character.toLowerCase(word.charAt(0)));
                }

                // Add the rest of the word in lowercase
                if (word.length() > 1) {
                    result.append(word.substring(1).toLowerCase());
                }
            } else {
                // Subsequent words - first letter uppercase, rest lowercase
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1).toLowerCase());
                }
            }
        }

        return result.toString();
    }

    /**
     * Split a camel/pascal case string into words
     * 
     * @param str the string to split
     * @return array of words
     */
    private String[] splitByUppercase(final String str) {
        // Splits before each uppercase letter and keeps it with the following word: 'fooBarBaz'
        // gives foo, Bar, Baz, and 'FooBar' gives Foo, Bar with no leading empty part.
        if (str == null || str.isEmpty()) {
            return new String[0];
        }

        // Use regex to split on uppercase letters
        return str.split("(?=\\p{Lu})");
    }

    /**
     * Capitalize the first letter of each word in a camelCase or PascalCase string
     * 
     * @param str the string to process
     * @return the string with the first letter of each word capitalized
     */
    private String capitalizeFirstLetter(final String str) {
        // Unlike lowercaseFirstLetter, the rest is lowercased: 'newThing' gives 'NewThing' and
        // 'NEWTHING' gives 'Newthing'.
        if (str == null || str.isEmpty()) {
            return str;
        }

        // If it's already a camelCase or PascalCase string, we need to capitalize each word
        if (isCamelOrPascalCase(str)) {
            final var words = splitByUppercase(str);
            final var result = new StringBuilder();

            for (var i = 0; i < words.length; i++) {
                final var word = words[i];
                if (!word.isEmpty()) {
                    result.append(Character.toUpperCase(word.charAt(0)));
                    if (word.length() > 1) {
                        result.append(word.substring(1).toLowerCase());
                    }
                }
            }

            return result.toString();
        }

        // For a regular string, just capitalize the first letter
        return Character.toUpperCase(str.charAt(0)) + (str.length() > 1 ? str.substring(1).toLowerCase() : "");
    }

    /**
     * Make the first letter lowercase; in a camelCase or PascalCase string, the following words keep an uppercase first letter
     * 
     * @param str the string to process
     * @return the string starting with a lowercase letter
     */
    private String lowercaseFirstLetter(final String str) {
        // Non-camel input keeps everything after the first character, so 'BAR' gives 'bAR'; camel
        // input like 'NewThing' gives 'newThing'.
        if (str == null || str.isEmpty()) {
            return str;
        }

        // If it's already a camelCase or PascalCase string, we need to process each word
        if (isCamelOrPascalCase(str)) {
            final var words = splitByUppercase(str);
            final var result = new StringBuilder();

            for (var i = 0; i < words.length; i++) {
                final var word = words[i];
                if (!word.isEmpty()) {
                    // For the first word, make all lowercase
                    if (i == 0) {
                        result.append(Character.toLowerCase(word.charAt(0)));
                        if (word.length() > 1) {
                            result.append(word.substring(1).toLowerCase());
                        }
                    } else {
                        // For subsequent words, first letter uppercase, rest lowercase
                        result.append(Character.toUpperCase(word.charAt(0)));
                        if (word.length() > 1) {
                            result.append(word.substring(1).toLowerCase());
                        }
                    }
                }
            }

            return result.toString();
        }

        // For a regular string, just make the first letter lowercase
        return Character.toLowerCase(str.charAt(0)) + (str.length() > 1 ? str.substring(1) : "");
    }
}
