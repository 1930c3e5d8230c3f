/*
 * Implements the "early" sub-commands against the remote service behind EarlyServiceImpl. These
 * save API credentials, list or delete all tags, aggregate time entries into duration tables, and
 * delete time entries in bulk or by activity. The config command writes early.json, and every
 * other command loads it and connects a fresh service before making requests. The two fetch
 * helpers report their own failures on the error channel and return null, so callers only set
 * hadError and stop. Bulk deletes carry on after a failed item, marking hadError while still
 * attempting the rest.
 */
package com.velbetec.acilia.commands;

import com.velbetec.acilia.services.ConfigServiceImpl;
import com.velbetec.acilia.services.EarlyService;
import com.velbetec.acilia.services.EarlyServiceImpl;
import com.velbetec.acilia.services.model.config.ConfigEarly;
import com.velbetec.acilia.services.model.early.DeleteTagResponse;
import com.velbetec.acilia.services.model.early.Response;
import com.velbetec.acilia.services.model.early.Tag;
import com.velbetec.acilia.services.model.early.TagsAndMentionsResponse;
import com.velbetec.acilia.services.model.early.TimeEntriesResponse;
import com.velbetec.acilia.services.model.early.TimeEntry;
import com.velbetec.smalltools.tools.DateTools;
import com.velbetec.smalltools.tools.TimeConverterTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class CommandEarly {

    public static void execute(CommandContext ctx) {
        if (ctx.args.isEmpty()) {
            showHelp(ctx);
            return;
        }

        var configService = new ConfigServiceImpl();

        var next = ctx.args.removeFirst();

        switch (next) {
            case "config" -> {
                // Exactly two tokens are required, key then secret; fewer or more shows usage and
                // saves nothing.
                if (ctx.args.size() != 2) {
                    showHelp(ctx);
                    return;
                }

                var apiKey = ctx.args.removeFirst();
                var apiSecret = ctx.args.removeFirst();

                // Cleared before saving, so an accepted config command counts as success
                // regardless of what save does.
                ctx.hadError = false;
                ctx.messages.accept("Saving early configuration");
                var configEarly = new ConfigEarly();
                configEarly.setApiKey(apiKey);
                configEarly.setApiSecret(apiSecret);
                configService.save("early.json", configEarly);
            }
            case "tag" -> {
                if (ctx.args.isEmpty()) {
                    showHelp(ctx);
                    return;
                }
                next = ctx.args.removeFirst();
                switch (next) {
                    case "list" -> {
                        // Cleared up front. fetchTagsAll sets the flag on failure and the null
                        // check sets it again, so the flag ends true on any fetch failure.
                        ctx.hadError = false;

                        var response = fetchTagsAll(ctx, configService);
                        if (response == null) {
                            // The failure was already reported
                            ctx.hadError = true;
                            return;
                        }

                        ctx.messages.accept("Tags:");
                        // Each tag is printed as one line with its numeric ID and label.
                        response.getTags().forEach(tag ->
                                ctx.messages.accept("ID: %d, Label: %s".formatted(tag.getId(), tag.getLabel())));
                    }

                    case "delete" -> {
                        // Only the literal "delete all" is accepted. Any other single token, or
                        // more than one token, shows usage, so there is no way here to delete one
                        // tag by ID.
                        if (ctx.args.size() != 1) {
                            showHelp(ctx);
                            return;
                        }

                        next = ctx.args.removeFirst();
                        if (!next.equals("all")) {
                            showHelp(ctx);
                            return;
                        }

                        ctx.hadError = false;

                        var response = fetchTagsAll(ctx, configService);
                        if (response == null) {
                            // The failure was already reported
                            ctx.hadError = true;
                            return;
                        }

                        // An empty tag list ends successfully without connecting a second service.
                        if (response.getTags().isEmpty()) {
                            ctx.messages.accept("No tags to delete");
                            return;
                        }

                        // fetchTagsAll does not return its connected service, so a new one is
                        // created and connected with the same stored configuration before
                        // deleting.
                        var earlyService = new EarlyServiceImpl();
                        earlyService.connect(configService.load("early.json", ConfigEarly.class));

                        // Tags are deleted one request at a time. A failed delete reports its
                        // error and sets hadError but does not stop the loop, so one failure
                        // leaves the flag true even if later deletes succeed.
                        response.getTags().forEach(tag -> {
                            ctx.messages.accept("Deleting tag " + tag.getLabel() + " (ID: " + tag.getId() + ")");

                            DeleteTagResponse deleteResponse = earlyService.tagDelete(tag.getId());
                            if (!deleteResponse.isSuccess()) {
                                ctx.hadError = true;
                                ctx.errors.accept("Failed to delete tag " + tag.getLabel() + " (ID: " + tag.getId() + "): " + deleteResponse.getError().getMessage());
                            } else {
                                ctx.messages.accept("Deleted tag " + tag.getLabel() + " (ID: " + tag.getId() + ")");
                            }
                        });
                    }
                    default -> showHelp(ctx);
                }
            }
            case "time" -> {
                if (ctx.args.isEmpty()) {
                    showHelp(ctx);
                    return;
                }
                next = ctx.args.removeFirst();

                switch (next) {
                    case "aggregate" -> {
                        ctx.hadError = false;

                        var response = fetchTimeEntriesForLastYear(ctx, configService);
                        if (response == null) {
                            // The failure was already reported
                            ctx.hadError = true;
                            return;
                        }
                        ctx.messages.accept("Retrieved " + response.getTimeEntries().size() + " time entries");

                        // Four sorted maps accumulate seconds under composite keys joined with " /
                        // ". Because they are TreeMaps, table rows come out sorted by the full key
                        // string, which begins with the activity name.
                        SortedMap<String, Long> durationInSecByActivityDayTag = new TreeMap<>();
                        SortedMap<String, Long> durationInSecByActivityTag = new TreeMap<>();
                        SortedMap<String, Long> durationInSecByActivityDay = new TreeMap<>();
                        SortedMap<String, Long> durationInSecByActivity = new TreeMap<>();
                        var totalDurationInSec = 0L;

                        for (var timeEntry : response.getTimeEntries()) {
                            // Duration is stop minus start in milliseconds, divided by 1000 with
                            // truncation; for example, 90,500 ms becomes 90 seconds.
                            var durationInSec = (timeEntry.getDuration().getStoppedAt().getTime() - timeEntry.getDuration().getStartedAt().getTime()) / 1000;
                            totalDurationInSec += durationInSec;

                            var activityName = timeEntry.getActivity().getName();
                            // The day is taken from the start time only, so an entry that runs
                            // past midnight counts entirely toward the day it began.
                            var day = DateTools.formatDateOnly(timeEntry.getDuration().getStartedAt());

                            addToMap(durationInSecByActivityDay, activityName + " / " + day, durationInSec);
                            addToMap(durationInSecByActivity, activityName, durationInSec);

                            // An entry with several tags adds its full duration under each tag, so
                            // the tag tables can total more than the overall total. For example, a
                            // 3600 s entry tagged "a" and "b" adds 3600 to both keys. Untagged
                            // entries are grouped under NO_TAG.
                            var tags = timeEntry.getNote().getTags().stream().map(Tag::getLabel).toList();
                            if (tags.isEmpty()) {
                                var tag = "NO_TAG";
                                addToMap(durationInSecByActivityDayTag, activityName + " / " + day + " / " + tag, durationInSec);
                                addToMap(durationInSecByActivityTag, activityName + " / " + tag, durationInSec);
                            } else {
                                for (var tag : tags) {
                                    addToMap(durationInSecByActivityDayTag, activityName + " / " + day + " / " + tag, durationInSec);
                                    addToMap(durationInSecByActivityTag, activityName + " / " + tag, durationInSec);
                                }
                            }
                        }

                        // Each table is preceded by a heading message and shows durations
                        // converted from seconds to text. The tables consumer receives them from
                        // most detailed to the overall total.
                        ctx.messages.accept("---[ Activity Day Tag ]---");
                        var activityDayTagTable = new TableOutput().setColumnNames(List.of("Activity / Day / Tag", "Duration"));
                        durationInSecByActivityDayTag.forEach((k, v) -> activityDayTagTable.addRow(List.of(k, TimeConverterTools.convertToTextFromSec(v))));
                        ctx.tables.accept(activityDayTagTable);

                        ctx.messages.accept("\n---[ Activity Tag ]---");
                        var activityTagTable = new TableOutput().setColumnNames(List.of("Activity / Tag", "Duration"));
                        durationInSecByActivityTag.forEach((k, v) -> activityTagTable.addRow(List.of(k, TimeConverterTools.convertToTextFromSec(v))));
                        ctx.tables.accept(activityTagTable);

                        ctx.messages.accept("\n---[ Activity Day ]---");
                        var activityDayTable = new TableOutput().setColumnNames(List.of("Activity / Day", "Duration"));
                        durationInSecByActivityDay.forEach((k, v) -> activityDayTable.addRow(List.of(k, TimeConverterTools.convertToTextFromSec(v))));
                        ctx.tables.accept(activityDayTable);

                        ctx.messages.accept("\n---[ Activity ]---");
                        var activityTable = new TableOutput().setColumnNames(List.of("Activity", "Duration"));
                        durationInSecByActivity.forEach((k, v) -> activityTable.addRow(List.of(k, TimeConverterTools.convertToTextFromSec(v))));
                        ctx.tables.accept(activityTable);

                        ctx.messages.accept("\n---[ TOTAL ]---");
                        var totalTable = new TableOutput().setColumnNames(List.of("Total", "Duration"));
                        // The total adds each entry once regardless of its tags, unlike the
                        // tag-based tables.
                        totalTable.addRow(List.of("Total", TimeConverterTools.convertToTextFromSec(totalDurationInSec)));
                        ctx.tables.accept(totalTable);

                    }

                    case "delete" -> {
                        if (ctx.args.isEmpty()) {
                            showHelp(ctx);
                            return;
                        }
                        next = ctx.args.removeFirst();

                        // "all" deletes every entry the fetch helper returns, which covers one
                        // year back to one year ahead of now.
                        if (next.equals("all")) {
                            ctx.hadError = false;

                            var response = fetchTimeEntriesForLastYear(ctx, configService);
                            if (response == null) {
                                // The failure was already reported
                                ctx.hadError = true;
                                return;
                            }
                            ctx.messages.accept("Retrieved " + response.getTimeEntries().size() + " time entries");

                            // An empty result skips connecting a second service and ends
                            // successfully.
                            if (!response.getTimeEntries().isEmpty()) {
                                var earlyService = new EarlyServiceImpl();
                                earlyService.connect(configService.load("early.json", ConfigEarly.class));

                                response.getTimeEntries().forEach(timeEntry -> {
                                    ctx.messages.accept("Deleting time entry " + timeEntry.getId());

                                    Response deleteResponse = earlyService.timeEntryDelete(timeEntry.getId());
                                    if (!deleteResponse.isSuccess()) {
                                        ctx.hadError = true;
                                        ctx.errors.accept("Failed to delete time entry " + timeEntry.getId() + ": " + deleteResponse.getError().getMessage());
                                    } else {
                                        ctx.messages.accept("Deleted time entry " + timeEntry.getId());
                                    }
                                });
                            }
                        } else if (next.equals("by")) {
                            // Requires "by activity" followed by at least one name token; anything
                            // else shows usage.
                            if (ctx.args.isEmpty() || !ctx.args.getFirst().equals("activity")) {
                                showHelp(ctx);
                                return;
                            }
                            ctx.args.removeFirst(); // Remove "activity"

                            if (ctx.args.isEmpty()) {
                                showHelp(ctx);
                                return;
                            }
                            // The remaining tokens are joined with single spaces to form the name,
                            // so "Client Work" typed as two tokens matches an activity named
                            // "Client Work". Matching below is exact and case-sensitive.
                            var activityName = String.join(" ", ctx.args);

                            ctx.hadError = false;
                            ctx.messages.accept("Deleting time entries for activity: " + activityName);

                            var response = fetchTimeEntriesForLastYear(ctx, configService);
                            if (response == null) {
                                // The failure was already reported
                                ctx.hadError = true;
                                return;
                            }

                            List<TimeEntry> filteredEntries = response.getTimeEntries().stream()
                                    .filter(entry -> Objects.equals(entry.getActivity().getName(), activityName))
                                    .toList();

                            // Reports both the fetched and the matching counts, so a typo in the
                            // name shows up as zero matches.
                            ctx.messages.accept("Retrieved " + response.getTimeEntries().size() + " time entries, " + filteredEntries.size() + " matching activity '" + activityName + "'");

                            // Matching entries are deleted one by one, and a failed delete sets
                            // hadError without stopping the loop.
                            if (!filteredEntries.isEmpty()) {
                                var earlyService = new EarlyServiceImpl();
                                earlyService.connect(configService.load("early.json", ConfigEarly.class));

                                filteredEntries.forEach(timeEntry -> {
                                    ctx.messages.accept("Deleting time entry " + timeEntry.getId());

                                    Response deleteResponse = earlyService.timeEntryDelete(timeEntry.getId());
                                    if (!deleteResponse.isSuccess()) {
                                        ctx.hadError = true;
                                        ctx.errors.accept("Failed to delete time entry " + timeEntry.getId() + ": " + deleteResponse.getError().getMessage());
                                    } else {
                                        ctx.messages.accept("Deleted time entry " + timeEntry.getId());
                                    }
                                });
                            } else {
                                ctx.messages.accept("No time entries found for activity: " + activityName);
                            }
                        } else {
                            // Any other word after "delete" shows usage.
                            showHelp(ctx);
                        }
                    }

                    default -> showHelp(ctx);
                }
            }
            default -> showHelp(ctx);
        }
    }

    /**
     * Adds the amount to the running total for the key, starting from 0 for a key not yet present.
     */
    private static void addToMap(SortedMap<String, Long> map, String key, long amount) {
        var current = map.getOrDefault(key, 0L);
        map.put(key, current + amount);
    }

    /**
     * Loads early.json, connects a fresh service and requests all tags. On failure it reports the
     * service error, sets hadError and returns null; otherwise it prints the tag count and returns
     * the response.
     */
    private static TagsAndMentionsResponse fetchTagsAll(CommandContext ctx, ConfigServiceImpl configService) {
        ctx.messages.accept("Fetching all tags from Early");
        var configEarly = configService.load("early.json", ConfigEarly.class);
        EarlyService earlyService = new EarlyServiceImpl();
        earlyService.connect(configEarly);
        TagsAndMentionsResponse response = earlyService.tagsAndMentions();
        if (!response.isSuccess()) {
            ctx.hadError = true;
            ctx.errors.accept("Failed to fetch tags: " + response.getError().getMessage());
            return null;
        }
        ctx.messages.accept("Retrieved " + response.getTags().size() + " tags");
        return response;
    }

    /**
     * The request window is relative to the current time: if run at instant T, "from" is T minus
     * one year and "to" is T plus one year.
     */
    private static TimeEntriesResponse fetchTimeEntriesForLastYear(CommandContext ctx, ConfigServiceImpl configService) {
        ctx.messages.accept("Fetching time entries from Early for the last year");

        var configEarly = configService.load("early.json", ConfigEarly.class);
        EarlyService earlyService = new EarlyServiceImpl();
        earlyService.connect(configEarly);

        var calendar = Calendar.getInstance();
        // Calendar.add changes the same instance, so the later adds start from the "from" point.
        calendar.add(Calendar.YEAR, -1);
        Date from = calendar.getTime();

        // Back to now, then one year ahead
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.YEAR, 1);
        Date to = calendar.getTime();

        TimeEntriesResponse response = earlyService.timeEntries(from, to);
        if (!response.isSuccess()) {
            ctx.hadError = true;
            ctx.errors.accept("Failed to fetch time entries: " + response.getError().getMessage());
            return null;
        }
        ctx.messages.accept("Retrieved " + response.getTimeEntries().size() + " time entries");
        return response;
    }

    /**
     * One usage line per accepted command form.
     */
    static List<String> showHelp() {
        var helpText = new ArrayList<String>();
        helpText.add("early config <apiKey> <apiSecret>");
        helpText.add("early tag list");
        helpText.add("early tag delete all");
        helpText.add("early time aggregate");
        helpText.add("early time delete all");
        helpText.add("early time delete by activity <activity name>");
        return helpText;
    }

    /**
     * Each usage line is sent to the errors consumer.
     */
    static void showHelp(CommandContext ctx) {
        for (var line : showHelp()) {
            ctx.errors.accept(line);
        }
    }

}
