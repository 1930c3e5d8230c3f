/*
 * Holds CPU and memory figures for one entry as a mutable bean, each amount both as a display
 * string and as a raw Long. Most setters just store their argument, but the two raw limit-distance
 * setters also recompute maxLimitDistance from both distances, so that field reflects the latest
 * pair whichever setter ran last. maxLimitDistance has no setter of its own, and setting only the
 * string distances leaves it untouched.
 */
package com.velbetec.acilia.services.model;

public class KubernetesResourceUsage {

    private String namespace;
    private String podName;
    private String nodeName;
    private String status;

    private String cpuRequested;
    private String cpuUsage;
    /**
     * Stored as given; no setter derives it from the raw usage and limit values, so callers must
     * keep it in step.
     */
    private Double cpuUsagePercentage;
    private String cpuLimit;
    /**
     * Display text only; changing it does not affect maxLimitDistance, which reads the raw
     * distances alone.
     */
    private String cpuLimitDistance;

    private String memoryRequested;
    private String memoryUsage;
    private Double memoryUsagePercentage;
    private String memoryLimit;
    private String memoryLimitDistance;

    /**
     * Raw counterparts of the CPU strings above; boxed so an unset value stays null, which
     * updateMaxLimitDistance uses to tell a missing distance apart from zero.
     */
    private Long rawCpuRequested;
    private Long rawCpuUsage;
    private Long rawCpuLimit;
    private Long rawCpuLimitDistance;

    private Long rawMemoryRequested;
    private Long rawMemoryUsage;
    private Long rawMemoryLimit;
    private Long rawMemoryLimitDistance;
    /**
     * Larger of the two raw limit distances, kept by updateMaxLimitDistance; null only when both
     * distances are null.
     */
    private Long maxLimitDistance;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getPodName() {
        return podName;
    }

    public void setPodName(String podName) {
        this.podName = podName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCpuRequested() {
        return cpuRequested;
    }

    public void setCpuRequested(String cpuRequested) {
        this.cpuRequested = cpuRequested;
    }

    public String getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(String cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public Double getCpuUsagePercentage() {
        return cpuUsagePercentage;
    }

    public void setCpuUsagePercentage(Double cpuUsagePercentage) {
        this.cpuUsagePercentage = cpuUsagePercentage;
    }

    public String getCpuLimit() {
        return cpuLimit;
    }

    public void setCpuLimit(String cpuLimit) {
        this.cpuLimit = cpuLimit;
    }

    public String getCpuLimitDistance() {
        return cpuLimitDistance;
    }

    public void setCpuLimitDistance(String cpuLimitDistance) {
        this.cpuLimitDistance = cpuLimitDistance;
    }

    public String getMemoryRequested() {
        return memoryRequested;
    }

    public void setMemoryRequested(String memoryRequested) {
        this.memoryRequested = memoryRequested;
    }

    public String getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(String memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public Double getMemoryUsagePercentage() {
        return memoryUsagePercentage;
    }

    public void setMemoryUsagePercentage(Double memoryUsagePercentage) {
        this.memoryUsagePercentage = memoryUsagePercentage;
    }

    public String getMemoryLimit() {
        return memoryLimit;
    }

    public void setMemoryLimit(String memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public String getMemoryLimitDistance() {
        return memoryLimitDistance;
    }

    public void setMemoryLimitDistance(String memoryLimitDistance) {
        this.memoryLimitDistance = memoryLimitDistance;
    }

    public Long getRawCpuRequested() {
        return rawCpuRequested;
    }

    public void setRawCpuRequested(Long rawCpuRequested) {
        this.rawCpuRequested = rawCpuRequested;
    }

    public Long getRawCpuUsage() {
        return rawCpuUsage;
    }

    public void setRawCpuUsage(Long rawCpuUsage) {
        this.rawCpuUsage = rawCpuUsage;
    }

    public Long getRawCpuLimit() {
        return rawCpuLimit;
    }

    public void setRawCpuLimit(Long rawCpuLimit) {
        this.rawCpuLimit = rawCpuLimit;
    }

    public Long getRawCpuLimitDistance() {
        return rawCpuLimitDistance;
    }

    public void setRawCpuLimitDistance(Long rawCpuLimitDistance) {
        this.rawCpuLimitDistance = rawCpuLimitDistance;
        // Recompute after storing so the maximum sees the new value; swapping these two lines
        // would leave it one update behind.
        updateMaxLimitDistance();
    }

    public Long getRawMemoryRequested() {
        return rawMemoryRequested;
    }

    public void setRawMemoryRequested(Long rawMemoryRequested) {
        this.rawMemoryRequested = rawMemoryRequested;
    }

    public Long getRawMemoryUsage() {
        return rawMemoryUsage;
    }

    public void setRawMemoryUsage(Long rawMemoryUsage) {
        this.rawMemoryUsage = rawMemoryUsage;
    }

    public Long getRawMemoryLimit() {
        return rawMemoryLimit;
    }

    public void setRawMemoryLimit(Long rawMemoryLimit) {
        this.rawMemoryLimit = rawMemoryLimit;
    }

    public Long getRawMemoryLimitDistance() {
        return rawMemoryLimitDistance;
    }

    public void setRawMemoryLimitDistance(Long rawMemoryLimitDistance) {
        this.rawMemoryLimitDistance = rawMemoryLimitDistance;
        // Same recomputation as for CPU, so the two distance setters may be called in either order
        // with the same end result.
        updateMaxLimitDistance();
    }

    public Long getMaxLimitDistance() {
        return maxLimitDistance;
    }

    /**
     * Picks the larger raw distance, treating a null one as absent rather than as zero: CPU 200
     * with memory null gives 200, and CPU 200 with memory 500 gives 500.
     */
    private void updateMaxLimitDistance() {
        // Both unset: clear the maximum, so setting a distance back to null also removes a stale
        // value.
        if (rawCpuLimitDistance == null && rawMemoryLimitDistance == null) {
            maxLimitDistance = null;
        } else if (rawCpuLimitDistance == null) {
            maxLimitDistance = rawMemoryLimitDistance;
        } else if (rawMemoryLimitDistance == null) {
            maxLimitDistance = rawCpuLimitDistance;
        } else {
            // Unboxing cannot hit null here because the branches above caught every null case;
            // negatives compare as numbers, so max(-100, -300) gives -100.
            maxLimitDistance = Math.max(rawCpuLimitDistance, rawMemoryLimitDistance);
        }
    }

}
