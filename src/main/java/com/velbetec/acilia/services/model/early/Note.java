/*
 * The note text of a time entry, with the tags attached to it.
 */
package com.velbetec.acilia.services.model.early;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

import java.util.ArrayList;
import java.util.List;

public class Note extends AbstractApiBase {

    private String text;
    /**
     * Starts empty, so a note parsed without tags still yields a list to iterate.
     */
    private List<Tag> tags = new ArrayList<>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

}
