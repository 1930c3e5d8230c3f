/*
 * Bundles a usage snapshot: a list of per-entry KubernetesResourceUsage records, one record for
 * the total, and two maps from a String key to a record, one holding absolute values and one
 * holding percentages. It is a passive holder whose setters store the given collections by
 * reference, so later changes to those collections show through the getters; every field starts
 * null.
 */
package com.velbetec.acilia.services.model;

import java.util.List;
import java.util.Map;

public class KubernetesResourceUsageData {

    private List<KubernetesResourceUsage> resourcesUsage;
    private KubernetesResourceUsage totalResourceUsage;

    private Map<String, KubernetesResourceUsage> nodeResourcesUsage;
    private Map<String, KubernetesResourceUsage> nodeResourcesUsagePercentage;

    public List<KubernetesResourceUsage> getResourcesUsage() {
        return resourcesUsage;
    }

    public void setResourcesUsage(List<KubernetesResourceUsage> resourcesUsage) {
        this.resourcesUsage = resourcesUsage;
    }

    public KubernetesResourceUsage getTotalResourceUsage() {
        return totalResourceUsage;
    }

    public void setTotalResourceUsage(KubernetesResourceUsage totalResourceUsage) {
        this.totalResourceUsage = totalResourceUsage;
    }

    public Map<String, KubernetesResourceUsage> getNodeResourcesUsage() {
        return nodeResourcesUsage;
    }

    public void setNodeResourcesUsage(Map<String, KubernetesResourceUsage> nodeResourcesUsage) {
        this.nodeResourcesUsage = nodeResourcesUsage;
    }

    public Map<String, KubernetesResourceUsage> getNodeResourcesUsagePercentage() {
        return nodeResourcesUsagePercentage;
    }

    public void setNodeResourcesUsagePercentage(Map<String, KubernetesResourceUsage> nodeResourcesUsagePercentage) {
        this.nodeResourcesUsagePercentage = nodeResourcesUsagePercentage;
    }

}
