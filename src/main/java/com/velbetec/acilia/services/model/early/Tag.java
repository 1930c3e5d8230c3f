/*
 * A tag from the tags-and-mentions answer; its Long id has the type tagDelete puts into the
 * deletion path.
 */
package com.velbetec.acilia.services.model.early;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

public class Tag extends AbstractApiBase {

    private Long id;
    private String label;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
