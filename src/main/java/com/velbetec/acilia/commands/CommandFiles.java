/*
 * Dispatches the "files" command: execute takes the first argument from ctx.args and, only for
 * "duplicate", hands over to executeDuplicate. executeDuplicate pulls three more arguments, checks
 * the directory and passes the work to FileServiceImpl.duplicate. A missing or unknown subcommand
 * prints the usage lines to ctx.errors instead.
 */
package com.velbetec.acilia.commands;

import com.velbetec.acilia.services.FileService;
import com.velbetec.acilia.services.FileServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommandFiles {

        public static void execute(CommandContext ctx) {

                // ===Extract the command

                if (!ctx.args.isEmpty()) {
                        // The subcommand word is removed even when it is not recognized, so help
                        // is printed with it already gone from ctx.args.
                        var next = ctx.args.removeFirst();

                        // duplicate
                        if (next.equals("duplicate")) {
                                executeDuplicate(ctx);
                                return;
                        }

                }

                // No action or unknown action

                showHelp(ctx);
        }

        private static void executeDuplicate(CommandContext ctx) {
                // Needs three arguments in the order source word, target word, directory; any
                // extra words stay in ctx.args, and hadError is left unchanged on this error path.
                if (ctx.args.size() < 3) {
                        ctx.errors.accept("Missing arguments. Usage: acilia files duplicate <sourceWord> <targetWord> <directory>");
                        return;
                }

                var sourceWord = ctx.args.removeFirst();
                var targetWord = ctx.args.removeFirst();
                var directoryPath = ctx.args.removeFirst();

                var directory = new File(directoryPath);
                // A path that exists but is a plain file is rejected too.
                if (!directory.exists() || !directory.isDirectory()) {
                        ctx.errors.accept("Directory does not exist: " + directoryPath);
                        return;
                }

                FileService fileService = new FileServiceImpl();
                fileService.duplicate(ctx, sourceWord, targetWord, directory);
                // Set after duplicate returns, so the result is false whatever duplicate recorded
                // on ctx.
                ctx.hadError = false;
        }

        public static List<String> showHelp() {
                var helpText = new ArrayList<String>();
                helpText.add("files duplicate <sourceWord> <targetWord> <directory>");
                return helpText;
        }

        /**
         * Usage lines go to ctx.errors, not ctx.messages.
         */
        static void showHelp(CommandContext ctx) {
                for (String line : showHelp()) {
                        ctx.errors.accept(line);
                }
        }

}
