package com.velbetec.acilia.services;

import com.velbetec.acilia.commands.CommandContext;

import java.io.File;

/**
 * Copies paths containing a word to a renamed path; matching ignores case.
 */
public interface FileService {

    /**
     * Duplicate a file or directory, replacing the source word with the target word. Do this recursively.
     * Allow replacement with different case
     *
     * @param ctx        the command context
     * @param sourceWord the word to replace
     * @param targetWord the word to replace with
     * @param directory  the directory whose matching entries are duplicated
     */

    void duplicate(CommandContext ctx, String sourceWord, String targetWord, File directory);

}
