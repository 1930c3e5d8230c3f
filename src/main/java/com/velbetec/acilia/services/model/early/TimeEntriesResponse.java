/*
 * The answer to the time-entries range request; the list starts empty, so an answer without
 * entries iterates as zero entries.
 */
package com.velbetec.acilia.services.model.early;

import java.util.ArrayList;
import java.util.List;

public class TimeEntriesResponse extends Response {

    private List<TimeEntry> timeEntries = new ArrayList<>();

    public List<TimeEntry> getTimeEntries() {
        return timeEntries;
    }

    public void setTimeEntries(List<TimeEntry> timeEntries) {
        this.timeEntries = timeEntries;
    }

}
