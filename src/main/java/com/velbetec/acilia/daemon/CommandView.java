package com.velbetec.acilia.daemon;

import com.velbetec.acilia.commands.Command;
import com.velbetec.acilia.commands.CommandContext;
import com.velbetec.acilia.commands.TableOutput;
import com.velbetec.smalltools.tools.ExecutorsTools;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Each browser view gets its own instance, so command history and the suggestion structure are per
 * view and built once in the constructor.
 */
@Route("")
@PageTitle("Acilia - Command")
public class CommandView extends VerticalLayout {

    /**
     * Holds, in order, the command and output Divs for each executed command, and always ends with
     * exactly one command layout; executeCommand relies on that last child.
     */
    private final VerticalLayout contentArea = new VerticalLayout();
    /**
     * These three fields are replaced on every addCommandField call and always refer to the input
     * at the bottom.
     */
    private TextField commandField;
    private Button executeButton;
    private SuggestionSelector suggestionsDropdown;
    /**
     * Maps a space-joined command path to the words seen right after it in the help text; the ""
     * key holds the top-level commands.
     */
    private final Map<String, List<String>> commandStructure = new HashMap<>();
    private final List<String> commandHistory = new ArrayList<>();
    /**
     * -1 means the user is not browsing history; otherwise it is an index into commandHistory.
     */
    private int historyIndex = -1;

    public CommandView() {
        setSizeFull();

        // Initialize command structure from help
        initializeCommandStructure();

        // Create top bar with clear button
        var topBar = new HorizontalLayout();
        topBar.setWidthFull();
        topBar.setJustifyContentMode(JustifyContentMode.END);

        var clearButton = new Button("Clear");
        clearButton.addClickListener(e -> clearAll());
        topBar.add(clearButton);

        // Configure content area (will contain all console output and command inputs)
        contentArea.getStyle().set("overflow", "auto").set("padding", "10px").set("background-color", "#f8f8f8");
        contentArea.setSizeFull();
        contentArea.setPadding(false);
        contentArea.setSpacing(true);

        // Add the initial command field
        addCommandField();

        // Add components to the main layout
        add(topBar, contentArea);
        setFlexGrow(1, contentArea);

        setPadding(true);
        setSpacing(true);
    }

    /**
     * Initializes the command structure mapping based on the help text.
     */
    private void initializeCommandStructure() {
        // Example: the help line "user add <name>" gives "user" -> [add]. "user add" gets no entry
        // because the next word is a placeholder. A word that follows a placeholder can be part of
        // a path but is never offered as a suggestion.
        var helpText = Command.showHelp();
        var topLevelCommands = new HashSet<String>();

        for (var line : helpText) {
            if (line.trim().isEmpty()) {
                continue;
            }

            // Words are split on single spaces, so a doubled or leading space produces empty words
            // in the paths.
            var parts = line.split(" ");
            if (parts.length > 0) {
                // A set keeps each top-level command once, but its order is unspecified;
                // suggestions are only sorted when several are shown.
                topLevelCommands.add(parts[0]);
            }

            // Build the command path as we process each part
            for (var i = 0; i < parts.length; i++) {
                // Skip if this is a placeholder (starts with < and ends with >)
                if (parts[i].startsWith("<") && parts[i].endsWith(">")) {
                    continue;
                }

                // Build the command path up to this point
                var commandPath = new StringBuilder();
                for (var j = 0; j <= i; j++) {
                    // Skip placeholders in the path
                    if (parts[j].startsWith("<") && parts[j].endsWith(">")) {
                        continue;
                    }

                    if (commandPath.length() > 0) {
                        commandPath.append(" ");
                    }
                    commandPath.append(parts[j]);
                }

                // Add the next part as a suggestion if it exists and is not a placeholder
                var subCommands = new ArrayList<String>();
                if (i + 1 < parts.length && !(parts[i + 1].startsWith("<") && parts[i + 1].endsWith(">"))) {
                    subCommands.add(parts[i + 1]);
                }

                var path = commandPath.toString();
                if (!path.isEmpty() && !subCommands.isEmpty()) {
                    // Duplicates are skipped, so each path keeps its words in first-seen order.
                    var existingSubCommands = commandStructure.getOrDefault(path, new ArrayList<>());
                    for (var subCommand : subCommands) {
                        if (!existingSubCommands.contains(subCommand)) {
                            existingSubCommands.add(subCommand);
                        }
                    }
                    commandStructure.put(path, existingSubCommands);
                }
            }
        }

        // Add top-level commands
        commandStructure.put("", new ArrayList<>(topLevelCommands));
    }

