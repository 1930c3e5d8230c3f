/*
 * One tracked time entry as parsed from the time-entries answer: an id, the activity it was booked
 * on, its start and stop, and its note.
 */
package com.velbetec.acilia.services.model.early;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

public class TimeEntry extends AbstractApiBase {

    /**
     * A String, the same type timeEntryDelete appends to the deletion path.
     */
    private String id;
    private Activity activity;
    private Duration duration;
    private Note note;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

}
