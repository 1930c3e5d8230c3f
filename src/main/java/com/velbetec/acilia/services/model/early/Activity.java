/*
 * The activity a time entry belongs to, reduced to its name as read from the EARLY JSON.
 */
package com.velbetec.acilia.services.model.early;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

public class Activity extends AbstractApiBase {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
