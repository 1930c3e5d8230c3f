/*
 * A plain holder for one DNS record whose only logic is the ordering in ORDER. Priority, weight
 * and port are boxed so records without them keep null, while the TTL is always a number.
 */
package com.velbetec.acilia.services.model.troubleshooting;

import java.util.Comparator;

/**
 * One DNS record as shown in the table. Setters return this so calls can be chained. Entries
 * order by name, type, priority, weight, port, TTL and details, a missing value first, so a sorted
 * set keeps every distinct record.
 */
public class RawDnsEntry implements Comparable<RawDnsEntry> {

    /**
     * Each key only breaks ties of the ones before, so records sort by name first. Two entries
     * with the same name and type, one with priority null and one with 10, put the null one first.
     * The TTL is a primitive long compared without null handling, so 300 sorts before 3600. Two
     * entries equal in all seven fields compare as 0, and a sorted set keeps one of them.
     */
    private static final Comparator<RawDnsEntry> ORDER = Comparator //
            .comparing(RawDnsEntry::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder())) //
            .thenComparing(RawDnsEntry::getType, Comparator.nullsFirst(Comparator.<String>naturalOrder())) //
            .thenComparing(RawDnsEntry::getPriority, Comparator.nullsFirst(Comparator.<Integer>naturalOrder())) //
            .thenComparing(RawDnsEntry::getWeight, Comparator.nullsFirst(Comparator.<Integer>naturalOrder())) //
            .thenComparing(RawDnsEntry::getPort, Comparator.nullsFirst(Comparator.<Integer>naturalOrder())) //
            .thenComparingLong(RawDnsEntry::getTtl) //
            .thenComparing(RawDnsEntry::getDetails, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

    private String name;
    private String type;
    private Integer priority;
    private Integer weight;
    private Integer port;
    /**
     * Defaults to 0 when never set.
     */
    private long ttl;
    private String details;

    public String getName() {
        return name;
    }

    public RawDnsEntry setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }

    public RawDnsEntry setType(String type) {
        this.type = type;
        return this;
    }

    public Integer getPriority() {
        return priority;
    }

    public RawDnsEntry setPriority(Integer priority) {
        this.priority = priority;
        return this;
    }

    public Integer getWeight() {
        return weight;
    }

    public RawDnsEntry setWeight(Integer weight) {
        this.weight = weight;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public RawDnsEntry setPort(Integer port) {
        this.port = port;
        return this;
    }

    public long getTtl() {
        return ttl;
    }

    public RawDnsEntry setTtl(long ttl) {
        this.ttl = ttl;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public RawDnsEntry setDetails(String details) {
        this.details = details;
        return this;
    }

    /**
     * Delegates to ORDER, so the result is 0 only when all seven fields match.
     */
    @Override
    public int compareTo(RawDnsEntry other) {
        return ORDER.compare(this, other);
    }

}
