/*
 * Runs the "test fs" command. Each argument after "fs" is treated as a path and checked with
 * FilesystemServiceImpl.testFs, one at a time and in order. Each path gets its own result line,
 * and ctx.hadError ends true if any path failed.
 */
package com.velbetec.acilia.commands;

import com.velbetec.acilia.services.FilesystemService;
import com.velbetec.acilia.services.FilesystemServiceImpl;

import java.util.ArrayList;
import java.util.List;

public class CommandTest {

	public static void execute(CommandContext ctx) {

		// ===Extract the command

		if (ctx.args.isEmpty()) {
			showHelp(ctx);
			return;
		}

		var next = ctx.args.removeFirst();

		switch (next) {
		case "fs":
			if (ctx.args.isEmpty()) {
				showHelp(ctx);
				return;
			}
			ctx.hadError = false;
			// Collect all remaining arguments as paths
			var paths = new ArrayList<String>();
			// Takes all of the remaining ctx.args, so nothing is left for later parsing.
			while (!ctx.args.isEmpty()) {
				paths.add(ctx.args.removeFirst());
			}
			executeTestFs(ctx, paths);
			break;
		default:
			showHelp(ctx);
		}

	}

	private static void executeTestFs(CommandContext ctx, List<String> paths) {
		FilesystemService filesystemService = new FilesystemServiceImpl();
		var overallSuccess = true;

		// A failed path does not stop the loop: for paths a and b where only b fails, both are
		// tested and hadError ends true.
		for (var path : paths) {
			ctx.messages.accept("Testing filesystem path: " + path);
			var success = filesystemService.testFs(ctx, path);

			if (success) {
				ctx.messages.accept("Filesystem test for path " + path + " completed successfully");
			} else {
				ctx.errors.accept("Filesystem test for path " + path + " failed");
				overallSuccess = false;
			}
		}

		// Replaces the false set in execute once every path has been tested.
		ctx.hadError = !overallSuccess;
	}

	static List<String> showHelp() {
		var help = new ArrayList<String>();

		help.add("test fs <path> [<path>...]");

		return help;
	}

	static void showHelp(CommandContext ctx) {
		for (String line : showHelp()) {
			ctx.errors.accept(line);
		}
	}

}
