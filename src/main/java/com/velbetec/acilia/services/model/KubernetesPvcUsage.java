/*
 * Carries one PVC's storage figures as a mutable bean in which each amount exists twice, as a
 * display string and as a raw Long. Every field starts null and each setter writes only its own
 * field, so nothing here keeps the text, raw and percentage values consistent with one another;
 * the code that fills it must.
 */
package com.velbetec.acilia.services.model;

public class KubernetesPvcUsage {

    private String namespace;
    private String pvcName;
    private String storageClass;
    private String used;
    /**
     * Stored as given; it is not computed from rawUsed and rawCapacity, so it can disagree with
     * them.
     */
    private Double usedPercentage;
    private String capacity;
    private String freeSpace;

    /**
     * Boxed Longs that stay null until set, so code summing or comparing them must check for null
     * first.
     */
    private Long rawUsed;
    private Long rawCapacity;
    private Long rawFreeSpace;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getPvcName() {
        return pvcName;
    }

    public void setPvcName(String pvcName) {
        this.pvcName = pvcName;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public String getUsed() {
        return used;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public Double getUsedPercentage() {
        return usedPercentage;
    }

    public void setUsedPercentage(Double usedPercentage) {
        this.usedPercentage = usedPercentage;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(String freeSpace) {
        this.freeSpace = freeSpace;
    }

    public Long getRawUsed() {
        return rawUsed;
    }

    public void setRawUsed(Long rawUsed) {
        this.rawUsed = rawUsed;
    }

    public Long getRawCapacity() {
        return rawCapacity;
    }

    public void setRawCapacity(Long rawCapacity) {
        this.rawCapacity = rawCapacity;
    }

    public Long getRawFreeSpace() {
        return rawFreeSpace;
    }

    public void setRawFreeSpace(Long rawFreeSpace) {
        this.rawFreeSpace = rawFreeSpace;
    }
}
