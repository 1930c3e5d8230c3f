package com.velbetec.acilia;

import com.velbetec.acilia.commands.Command;
import com.velbetec.acilia.commands.CommandContext;
import com.velbetec.acilia.commands.TableOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The command line: "acilia <command>". Messages go to standard output, errors to standard error
 * and tables to standard output as aligned text. The exit status is 1 when the command reports an
 * error. After "daemon" the process keeps serving.
 */
public class Acilia {

    public static void main(String[] args) {
        var ctx = new CommandContext(new ArrayList<>(Arrays.asList(args)), System.out::println, System.err::println, Acilia::printTable);
        try {
            Command.execute(ctx);
        } catch (Exception e) {
            System.err.println("Error executing command: " + e.getMessage());
            System.exit(1);
        }
        if (ctx.isHadError()) {
            System.exit(1);
        }
        // No exit on success: after "daemon" the web server threads keep the process alive.
    }

    /**
     * Prints the header, a rule and the rows, each column as wide as its widest cell.
     */
    static void printTable(TableOutput table) {
        var widths = new int[table.getColumnNames().size()];
        var lines = new ArrayList<List<String>>();
        lines.add(table.getColumnNames());
        lines.addAll(table.getRows());
        for (var line : lines) {
            for (var i = 0; i < widths.length && i < line.size(); i++) {
                widths[i] = Math.max(widths[i], String.valueOf(line.get(i)).length());
            }
        }

        printRow(table.getColumnNames(), widths);
        var rule = new ArrayList<String>();
        for (var width : widths) {
            rule.add("-".repeat(width));
        }
        printRow(rule, widths);
        table.getRows().forEach(row -> printRow(row, widths));
    }

    private static void printRow(List<String> row, int[] widths) {
        var text = new StringBuilder();
        for (var i = 0; i < widths.length; i++) {
            var cell = i < row.size() ? String.valueOf(row.get(i)) : "";
            text.append(i == 0 ? "" : "  ").append(cell).append(" ".repeat(widths[i] - cell.length()));
        }
        System.out.println(text.toString().stripTrailing());
    }

}
