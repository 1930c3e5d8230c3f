/*
 * Routes a command-line argument list to one sub-command handler and builds the combined usage
 * text. The dispatcher consumes tokens from the shared context list: an optional leading "acilia",
 * then one sub-command name. Each handler therefore receives only its own remaining arguments.
 * Empty or unrecognised input falls through to printing every handler's usage lines on the error
 * channel.
 */
package com.velbetec.acilia.commands;

import java.util.ArrayList;
import java.util.List;

public class Command {

    /**
     * The "acilia" prefix is dropped at most once, so "acilia mail x" and "mail x" reach the same
     * handler. An unknown sub-command name has already been removed from the list by the time help
     * is shown.
     */
    public static void execute(CommandContext ctx) {
        if (!ctx.args.isEmpty()) {
            if (ctx.args.getFirst().equals("acilia")) {
                ctx.args.removeFirst();
            }
        }
        if (!ctx.args.isEmpty()) {
            var next = ctx.args.removeFirst();
            if (next.equals("ai")) {
                CommandAI.execute(ctx);
                return;
            }
            if (next.equals("daemon")) {
                CommandDaemon.execute(ctx);
                return;
            }
            if (next.equals("early")) {
                CommandEarly.execute(ctx);
                return;
            }
            if (next.equals("k8s")) {
                CommandKubernetes.execute(ctx);
                return;
            }
            if (next.equals("mail")) {
                CommandMail.execute(ctx);
                return;
            }
            if (next.equals("troubleshooting")) {
                CommandTroubleshooting.execute(ctx);
                return;
            }
            if (next.equals("url-check")) {
                CommandUrlCheck.execute(ctx);
                return;
            }
            if (next.equals("files")) {
                CommandFiles.execute(ctx);
                return;
            }
            if (next.equals("test")) {
                CommandTest.execute(ctx);
                return;
            }
        }
        showHelp(ctx);
    }

    /**
     * Concatenates each handler's usage lines in a fixed order, giving one list that can be used
     * without a command context.
     */
    public static List<String> showHelp() {

        var helpText = new ArrayList<String>();

        helpText.addAll(CommandAI.showHelp());
        helpText.addAll(CommandDaemon.showHelp());
        helpText.addAll(CommandEarly.showHelp());
        helpText.addAll(CommandFiles.showHelp());
        helpText.addAll(CommandKubernetes.showHelp());
        helpText.addAll(CommandMail.showHelp());
        helpText.addAll(CommandTest.showHelp());
        helpText.addAll(CommandTroubleshooting.showHelp());
        helpText.addAll(CommandUrlCheck.showHelp());

        return helpText;
    }

    /**
     * Usage goes to the errors consumer rather than messages, so a caller that separates the two
     * sees help as error output.
     */
    static void showHelp(CommandContext ctx) {
        for (var line : showHelp()) {
            ctx.errors.accept(line);
        }
    }

}
