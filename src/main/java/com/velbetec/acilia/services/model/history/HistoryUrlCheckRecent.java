/*
 * Wraps a String-keyed map of HistoryUrlCheckResult entries in a TreeMap, so they iterate in key
 * order; it starts empty and the setter replaces it whole.
 */
package com.velbetec.acilia.services.model.history;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

import java.util.SortedMap;
import java.util.TreeMap;

public class HistoryUrlCheckRecent extends AbstractApiBase {

    private SortedMap<String, HistoryUrlCheckResult> urlChecks = new TreeMap<>();

    public SortedMap<String, HistoryUrlCheckResult> getUrlChecks() {
        return urlChecks;
    }

    public void setUrlChecks(SortedMap<String, HistoryUrlCheckResult> urlChecks) {
        this.urlChecks = urlChecks;
    }

}
