package com.velbetec.acilia.services;

import com.velbetec.acilia.commands.CommandContext;
import com.velbetec.acilia.services.model.KubernetesPvcUsage;
import com.velbetec.acilia.services.model.KubernetesResourceUsageData;

import java.util.List;
import java.util.Map;

/**
 * Operations on Kubernetes clusters chosen by profile name. getProfiles maps each profile name to
 * a config path, and addProfile and removeProfile report success as a boolean. Most lookups come
 * in two forms, with and without a profile name. rsyncPvc is the only method that takes a
 * CommandContext.
 */
public interface KubernetesService {

    /**
     * Test if we can connect to the k8s cluster.
     *
     * @return true if we can connect
     */
    boolean canConnectToCluster();

    /**
     * Test if we can connect to the k8s cluster.
     *
     * @param profileName the profile name
     * @return true if we can connect
     */
    boolean canConnectToCluster(String profileName);

    /**
     * Find all Kubernetes ingress and return their URLs.
     *
     * @return the urls
     */
    List<String> findIngressUrls();

    /**
     * Find all Kubernetes ingress and return their URLs.
     *
     * @param profileName the profile
     * @return the urls
     */
    List<String> findIngressUrls(String profileName);

    /**
     * Get all Kubernetes profiles.
     *
     * @return the profiles <profileName, kubeconfigPath>
     */
    Map<String, String> getProfiles();

    /**
     * Add a Kubernetes profile.
     *
     * @param profileName    the profile name
     * @param kubeconfigPath the kubeconfig path
     * @return true if successful
     */
    boolean addProfile(String profileName, String kubeconfigPath);

    /**
     * Remove a Kubernetes profile.
     *
     * @param profileName the profile name
     * @return true if successful
     */
    boolean removeProfile(String profileName);

    /**
     * Get PVC usage data for all namespaces in the cluster.
     *
     * @param profileName the K8s profile name
     * @return the PVC usage data
     */
    List<KubernetesPvcUsage> getPvcUsage(String profileName);

    /**
     * Get resource usage data for all namespaces in the cluster.
     *
     * @param profileName the K8s profile name
     * @return the resource usage data
     */
    KubernetesResourceUsageData getAllResourcesUsageData(String profileName);

    /**
     * Rsync files between the local machine and a PVC.
     *
     * @param ctx         the command context
     * @param profileName the K8s profile name
     * @param namespace   the namespace of the PVC
     * @param pvcName     the name of the PVC
     * @param srcPath     the source path, inside the PVC when it starts with ':'
     * @param dstPath     the destination path, inside the PVC when it starts with ':'
     * @return true if successful
     */
    boolean rsyncPvc(CommandContext ctx, String profileName, String namespace, String pvcName, String srcPath, String dstPath);

}
