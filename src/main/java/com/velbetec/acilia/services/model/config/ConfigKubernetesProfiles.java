/*
 * Config payload mapping String keys to String values in a TreeMap, so profiles iterate in key
 * order and duplicate keys collapse to one entry.
 */
package com.velbetec.acilia.services.model.config;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

import java.util.SortedMap;
import java.util.TreeMap;

public class ConfigKubernetesProfiles extends AbstractApiBase {

    private SortedMap<String, String> profiles = new TreeMap<>();

    public SortedMap<String, String> getProfiles() {
        return profiles;
    }

    public void setProfiles(SortedMap<String, String> profiles) {
        this.profiles = profiles;
    }

}