    /**
     * Clears all console output and resets the view.
     */
    private void clearAll() {
        // Only the screen is cleared; commandHistory survives.
        contentArea.removeAll();
        addCommandField(); // Re-add the command field after clearing
    }

    /**
     * Adds a new command input field to the content area.
     */
    private void addCommandField() {
        commandField = new TextField();
        commandField.setWidthFull();
        commandField.setPlaceholder("Enter your command here");
        commandField.addKeyDownListener(Key.ENTER, e -> executeCommand());

        // Create a custom suggestions dropdown component
        suggestionsDropdown = new SuggestionSelector(selectedSuggestion -> {
            commandField.setValue(selectedSuggestion);
            suggestionsDropdown.setVisible(false);
            commandField.focus();
        });
        suggestionsDropdown.setVisible(false);

        // Hide the suggestions on Escape
        commandField.getElement()
                .addEventListener("keydown", event -> {
                    if ("Escape".equals(event.getEventData().getString("event.key"))) {
                        suggestionsDropdown.setVisible(false);
                        commandField.focus();
                    }
                })
                .addEventData("event.key")
                // Prevent the default action to avoid focus loss; only the browser can, while it
                // handles the event
                .addEventData("event.key === 'Escape' && event.preventDefault()");

        // Add key listeners for command history navigation (up/down arrows)
        commandField.getElement()
                .addEventListener("keydown", event -> {
                    var key = event.getEventData().getString("event.key");
                    if ("ArrowUp".equals(key)) {
                        // Navigate to previous command in history
                        navigateCommandHistory(true);
                    } else if ("ArrowDown".equals(key)) {
                        // Navigate to next command in history
                        navigateCommandHistory(false);
                    }
                })
                .addEventData("event.key")
                // Prevent the default action to avoid cursor movement
                .addEventData("(event.key === 'ArrowUp' || event.key === 'ArrowDown') && event.preventDefault()");

        // Add Tab key listener for auto-completion
        commandField.getElement()
                .addEventListener("keydown", event -> {
                    // findSuggestions never returns an empty list for non-empty input. When
                    // nothing matches, the single "suggestion" is the trimmed input itself.
                    if ("Tab".equals(event.getEventData().getString("event.key"))) {
                        // Get the current command value
                        var currentCommand = commandField.getValue().trim();

                        // Check if there are any possible completions
                        var suggestions = findSuggestions(currentCommand);

                        // If there's exactly one suggestion, complete it
                        if (suggestions.size() == 1) {
                            commandField.setValue(suggestions.getFirst());
                            commandField.focus();
                        } else if (suggestions.size() > 1) {
                            // If there are multiple suggestions, show them
                            Collections.sort(suggestions);
                            suggestionsDropdown.setSuggestions(suggestions);
                            suggestionsDropdown.setVisible(true);
                            commandField.focus();
                        }

                        // Prevent the default Tab behavior (moving focus)
                        UI.getCurrent().getPage().executeJs("event.preventDefault();");
                    }
                })
                .addEventData("event.key");

        executeButton = new Button("Execute");
        executeButton.addClickListener(e -> executeCommand());

        // Create a container for the command field and suggestions dropdown
        var commandContainer = new VerticalLayout();
        commandContainer.setPadding(false);
        commandContainer.setSpacing(false);
        commandContainer.setMargin(false);
        commandContainer.add(commandField, suggestionsDropdown);
        commandContainer.setFlexGrow(1, commandField);

        // Create a horizontal layout for the command container and execute button
        var commandLayout = new HorizontalLayout();
        commandLayout.setWidthFull();
        commandLayout.add(commandContainer, executeButton);
        commandLayout.setFlexGrow(1, commandContainer);

        // Add the command layout to the content area
        contentArea.add(commandLayout);

        // Focus the command field
        commandField.focus();
    }

