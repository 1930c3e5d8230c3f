/*
 * The tags-and-mentions answer, of which only the tags are read; the list starts empty when the
 * JSON has none.
 */
package com.velbetec.acilia.services.model.early;

import java.util.ArrayList;
import java.util.List;

public class TagsAndMentionsResponse extends Response {

    private List<Tag> tags = new ArrayList<>();

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

}
