package com.velbetec.acilia.commands;

import com.velbetec.smalltools.tools.DirectoryTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One call of Command.execute, with everything it printed. The build points the settings and
 * history folders under target/acilia, which resetSettings empties.
 */
class CommandRun {

    final List<String> messages = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    final List<TableOutput> tables = new ArrayList<>();
    final boolean hadError;

    private CommandRun(String... args) {
        var ctx = new CommandContext(new ArrayList<>(Arrays.asList(args)), messages::add, errors::add, tables::add);
        Command.execute(ctx);
        hadError = ctx.isHadError();
    }

    static CommandRun run(String... args) {
        return new CommandRun(args);
    }

    static void resetSettings() {
        DirectoryTools.deleteFolder(new File(System.getenv("ACILIA_CONFIG_DIR")));
        DirectoryTools.deleteFolder(new File(System.getenv("ACILIA_HISTORY_DIR")));
    }

    /**
     * The cell of the table in the row whose first cell is the key.
     */
    static String cell(TableOutput table, String key, int column) {
        return table.getRows().stream().filter(row -> row.getFirst().equals(key)).findFirst().orElseThrow().get(column);
    }

}
