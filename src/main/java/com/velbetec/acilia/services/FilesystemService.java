/*
 * Declares a file system benchmark run against a directory path given as text.
 */
package com.velbetec.acilia.services;

import com.velbetec.acilia.commands.CommandContext;

public interface FilesystemService {

    boolean testFs(CommandContext ctx, String path);

}
