/*
 * Exercises the early command family against a local EARLY API from EarlyApi, which serves the
 * tags and time entries written to a JSON file before each test. The entries are dated a few days
 * before today, plus one 400 days back, so the aggregate durations are the same whatever day the
 * test runs. The command is pointed at that server through the acilia.early.url system property,
 * and the matching key and secret are saved. Aggregate output is read as tables by index: 0 per
 * activity, day and tag; 1 per activity and tag; 2 per activity and day; 3 per activity; 4 totals.
 */
package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.cell;
import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.velbetec.acilia.services.ConfigServiceImpl;
import com.velbetec.acilia.services.model.config.ConfigEarly;

import early.EarlyApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandEarlyTest {

    /**
     * Two tags in EARLY's JSON shape. The same text fills the server's tag list and the tags of
     * entry 1.
     */
    private static final String TAGS = "{\"id\": 1, \"label\": \"backend\"}, {\"id\": 2, \"label\": \"review\"}";

    // Days in the default time zone, as the aggregate writes them
    private final LocalDate day1 = LocalDate.now().minusDays(3);
    private final LocalDate day2 = LocalDate.now().minusDays(2);

    /**
     * A new server is started for each test, so deletions in one test do not affect the next.
     */
    private HttpServer early;

    /**
     * Starts the EARLY stand-in on entries dated relative to today, one of them older than a year,
     * and saves the key and secret it accepts.
     */
    @BeforeEach
    void reset(@TempDir Path directory) throws Exception {
        CommandRun.resetSettings();
        // Coding has 120 and 90 minutes on day1 and 240 on day2, and Team meetings has 45 on day2.
        // Entry 5 is 400 days old and so falls outside the last year.
        var entries = String.join(",", //
                entry("1", "Coding", day1.atTime(9, 0), 120, TAGS), //
                entry("2", "Coding", day1.atTime(13, 0), 90, "{\"id\": 1, \"label\": \"backend\"}"), //
                entry("3", "Coding", day2.atTime(22, 0), 240, ""), //
                entry("4", "Team meetings", day2.atTime(10, 0), 45, "{\"id\": 2, \"label\": \"review\"}"), //
                entry("5", "Team meetings", LocalDate.now().minusDays(400).atTime(10, 0), 60, ""));
        var data = directory.resolve("early-data.json");
        // The data file holds the credentials EarlyApi accepts, the two tags and the five entries.
        Files.writeString(data, "{\"apiKey\": \"key\", \"apiSecret\": \"secret\", \"tags\": [%s], \"timeEntries\": [%s]}".formatted(TAGS, entries));
        early = EarlyApi.start(data, 0);
        // Sends the command to the local server; stop clears the property so it does not carry
        // into later tests.
        System.setProperty("acilia.early.url", "http://127.0.0.1:" + early.getAddress().getPort());
        // Saves the key and secret that the data file accepts.
        run("early", "config", "key", "secret");
    }

    @AfterEach
    void stop() {
        early.stop(0);
        // Cleared after each test, just as it is set before each one.
        System.clearProperty("acilia.early.url");
    }

    private static String entry(String id, String activity, LocalDateTime start, long minutes, String tags) {
        var format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
        // The LocalDateTime is read in the system zone and written in UTC with milliseconds and no
        // zone suffix. With the system zone at UTC+2, for example, 09:00 becomes T07:00:00.000.
        // stoppedAt is the start plus the minutes, so entry 3, starting at 22:00 for 240 minutes,
        // ends at 02:00 the next day.
        var startedAt = start.atZone(ZoneId.systemDefault());
        return "{\"id\": \"%s\", \"activity\": {\"name\": \"%s\"}, \"duration\": {\"startedAt\": \"%s\", \"stoppedAt\": \"%s\"}, \"note\": {\"text\": \"\", \"tags\": [%s]}}" //
                .formatted(id, activity, format.format(startedAt), format.format(startedAt.plusMinutes(minutes)), tags);
    }

    @Test
    void configNeedsExactlyTheKeyAndTheSecret() {
        assertThat(run("early", "config", "key", "secret").hadError).isFalse();
        var config = new ConfigServiceImpl().load("early.json", ConfigEarly.class);
        assertThat(config.getApiKey()).isEqualTo("key");
        assertThat(config.getApiSecret()).isEqualTo("secret");

        // Three arguments are rejected with the usage line, and the saved key stays the one from
        // the first call.
        var extra = run("early", "config", "other", "secret", "extra");
        assertThat(extra.hadError).isTrue();
        assertThat(extra.errors.getFirst()).isEqualTo("early config <apiKey> <apiSecret>");
        assertThat(new ConfigServiceImpl().load("early.json", ConfigEarly.class).getApiKey()).isEqualTo("key");
    }

    @Test
    void tagListShowsEveryTag() {
        var list = run("early", "tag", "list");
        assertThat(list.hadError).isFalse();
        assertThat(list.messages).contains("ID: 1, Label: backend", "ID: 2, Label: review");
    }

    @Test
    void tagDeleteAllLeavesNoTag() {
        assertThat(run("early", "tag", "delete", "all").hadError).isFalse();
        // After delete all, the tag list reports zero tags and none of the old labels.
        assertThat(run("early", "tag", "list").messages).contains("Retrieved 0 tags").doesNotContain("ID: 1, Label: backend");
    }

    @Test
    void timeAggregateSumsTheEntriesOfTheLastYearPerActivity() {
        var aggregate = run("early", "time", "aggregate");
        assertThat(aggregate.hadError).isFalse();
        // Per activity: Coding is 120 + 90 + 240 = 450 minutes = 7h 30m, and Team meetings is only
        // entry 4's 45 minutes, because entry 5 is too old.
        assertThat(aggregate.tables.get(3).getRows()).containsExactly(List.of("Coding", "7h 30m 0s"), List.of("Team meetings", "45m 0s"));
        // The entry with two tags counts once in the total
        assertThat(cell(aggregate.tables.get(4), "Total", 1)).isEqualTo("8h 15m 0s");
    }

    @Test
    void timeAggregateCountsEveryTagInFullAndAnEntryOnTheDayItStarts() {
        var tables = run("early", "time", "aggregate").tables;
        // Entry 1, tagged backend and review, adds its 2 h to both
        assertThat(cell(tables.get(0), "Coding / " + day1 + " / backend", 1)).isEqualTo("3h 30m 0s");
        // Review gets only entry 1's 2 h, while backend on day1 also adds entry 2's 90 minutes,
        // giving 3h 30m.
        assertThat(cell(tables.get(0), "Coding / " + day1 + " / review", 1)).isEqualTo("2h 0m 0s");
        // Per activity and tag across all days, review still comes only from entry 1.
        assertThat(cell(tables.get(1), "Coding / review", 1)).isEqualTo("2h 0m 0s");
        // Entry 3 has no tag and runs past midnight
        assertThat(cell(tables.get(0), "Coding / " + day2 + " / NO_TAG", 1)).isEqualTo("4h 0m 0s");
        // Without a tag the entry falls under NO_TAG.
        assertThat(cell(tables.get(1), "Coding / NO_TAG", 1)).isEqualTo("4h 0m 0s");
        // Per activity and day, each entry counts once whatever its tags: day1 Coding is 120 + 90
        // = 210 minutes, entry 3 counts wholly on day2, and entry 5 has no row.
        assertThat(tables.get(2).getRows()).containsExactly(List.of("Coding / " + day1, "3h 30m 0s"),
                List.of("Coding / " + day2, "4h 0m 0s"), List.of("Team meetings / " + day2, "45m 0s"));
    }

    @Test
    void timeDeleteAllDeletesEveryEntryOfTheLastYear() {
        assertThat(run("early", "time", "delete", "all").hadError).isFalse();
        // With every entry of the last year gone, aggregate finds none.
        assertThat(run("early", "time", "aggregate").messages).contains("Retrieved 0 time entries");
    }

    @Test
    void timeDeleteByActivityDeletesOnlyThatActivity() {
        // The activity name arrives as two words, Team and meetings, and matches the activity
        // "Team meetings".
        var delete = run("early", "time", "delete", "by", "activity", "Team", "meetings");
        assertThat(delete.hadError).isFalse();
        assertThat(delete.messages).contains("Deleted time entry 4");
        // Coding is untouched at 7h 30m, and Team meetings has no row left.
        assertThat(run("early", "time", "aggregate").tables.get(3).getRows()).containsExactly(List.of("Coding", "7h 30m 0s"));
    }

    @Test
    void aWrongSecretEndsInTheApiError() {
        // With the wrong secret, both the tag and the time calls end in HTTP 401, and each error
        // names the fetch that failed.
        run("early", "config", "key", "wrong");
        var list = run("early", "tag", "list");
        assertThat(list.hadError).isTrue();
        assertThat(list.errors.getFirst()).startsWith("Failed to fetch tags: HTTP 401");
        var aggregate = run("early", "time", "aggregate");
        assertThat(aggregate.hadError).isTrue();
        assertThat(aggregate.errors.getFirst()).startsWith("Failed to fetch time entries: HTTP 401");
    }

}
