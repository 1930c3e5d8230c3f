/*
 * Carries one invocation's argument list, which handlers consume by removing tokens, along with
 * consumers for messages, errors and tables. It also holds an error flag that starts true until a
 * handler accepts the input.
 */
package com.velbetec.acilia.commands;

import java.util.List;
import java.util.function.Consumer;

public class CommandContext {

    final List<String> args;
    public final Consumer<String> messages;
    public final Consumer<String> errors;
    public final Consumer<TableOutput> tables;

    boolean hadError = true;

    public CommandContext(List<String> args, Consumer<String> messages, Consumer<String> errors,
            Consumer<TableOutput> tables) {
        this.args = args;
        this.messages = messages;
        this.errors = errors;
        this.tables = tables;
    }

    public boolean isHadError() {
        return hadError;
    }

}