    /**
     * Finds suggestions based on the current command input.
     *
     * @param currentCommand the current command text
     * @return list of possible suggestions
     */
    private List<String> findSuggestions(String currentCommand) {
        // Example with "user" -> [add, list]: "user" gives [user add, user list], "user l" gives
        // [user list], and "us" matches no key, so it falls back to top-level filtering and gives
        // [user].
        var result = new ArrayList<String>();

        // If empty command, suggest top-level commands
        if (currentCommand.isEmpty()) {
            var topLevelCommands = commandStructure.get("");
            if (topLevelCommands != null && !topLevelCommands.isEmpty()) {
                return new ArrayList<>(topLevelCommands);
            }
            return result;
        }

        // Check if we're in the middle of typing a command
        var matchingPrefix = "";

        // Find the longest matching prefix in our command structure
        for (var prefix : commandStructure.keySet()) {
            // Matching is by characters, not whole words, so "userx" also matches "user" with "x"
            // left over. The longest key wins, so "user add" beats "user". The "" key is never
            // chosen here because its length is not greater than zero.
            if (currentCommand.startsWith(prefix) && prefix.length() > matchingPrefix.length()) {
                matchingPrefix = prefix;
            }
        }

        // If we have a matching prefix with suggestions
        if (!matchingPrefix.isEmpty()) {
            var suggestions = commandStructure.get(matchingPrefix);
            if (suggestions != null && !suggestions.isEmpty()) {
                // Calculate what part of the current command is after the matching prefix
                var remainingPart = currentCommand.substring(matchingPrefix.length()).trim();

                if (remainingPart.isEmpty()) {
                    // If we're right after the prefix, return all suggestions
                    var prefix = matchingPrefix;
                    return suggestions.stream()
                            .map(s -> prefix + (prefix.isEmpty() ? "" : " ") + s)
                            .collect(Collectors.toList());
                } else {
                    // Filter suggestions based on what the user has typed
                    for (var suggestion : suggestions) {
                        if (suggestion.startsWith(remainingPart)) {
                            // Don't add prefix for empty matchingPrefix to avoid leading space
                            result.add(matchingPrefix + (matchingPrefix.isEmpty() ? "" : " ") + suggestion);
                        }
                    }
                }
            }
        } else {
            // If no matching prefix, check if we're at the beginning of a top-level command
            var firstWord = currentCommand.split("\\s+")[0];
            var topLevelCommands = commandStructure.get("");
            if (topLevelCommands != null) {
                for (var cmd : topLevelCommands) {
                    if (cmd.startsWith(firstWord)) {
                        result.add(cmd);
                    }
                }
            }
        }

        // Returns the input unchanged when nothing matched. This list is immutable.
        return result.isEmpty() ? List.of(currentCommand) : result;
    }

    /**
     * Executes the command entered in the command field.
     */
    private void executeCommand() {
        var command = commandField.getValue().trim();
        if (command.isEmpty()) {
            return;
        }

        // Add command to history if it's not already in it
        if (!commandHistory.contains(command)) {
            commandHistory.add(command);
        }
        else { // Move the command to the end of the list if it's a duplicate
            commandHistory.remove(command);
            commandHistory.add(command);
        }

        // Reset history index to the end
        historyIndex = -1;

        // Hide suggestions dropdown if visible
        if (suggestionsDropdown != null && suggestionsDropdown.isVisible()) {
            suggestionsDropdown.setVisible(false);
        }

        // Remove the current command field
        var currentCommandLayout = (HorizontalLayout) contentArea.getComponentAt(contentArea.getComponentCount() - 1);
        contentArea.remove(currentCommandLayout);

        // Create a Div to display the executed command
        var commandDiv = new Div();
        commandDiv.setText("> " + command);
        commandDiv.getStyle().set("font-weight", "bold").set("margin", "5px 0").set("padding", "5px").set("border-left", "3px solid #007bff");
        contentArea.add(commandDiv);

        // Create a Div to display the command output
        var outputDiv = new Div();
        outputDiv.getStyle().set("margin", "5px 0 15px 15px").set("padding", "5px").set("border-left", "1px solid #ccc");
        contentArea.add(outputDiv);

        // Prepare the command context
        var ui = UI.getCurrent();
        // Splitting the trimmed text on whitespace yields no empty arguments. There is no quoting,
        // so an argument cannot contain spaces.
        var args = new ArrayList<>(Arrays.asList(command.split("\\s+")));

        // Each callback wraps its UI update in ui.access because the command runs outside the
        // request thread; push then sends the change.
        var ctx = new CommandContext(
                args,
                msg -> ui.access(() -> appendOutput(outputDiv, msg, false)),
                err -> ui.access(() -> appendOutput(outputDiv, err, true)),
                table -> ui.access(() -> appendTableOutput(outputDiv, table))
        );

        // Create a new command field at the bottom
        addCommandField();

        // Scroll to the bottom to show the current command being entered
        executeButton.getElement().callJsFunction("scrollIntoView");

        // Execute the command
        ExecutorsTools.getCachedDaemonThreadPool().submit(() -> {
            try {
                Command.execute(ctx);
            } catch (Exception e) {
                // Only the message is shown; an exception without one prints "null".
                ui.access(() -> appendOutput(outputDiv, "Error executing command: " + e.getMessage(), true));
            }
        });
    }

