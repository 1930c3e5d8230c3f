/*
 * Config payload for periodic URL checks: a set of URLs, an interval in minutes and an address for
 * notifications.
 */
package com.velbetec.acilia.services.model.config;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

import java.util.SortedSet;
import java.util.TreeSet;

public class ConfigUrlCheck extends AbstractApiBase {

    /**
     * TreeSet keeps URLs sorted and drops exact duplicates; the setter replaces it outright, even
     * with null.
     */
    private SortedSet<String> urls = new TreeSet<>();
    /**
     * Boxed, so it stays null when not configured.
     */
    private Integer checkEveryMinutes;
    private String notificationEmail;

    public SortedSet<String> getUrls() {
        return urls;
    }

    public void setUrls(SortedSet<String> urls) {
        this.urls = urls;
    }

    public Integer getCheckEveryMinutes() {
        return checkEveryMinutes;
    }

    public void setCheckEveryMinutes(Integer checkEveryMinutes) {
        this.checkEveryMinutes = checkEveryMinutes;
    }

    public String getNotificationEmail() {
        return notificationEmail;
    }

    public void setNotificationEmail(String notificationEmail) {
        this.notificationEmail = notificationEmail;
    }

}
