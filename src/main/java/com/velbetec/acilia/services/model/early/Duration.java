/*
 * Start and stop time of a time entry as parsed from EARLY's JSON; the service asks for entries
 * that stopped after one bound and started before another.
 */
package com.velbetec.acilia.services.model.early;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

import java.util.Date;

public class Duration extends AbstractApiBase {

    private Date startedAt;
    private Date stoppedAt;

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getStoppedAt() {
        return stoppedAt;
    }

    public void setStoppedAt(Date stoppedAt) {
        this.stoppedAt = stoppedAt;
    }

}