    /**
     * Appends normal output to the output Div.
     *
     * @param outputDiv the output Div to append to
     * @param text      the text to append
     * @param isError   whether this is an error message
     */
    private void appendOutput(Div outputDiv, String text, boolean isError) {
        // Null messages are ignored.
        if (text == null) {
            return;
        }

        var line = new Div();
        line.setText(text);
        line.getStyle().set("margin", "0").set("padding", "2px 0").set("color", isError ? "red" : "black").set("white-space", "pre-wrap");
        outputDiv.add(line);
    }

    /**
     * Appends table output to the output Div.
     *
     * @param outputDiv   the output Div to append to
     * @param tableOutput the table output to append
     */
    private void appendTableOutput(Div outputDiv, TableOutput tableOutput) {
        // A table with no columns or no rows renders nothing, not even headers.
        if (tableOutput == null || tableOutput.getColumnNames().isEmpty() || tableOutput.getRows().isEmpty()) {
            return;
        }

        // Create a Grid for the table output
        Grid<List<String>> grid = new Grid<>();
        grid.setAllRowsVisible(true); // Show all rows without scrolling
        grid.getStyle()
                .set("margin", "10px 0")
                .set("padding", "5px")
                .set("overflow-x", "visible") // Let wide tables overflow
                .set("width", "auto") // Use auto width
                .set("min-width", "100%"); // Ensure it takes up at least the full width

        // Define columns based on the table output
        var columnNames = tableOutput.getColumnNames();
        for (var i = 0; i < columnNames.size(); i++) {
            final int columnIndex = i;
            // Use a ValueProvider to extract the value for this column from each row
            grid.addColumn(row ->
                    row.size() > columnIndex ? row.get(columnIndex) : ""
            )
                    .setHeader(columnNames.get(i))
                    .setAutoWidth(true) // Enable auto-sizing of column width to content
                    .setFlexGrow(0); // Prevent columns from growing
        }

        // Set the rows
        grid.setItems(tableOutput.getRows());

        // Add the grid to the output div
        outputDiv.add(grid);
    }

    /**
     * Navigates through command history using arrow keys.
     *
     * @param goUp true to navigate up (to older commands), false to navigate down (to newer commands)
     */
    private void navigateCommandHistory(boolean goUp) {
        // Example with history [a, b, c]: Up shows c, b, a, then stays on a. Down then shows b, c,
        // and finally clears the field and returns to -1. Down while not browsing moves to index
        // 0, the oldest command.
        if (commandHistory.isEmpty()) {
            return;
        }

        if (goUp) {
            // Navigate up (older commands)
            if (historyIndex == -1) {
                // Start from the most recent command
                historyIndex = commandHistory.size() - 1;
            } else if (historyIndex > 0) {
                // Move to older command
                historyIndex--;
            }
        } else {
            // Navigate down (newer commands)
            if (historyIndex >= commandHistory.size() - 1) {
                // Return to empty input at the end of history
                historyIndex = -1;
                commandField.setValue("");
                return;
            } else {
                // Move to newer command
                historyIndex++;
            }
        }

        // Set the command field value to the selected history item
        if (historyIndex >= 0 && historyIndex < commandHistory.size()) {
            commandField.setValue(commandHistory.get(historyIndex));
        }
    }
}
