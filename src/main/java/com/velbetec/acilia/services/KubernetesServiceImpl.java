/*
 * Wraps the fabric8 Kubernetes client to do five jobs: keep named kubeconfig profiles in a JSON
 * config file, report per-pod CPU and memory requests, limits and live usage with cluster and
 * per-node rollups, list ingress hosts as URLs, measure used space on each PVC with a short-lived
 * probe pod, and copy files to or from a PVC with rsync over SSH through a temporary pod and a
 * local port forward. Every profile lookup goes through getProfiles. Each cluster operation
 * resolves either a profile's kubeconfig file or the builder's default configuration, checks
 * reachability with the private canConnectToCluster(client), does its work and closes the client.
 * Most failures are logged or sent to the command context and become empty lists, empty data or
 * false instead of exceptions.
 */
package com.velbetec.acilia.services;

import com.velbetec.acilia.commands.CommandContext;
import com.velbetec.acilia.services.model.KubernetesPvcUsage;
import com.velbetec.acilia.services.model.KubernetesResourceUsage;
import com.velbetec.acilia.services.model.KubernetesResourceUsageData;
import com.velbetec.acilia.services.model.config.ConfigKubernetesProfiles;
import com.velbetec.acilia.services.tools.UsageConverterUtils;
import com.velbetec.smalltools.JavaEnvironmentValues;
import com.velbetec.smalltools.tools.AbstractBasics;
import com.velbetec.smalltools.tools.SpaceConverterTools;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.ContainerPortBuilder;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaimVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.api.model.metrics.v1beta1.ContainerMetrics;
import io.fabric8.kubernetes.api.model.metrics.v1beta1.PodMetrics;
import io.fabric8.kubernetes.api.model.metrics.v1beta1.PodMetricsList;
import io.fabric8.kubernetes.api.model.networking.v1.HTTPIngressPath;
import io.fabric8.kubernetes.api.model.networking.v1.Ingress;
import io.fabric8.kubernetes.api.model.networking.v1.IngressRule;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.LocalPortForward;
import io.fabric8.kubernetes.client.dsl.PodResource;
import io.fabric8.kubernetes.client.dsl.Resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean; the logger used in every method comes from AbstractBasics,
 * since no logger is declared in this class.
 */
@Service
public class KubernetesServiceImpl extends AbstractBasics implements KubernetesService {

    /**
     * Name passed to configService for both load and save, so getProfiles, addProfile and
     * removeProfile all read and write the same stored profile map.
     */
    private static final String CONFIG_FILE = "k8s-profiles.json";

    /**
     * Built with new instead of being injected, so every instance of this service loads and saves
     * profiles through its own ConfigServiceImpl.
     */
    private final ConfigService configService = new ConfigServiceImpl();

    /**
     * Get the resources usage for each pod in the cluster.
     *
     * @param profileName the name of the profile to use (null for default)
     * @return a list of resource usage objects containing information about the resources used by each pod
     */
    private List<KubernetesResourceUsage> getResourcesUsage(String profileName) {
        // Every exception, including an unreadable kubeconfig, a failed API call or an unavailable
        // metrics endpoint, ends in the outer catch and yields an empty list, so an error looks
        // the same to callers as a cluster with no pods.
        try {
            KubernetesClient client;

            // A null or empty profile name selects the builder's default configuration. A named
            // profile must exist in the stored map and point to an existing kubeconfig file;
            // otherwise an empty list is returned before any client is built, so nothing needs
            // closing on those paths.
            if (profileName != null && !profileName.isEmpty()) {
                Map<String, String> profiles = getProfiles();
                if (!profiles.containsKey(profileName)) {
                    logger.warn("Profile {} does not exist", profileName);
                    return new ArrayList<>();
                }

                String kubeconfigPath = profiles.get(profileName);
                File kubeconfigFile = new File(kubeconfigPath);
                if (!kubeconfigFile.exists()) {
                    logger.warn("Kubeconfig file {} does not exist", kubeconfigPath);
                    return new ArrayList<>();
                }

                client = new KubernetesClientBuilder().withConfig(Config.fromKubeconfig(kubeconfigFile)).build();
            } else {
                client = new KubernetesClientBuilder().build();
            }

            // From here the inner try/finally closes the client on every path, including the early
            // return when the cluster cannot be reached and the normal return of the sorted list.
            try {

                // Check if we can connect to the cluster
                if (!canConnectToCluster(client)) {
                    logger.warn("Cannot connect to Kubernetes cluster");
                    return new ArrayList<>();
                }

                // Get all pods from all namespaces
                List<Pod> pods = client.pods().inAnyNamespace().list().getItems();

                // Get pod metrics from the metrics server
                Map<String, PodMetrics> podMetricsMap = new HashMap<>();
                // Metrics are fetched in a single call and indexed by "namespace/name", the same
                // key built for each pod below. Each pod then finds its metrics with one map
                // lookup instead of a separate API call.
                PodMetricsList podMetricsList = client.top().pods().metrics();
                for (PodMetrics podMetric : podMetricsList.getItems()) {
                    String podKey = podMetric.getMetadata().getNamespace() + "/" + podMetric.getMetadata().getName();
                    podMetricsMap.put(podKey, podMetric);
                }

                List<KubernetesResourceUsage> resourceUsageList = new ArrayList<>();

                // Process each pod
                for (Pod pod : pods) {
                    String namespace = pod.getMetadata().getNamespace();
                    String podName = pod.getMetadata().getName();
                    // The key must match the form used for the metrics map; two pods with the same
                    // name in different namespaces stay apart because the namespace is part of the
                    // key.
                    String podKey = namespace + "/" + podName;
                    // nodeName is null for a pod not yet scheduled; it is stored as is, and
                    // calculateNodeResourcesUsage later leaves such pods out of the per-node sums.
                    String nodeName = pod.getSpec().getNodeName();

                    KubernetesResourceUsage resourceUsage = new KubernetesResourceUsage();
                    resourceUsage.setNamespace(namespace);
                    resourceUsage.setPodName(podName);
                    resourceUsage.setNodeName(nodeName);

                    // Get pod status
                    String status = pod.getStatus().getPhase();

                    // Check if any container is in a waiting or terminated state with a reason
                    if (pod.getStatus().getContainerStatuses() != null && !pod.getStatus().getContainerStatuses().isEmpty()) {
                        // The first container in list order whose state is waiting or terminated
                        // with a reason replaces the phase and stops the scan. For example, phase
                        // Running with a second container waiting for reason CrashLoopBackOff is
                        // reported as CrashLoopBackOff. Containers that are only running leave the
                        // phase unchanged.
                        for (ContainerStatus containerStatus : pod.getStatus().getContainerStatuses()) {
                            if (containerStatus.getState() != null) {
                                if (containerStatus.getState().getWaiting() != null && containerStatus.getState().getWaiting().getReason() != null) {
                                    // Use the reason as the status if available
                                    status = containerStatus.getState().getWaiting().getReason();
                                    break;
                                } else if (containerStatus.getState().getTerminated() != null && containerStatus.getState().getTerminated().getReason() != null) {
                                    // If container is terminated, get the reason
                                    status = containerStatus.getState().getTerminated().getReason();
                                    break;
                                }
                            }
                        }
                    }

                    resourceUsage.setStatus(status);

                    // Calculate total requested resources for this pod
                    long cpuRequestMillicores = 0;
                    // Sums run over the pod's spec containers only; init containers are not read.
                    // A container without a given value adds nothing, so a pod where only some
                    // containers set a limit gets the sum of those limits alone.
                    long cpuLimitMillicores = 0;
                    long memoryRequestBytes = 0;
                    long memoryLimitBytes = 0;

                    if (pod.getSpec() != null && pod.getSpec().getContainers() != null) {
                        for (Container container : pod.getSpec().getContainers()) {
                            ResourceRequirements resources = container.getResources();
                            if (resources != null) {
                                // CPU requests and limits
                                if (resources.getRequests() != null && resources.getRequests().get("cpu") != null) {
                                    // Each quantity is turned into text and parsed by
                                    // UsageConverterUtils into millicores. That parser, not this
                                    // loop, decides how forms such as "500m" or "2" are read.
                                    String cpuRequest = resources.getRequests().get("cpu").toString();
                                    cpuRequestMillicores += UsageConverterUtils.parseKubernetesCpuToMillicores(cpuRequest);
                                }
                                if (resources.getLimits() != null && resources.getLimits().get("cpu") != null) {
                                    String cpuLimit = resources.getLimits().get("cpu").toString();
                                    cpuLimitMillicores += UsageConverterUtils.parseKubernetesCpuToMillicores(cpuLimit);
                                }

                                // Memory requests and limits
                                if (resources.getRequests() != null && resources.getRequests().get("memory") != null) {
                                    String memoryRequest = resources.getRequests().get("memory").toString();
                                    // Memory quantities go through parseKubernetesResourceToBytes
                                    // and are added up as plain long byte counts.
                                    memoryRequestBytes += UsageConverterUtils.parseKubernetesResourceToBytes(memoryRequest);
                                }
                                if (resources.getLimits() != null && resources.getLimits().get("memory") != null) {
                                    String memoryLimit = resources.getLimits().get("memory").toString();
                                    memoryLimitBytes += UsageConverterUtils.parseKubernetesResourceToBytes(memoryLimit);
                                }
                            }
                        }
                    }

                    // Each figure is stored twice: the raw number (millicores or bytes), which the
                    // totals and node sums read, and a display string made by UsageConverterUtils.
                    resourceUsage.setRawCpuRequested(cpuRequestMillicores);
                    resourceUsage.setCpuRequested(UsageConverterUtils.convertCpuToHumanReadable(cpuRequestMillicores));
                    resourceUsage.setRawCpuLimit(cpuLimitMillicores);
                    resourceUsage.setCpuLimit(UsageConverterUtils.convertCpuToHumanReadable(cpuLimitMillicores));
                    resourceUsage.setRawMemoryRequested(memoryRequestBytes);
                    resourceUsage.setMemoryRequested(UsageConverterUtils.convertToHumanReadable(memoryRequestBytes));
                    resourceUsage.setRawMemoryLimit(memoryLimitBytes);
                    resourceUsage.setMemoryLimit(UsageConverterUtils.convertToHumanReadable(memoryLimitBytes));

                    // Calculate actual resource usage from pod metrics
                    long cpuUsageMillicores = 0;
                    long memoryUsageBytes = 0;

                    // A pod with no metrics entry, for example one that is not running, keeps
                    // usage 0. It therefore shows 0% and a limit distance equal to its whole
                    // limit.
                    if (podMetricsMap.containsKey(podKey)) {
                        PodMetrics podMetrics = podMetricsMap.get(podKey);
                        if (podMetrics.getContainers() != null) {
                            // Usage is summed across all containers in the metrics entry, in the
                            // same units as the requests and limits, so the percentages below
                            // compare like with like.
                            for (ContainerMetrics containerMetrics : podMetrics.getContainers()) {
                                // CPU usage
                                if (containerMetrics.getUsage() != null && containerMetrics.getUsage().get("cpu") != null) {
                                    String cpuUsage = containerMetrics.getUsage().get("cpu").toString();
                                    cpuUsageMillicores += UsageConverterUtils.parseKubernetesCpuToMillicores(cpuUsage);
                                }

                                // Memory usage
                                if (containerMetrics.getUsage() != null && containerMetrics.getUsage().get("memory") != null) {
                                    String memoryUsage = containerMetrics.getUsage().get("memory").toString();
                                    memoryUsageBytes += UsageConverterUtils.parseKubernetesResourceToBytes(memoryUsage);
                                }
                            }
                        }
                    }

                    // The percentage computed next uses the limit as denominator and falls back to
                    // the request. Usage 250m with limit 500m gives 50.0. With no limit and a
                    // request of 100m it gives 250.0, so values above 100 are possible whenever
                    // usage exceeds the request.
                    resourceUsage.setRawCpuUsage(cpuUsageMillicores);
                    resourceUsage.setCpuUsage(UsageConverterUtils.convertCpuToHumanReadable(cpuUsageMillicores));

                    // Calculate CPU usage percentage
                    if (cpuLimitMillicores > 0) {
                        // Calculate percentage of limit used
                        resourceUsage.setCpuUsagePercentage((double) cpuUsageMillicores / cpuLimitMillicores * 100);
                    } else if (cpuRequestMillicores > 0) {
                        // If no limit, calculate percentage of request used
                        resourceUsage.setCpuUsagePercentage((double) cpuUsageMillicores / cpuRequestMillicores * 100);
                    } else {
                        // If no request or limit, set to 0
                        resourceUsage.setCpuUsagePercentage(0.0);
                    }

                    // Calculate distance to CPU limit
                    long cpuLimitDistance = cpuLimitMillicores - cpuUsageMillicores;
                    // The distance is limit minus usage: limit 500m with usage 120m gives 380.
                    // With no CPU limit it is 0 minus usage, so the same pod gives -120.
                    resourceUsage.setRawCpuLimitDistance(cpuLimitDistance);
                    resourceUsage.setCpuLimitDistance(UsageConverterUtils.convertCpuToHumanReadable(cpuLimitDistance));

                    resourceUsage.setRawMemoryUsage(memoryUsageBytes);
                    resourceUsage.setMemoryUsage(UsageConverterUtils.convertToHumanReadable(memoryUsageBytes));

                    // Calculate memory usage percentage
                    if (memoryLimitBytes > 0) {
                        // Calculate percentage of limit used
                        resourceUsage.setMemoryUsagePercentage((double) memoryUsageBytes / memoryLimitBytes * 100);
                    } else if (memoryRequestBytes > 0) {
                        // If no limit, calculate percentage of request used
                        resourceUsage.setMemoryUsagePercentage((double) memoryUsageBytes / memoryRequestBytes * 100);
                    } else {
                        // If no request or limit, set to 0
                        resourceUsage.setMemoryUsagePercentage(0.0);
                    }

                    // Calculate distance to memory limit
                    long memoryLimitDistance = memoryLimitBytes - memoryUsageBytes;
                    // Same subtraction in bytes: a limit of 536870912 and usage of 209715200 leave
                    // 327155712. Without a memory limit the result is negative.
                    resourceUsage.setRawMemoryLimitDistance(memoryLimitDistance);
                    resourceUsage.setMemoryLimitDistance(UsageConverterUtils.convertToHumanReadable(memoryLimitDistance));

                    resourceUsageList.add(resourceUsage);
                }

                // Sort by max limit distance in ascending order (smallest distances first)
                resourceUsageList.sort(Comparator.comparing(
                        KubernetesResourceUsage::getMaxLimitDistance,
                        Comparator.nullsLast(Comparator.naturalOrder())));

                // The list has already been ordered by the model's getMaxLimitDistance value, with
                // null values after all others; the finally block closes the client after this
                // return value is computed.
                return resourceUsageList;
            } finally {
                client.close();
            }
        } catch (Exception e) {
            logger.error("Error retrieving resource usage information", e);
            return new ArrayList<>();
        }
    }

    /**
     * Default-configuration check with no profile. try-with-resources closes the client, and an
     * error while building it is logged and reported as false.
     */
    @Override
    public boolean canConnectToCluster() {
        try (KubernetesClient client = new KubernetesClientBuilder().build()) {
            return canConnectToCluster(client);
        } catch (Exception e) {
            logger.error("Error connecting to Kubernetes cluster", e);
            return false;
        }
    }

    /**
     * Unlike getResourcesUsage, a null or empty name is not treated as the default here. It is
     * looked up like any other key and yields false unless such a key is stored.
     */
    @Override
    public boolean canConnectToCluster(String profileName) {
        Map<String, String> profiles = getProfiles();
        if (!profiles.containsKey(profileName)) {
            logger.warn("Profile {} does not exist", profileName);
            return false;
        }

        String kubeconfigPath = profiles.get(profileName);
        try {
            File kubeconfigFile = new File(kubeconfigPath);
            if (!kubeconfigFile.exists()) {
                logger.warn("Kubeconfig file {} does not exist", kubeconfigPath);
                return false;
            }

            // The client is closed before the outer catch runs. Any error from reading the
            // kubeconfig or building the client becomes false.
            try (KubernetesClient client = new KubernetesClientBuilder().withConfig(Config.fromKubeconfig(kubeconfigFile)).build()) {
                return canConnectToCluster(client);
            }
        } catch (Exception e) {
            logger.error("Error connecting to Kubernetes cluster with profile {}", profileName, e);
            return false;
        }
    }

    /**
     * Check if we can connect to the Kubernetes cluster using the provided client.
     *
     * @param client the Kubernetes client to use
     * @return true if we can connect to the cluster, false otherwise
     */
    private boolean canConnectToCluster(KubernetesClient client) {
        // The version request serves as the reachability probe. Any exception, whether from the
        // connection, authentication or the response, means unreachable; it is logged only at
        // debug level because callers that get false log their own warning.
        try {
            // Try to get the version
            client.getKubernetesVersion();
            return true;
        } catch (Exception e) {
            logger.debug("Cannot connect to Kubernetes cluster", e);
            return false;
        }
    }

    /**
     * Default-configuration variant; the client is closed once findIngressUrls(client) has
     * returned.
     */
    @Override
    public List<String> findIngressUrls() {
        try (KubernetesClient client = new KubernetesClientBuilder().build()) {
            return findIngressUrls(client);
        } catch (Exception e) {
            logger.error("Error retrieving ingress URLs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Applies the same profile checks as canConnectToCluster(String): an unknown name or a missing
     * kubeconfig file gives an empty list instead of false.
     */
    @Override
    public List<String> findIngressUrls(String profileName) {
        Map<String, String> profiles = getProfiles();
        if (!profiles.containsKey(profileName)) {
            logger.warn("Profile {} does not exist", profileName);
            return new ArrayList<>();
        }

        String kubeconfigPath = profiles.get(profileName);
        try {
            File kubeconfigFile = new File(kubeconfigPath);
            if (!kubeconfigFile.exists()) {
                logger.warn("Kubeconfig file {} does not exist", kubeconfigPath);
                return new ArrayList<>();
            }

            try (KubernetesClient client = new KubernetesClientBuilder().withConfig(Config.fromKubeconfig(kubeconfigFile)).build()) {
                return findIngressUrls(client);
            }
        } catch (Exception e) {
            logger.error("Error retrieving ingress URLs with profile {}", profileName, e);
            return new ArrayList<>();
        }
    }

    /**
     * Find all ingress URLs from all namespaces using the provided client.
     *
     * @param client the Kubernetes client to use
     * @return a list of URLs extracted from ingress resources
     */
    private List<String> findIngressUrls(KubernetesClient client) {
        // The list is created before the reachability check and returned from every path. An
        // unreachable cluster gives it empty, and an error partway through the ingress loop keeps
        // every URL collected before it.
        List<String> urls = new ArrayList<>();

        // Check if we can connect to the cluster
        if (!canConnectToCluster(client)) {
            logger.warn("Cannot connect to Kubernetes cluster");
            return urls;
        }

        try {
            // Get all ingresses from all namespaces
            List<Ingress> ingresses = client.network().v1().ingresses().inAnyNamespace().list().getItems();

            for (Ingress ingress : ingresses) {
                // An ingress with no rules, or a rule without a host, contributes no URL at all.
                List<IngressRule> rules = ingress.getSpec().getRules();
                if (rules == null) {
                    continue;
                }

                for (IngressRule rule : rules) {
                    String host = rule.getHost();
                    if (host == null || host.isEmpty()) {
                        continue;
                    }

                    // Check if TLS is configured
                    boolean hasTls = false;
                    if (ingress.getSpec().getTls() != null) {
                        hasTls = ingress.getSpec().getTls().stream()
                                .anyMatch(tls -> tls.getHosts() != null && tls.getHosts().contains(host));
                    }

                    // Construct URL
                    String protocol = hasTls ? "https" : "http";
                    urls.add(protocol + "://" + host);

                    // Also add URLs with paths if they exist
                    if (rule.getHttp() != null && rule.getHttp().getPaths() != null) {
                        for (HTTPIngressPath path : rule.getHttp().getPaths()) {
                            if (path.getPath() != null && !path.getPath().equals("/")) {
                                urls.add(protocol + "://" + host + path.getPath());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error retrieving ingress URLs", e);
        }

        return urls;
    }

    /**
     * Returns a new HashMap copy, so callers can change the result without touching the stored
     * profiles. Each call goes through configService.load again.
     */
    @Override
    public Map<String, String> getProfiles() {
        ConfigKubernetesProfiles config = configService.load(CONFIG_FILE, ConfigKubernetesProfiles.class);
        return new HashMap<>(config.getProfiles());
    }

    /**
     * Checks run in this order: non-empty name, non-empty path, existing kubeconfig file, then no
     * profile of that name yet. The map is changed and saved only when all of them pass. An
     * existing name is never overwritten, so changing a profile's path needs removeProfile first.
     */
    @Override
    public boolean addProfile(String profileName, String kubeconfigPath) {
        if (profileName == null || profileName.isEmpty()) {
            logger.warn("Profile name cannot be empty");
            return false;
        }

        if (kubeconfigPath == null || kubeconfigPath.isEmpty()) {
            logger.warn("Kubeconfig path cannot be empty");
            return false;
        }

        // Check if the kubeconfig file exists
        File kubeconfigFile = new File(kubeconfigPath);
        // The file's existence is checked only when the profile is added. If the file disappears
        // later, each lookup of this profile reports it missing at that time.
        if (!kubeconfigFile.exists()) {
            logger.warn("Kubeconfig file {} does not exist", kubeconfigPath);
            return false;
        }

        ConfigKubernetesProfiles config = configService.load(CONFIG_FILE, ConfigKubernetesProfiles.class);

        // Check if the profile already exists
        if (config.getProfiles().containsKey(profileName)) {
            logger.info("Profile {} already exists", profileName);
            return false;
        }

        // Add the profile
        config.getProfiles().put(profileName, kubeconfigPath);
        // The map from config.getProfiles() is changed in place and the whole config object is
        // saved, so the new entry is written together with all existing ones.
        configService.save(CONFIG_FILE, config);
        logger.info("Added profile {}", profileName);
        return true;
    }

    /**
     * Removing an unknown name returns false without saving; a successful removal saves the whole
     * config.
     */
    @Override
    public boolean removeProfile(String profileName) {
        if (profileName == null || profileName.isEmpty()) {
            logger.warn("Profile name cannot be empty");
            return false;
        }

        ConfigKubernetesProfiles config = configService.load(CONFIG_FILE, ConfigKubernetesProfiles.class);

        // Check if the profile exists
        if (!config.getProfiles().containsKey(profileName)) {
            logger.info("Profile {} does not exist", profileName);
            return false;
        }

        // Remove the profile
        config.getProfiles().remove(profileName);
        configService.save(CONFIG_FILE, config);
        logger.info("Removed profile {}", profileName);
        return true;
    }

    /**
     * Like getResourcesUsage, a null or empty profile name uses the default configuration. For
     * each PVC it creates a probe pod that mounts the claim and runs du, so each call creates and
     * deletes one pod per PVC and can wait about a minute for each.
     */
    @Override
    public List<KubernetesPvcUsage> getPvcUsage(String profileName) {
        try {
            KubernetesClient client;

            if (profileName != null && !profileName.isEmpty()) {
                Map<String, String> profiles = getProfiles();
                if (!profiles.containsKey(profileName)) {
                    logger.warn("Profile {} does not exist", profileName);
                    return new ArrayList<>();
                }

                String kubeconfigPath = profiles.get(profileName);
                File kubeconfigFile = new File(kubeconfigPath);
                if (!kubeconfigFile.exists()) {
                    logger.warn("Kubeconfig file {} does not exist", kubeconfigPath);
                    return new ArrayList<>();
                }

                client = new KubernetesClientBuilder().withConfig(Config.fromKubeconfig(kubeconfigFile)).build();
            } else {
                client = new KubernetesClientBuilder().build();
            }

            try {

                // Check if we can connect to the cluster
                if (!canConnectToCluster(client)) {
                    logger.warn("Cannot connect to Kubernetes cluster");
                    return new ArrayList<>();
                }

                // Get all PVCs from all namespaces
                List<PersistentVolumeClaim> pvcs = client.persistentVolumeClaims().inAnyNamespace().list().getItems();

                List<KubernetesPvcUsage> pvcUsageList = new ArrayList<>();

                // Process each PVC
                for (PersistentVolumeClaim pvc : pvcs) {
                    String namespace = pvc.getMetadata().getNamespace();
                    String pvcName = pvc.getMetadata().getName();

                    KubernetesPvcUsage pvcUsage = new KubernetesPvcUsage();
                    pvcUsage.setNamespace(namespace);
                    pvcUsage.setPvcName(pvcName);

                    // Get storage class
                    String storageClass = pvc.getSpec().getStorageClassName();
                    // A null storage class name is stored as an empty string.
                    pvcUsage.setStorageClass(storageClass != null ? storageClass : "");

                    // Get capacity
                    long capacityBytes = 0;
                    // Status capacity is preferred. When the claim has none, for example while
                    // still Pending, the size requested in the spec is used, and with neither the
                    // capacity stays 0.
                    if (pvc.getStatus() != null && pvc.getStatus().getCapacity() != null && pvc.getStatus().getCapacity().get("storage") != null) {
                        String capacity = pvc.getStatus().getCapacity().get("storage").toString();
                        capacityBytes = UsageConverterUtils.parseKubernetesResourceToBytes(capacity);
                    } else if (pvc.getSpec().getResources() != null && pvc.getSpec().getResources().getRequests() != null
                            && pvc.getSpec().getResources().getRequests().get("storage") != null) {
                        // If status is not available, use the requested storage
                        String capacity = pvc.getSpec().getResources().getRequests().get("storage").toString();
                        capacityBytes = UsageConverterUtils.parseKubernetesResourceToBytes(capacity);
                    }

                    pvcUsage.setRawCapacity(capacityBytes);
                    // Display strings for PVCs come from SpaceConverterTools, unlike the pod
                    // resource figures, which use UsageConverterUtils.
                    pvcUsage.setCapacity(SpaceConverterTools.convertToBiggestBUnit(capacityBytes));

                    // Find the node where the PVC is mounted
                    String nodeName = null;
                    // Pods are listed again for every PVC. The first pod in the namespace that
                    // mounts this claim decides the node, and a claim mounted by no pod leaves
                    // nodeName null.
                    List<Pod> pods = client.pods().inNamespace(namespace).list().getItems();
                    for (Pod pod : pods) {
                        if (pod.getSpec().getVolumes() != null) {
                            for (Volume volume : pod.getSpec().getVolumes()) {
                                if (volume.getPersistentVolumeClaim() != null && volume.getPersistentVolumeClaim().getClaimName().equals(pvcName)) {
                                    nodeName = pod.getSpec().getNodeName();
                                    break;
                                }
                            }
                        }
                        if (nodeName != null) {
                            break;
                        }
                    }

                    // Create a pod that will calculate the disk usage for this PVC
                    String podName = "acilia-pvc-usage-" + pvcName + "-" + System.currentTimeMillis();
                    // The probe pod name joins the claim name and the current time in
                    // milliseconds, so repeated runs do not reuse a name. Claim data-db at time
                    // 12345 gives acilia-pvc-usage-data-db-12345.
                    long usedBytes = 0;
                    double usagePercentage = 0.0;

                    // When a node is known, the probe is pinned to it through the
                    // kubernetes.io/hostname label, keeping it beside the pod already using the
                    // claim. With no node the selector is null and the scheduler may place it
                    // anywhere. Restart policy Never lets the pod end as Succeeded or Failed
                    // instead of being restarted.
                    try {
                        // Create a pod that mounts the PVC and calculates disk usage
                        Pod usagePod = new PodBuilder()
                                .withNewMetadata()
                                .withName(podName)
                                .withNamespace(namespace)
                                .endMetadata()
                                .withNewSpec()
                                .withRestartPolicy("Never")
                                .withNodeSelector(nodeName != null ? Map.of("kubernetes.io/hostname", nodeName) : null)
                                .withContainers(List.of(
                                        new ContainerBuilder()
                                                .withName("du")
                                                .withImage("busybox:latest")
                                                .withImagePullPolicy("IfNotPresent")
                                                .withCommand("sh", "-c", "du -s /data | cut -f1")
                                                .withVolumeMounts(List.of(
                                                        new VolumeMountBuilder()
                                                                .withName("data")
                                                                .withMountPath("/data")
                                                                .build()
                                                ))
                                                .build()
                                ))
                                .withVolumes(List.of(
                                        new VolumeBuilder()
                                                .withName("data")
                                                .withPersistentVolumeClaim(
                                                        new PersistentVolumeClaimVolumeSourceBuilder()
                                                                .withClaimName(pvcName)
                                                                .build()
                                                )
                                                .build()
                                ))
                                .endSpec()
                                .build();

                        // Create the pod
                        client.pods().inNamespace(namespace).resource(usagePod).create();

                        // Wait for the pod to complete
                        Resource<Pod> podResource = client.pods().inNamespace(namespace).withName(podName);
                        // Polls once per second, up to 60 times. Succeeded ends the wait with a
                        // result and Failed ends it without one. A pod that is not yet visible
                        // (null), still Pending or still Running keeps the loop going.
                        boolean podCompleted = false;
                        for (int i = 0; i < 60; i++) { // Wait up to 60 seconds
                            Pod runningPod = podResource.get();
                            if (runningPod != null && "Succeeded".equals(runningPod.getStatus().getPhase())) {
                                podCompleted = true;
                                break;
                            } else if (runningPod != null && "Failed".equals(runningPod.getStatus().getPhase())) {
                                break;
                            }
                            TimeUnit.SECONDS.sleep(1);
                        }

                        // Without Succeeded, usedBytes and usagePercentage stay 0, so the claim is
                        // reported as unused with its whole capacity free.
                        if (podCompleted) {
                            // Get the logs from the pod
                            String logs = client.pods().inNamespace(namespace).withName(podName).getLog();
                            // The log is expected to be one number from du -s piped through cut.
                            // Trimmed text "2048" becomes 2048 * 1024 = 2097152 bytes, and with a
                            // capacity of 4194304 bytes the percentage is 50.0. Non-numeric output
                            // is logged and leaves both values at 0.
                            if (logs != null && !logs.isEmpty()) {
                                try {
                                    // The du command outputs the size in KB
                                    usedBytes = Long.parseLong(logs.trim()) * 1024; // Convert KB to bytes

                                    // Calculate used percentage
                                    usagePercentage = (double) usedBytes / capacityBytes * 100;
                                } catch (NumberFormatException e) {
                                    logger.error("Error parsing disk usage output: {}", logs, e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Errors from creating, polling or reading the probe are logged with their
                        // message only. They do not stop the loop, and the PVC is still added with
                        // zero usage.
                        logger.error("Error getting PVC usage for {}/{}: {}", namespace, pvcName, e.getMessage());
                    } finally {
                        // Deletion runs on every path, including after a failed create, so it can
                        // target a pod that was never made. Its failure is logged only at debug
                        // level.
                        try {
                            // Make sure the pod is deleted
                            client.pods().inNamespace(namespace).withName(podName).delete();
                        } catch (Exception e) {
                            logger.debug("Failed to delete Pod: {}", e.getMessage());
                        }
                    }

                    pvcUsage.setRawUsed(usedBytes);
                    pvcUsage.setUsed(SpaceConverterTools.convertToBiggestBUnit(usedBytes));
                    pvcUsage.setUsedPercentage(usagePercentage);

                    // Calculate free space
                    long freeSpaceBytes = capacityBytes - usedBytes;
                    // Free space is capacity minus measured use, for example 4194304 - 2097152 =
                    // 2097152 bytes. When no capacity was found it is 0 minus the use.
                    pvcUsage.setRawFreeSpace(freeSpaceBytes);
                    pvcUsage.setFreeSpace(SpaceConverterTools.convertToBiggestBUnit(freeSpaceBytes));

                    // Add the PVC usage to the list
                    pvcUsageList.add(pvcUsage);
                }

                // Sort by free space in ascending order (smallest free space first)
                pvcUsageList.sort(Comparator.comparing(
                        KubernetesPvcUsage::getRawFreeSpace,
                        Comparator.nullsLast(Comparator.naturalOrder())));

                // The returned list is sorted by raw free space, smallest first and nulls last, so
                // claims with the fewest free bytes come first.
                return pvcUsageList;
            } finally {
                client.close();
            }
        } catch (Exception e) {
            logger.error("Error retrieving PVC usage information", e);
            return new ArrayList<>();
        }
    }

    /**
     * Builds the report in dependency order: the per-pod list from getResourcesUsage, cluster
     * totals from it, per-node sums from it, and last each node's share of the totals, which needs
     * both earlier results. An empty pod list, which is also what any error in getResourcesUsage
     * yields, gives a blank total and empty maps instead of nulls.
     */
    @Override
    public KubernetesResourceUsageData getAllResourcesUsageData(String profileName) {
        // Get the resources usage for each pod
        List<KubernetesResourceUsage> resourcesUsage = getResourcesUsage(profileName);

        // Create the result object
        KubernetesResourceUsageData data = new KubernetesResourceUsageData();
        data.setResourcesUsage(resourcesUsage);

        // If there are no resources, return empty data
        if (resourcesUsage.isEmpty()) {
            data.setTotalResourceUsage(new KubernetesResourceUsage());
            data.setNodeResourcesUsage(new HashMap<>());
            data.setNodeResourcesUsagePercentage(new HashMap<>());
            return data;
        }

        // Calculate the total resources usage
        KubernetesResourceUsage totalResourceUsage = calculateTotalResourcesUsage(resourcesUsage);
        data.setTotalResourceUsage(totalResourceUsage);

        // Calculate the node resources usage
        Map<String, KubernetesResourceUsage> nodeResourcesUsage = calculateNodeResourcesUsage(resourcesUsage);
        data.setNodeResourcesUsage(nodeResourcesUsage);

        // Calculate the node resources usage percentage
        Map<String, KubernetesResourceUsage> nodeResourcesUsagePercentage = calculateNodeResourcesUsagePercentage(totalResourceUsage, nodeResourcesUsage);
        data.setNodeResourcesUsagePercentage(nodeResourcesUsagePercentage);

        return data;
    }

    /**
     * Calculate the total resources usage from all pods.
     *
     * @param resourceUsageList the list of resource usage objects for each pod
     * @return a resource usage object with the total resources usage
     */
    private KubernetesResourceUsage calculateTotalResourcesUsage(List<KubernetesResourceUsage> resourceUsageList) {
        // Initialize totals
        long totalCpuRequestMillicores = 0;
        // Null raw values are skipped instead of being treated as an error. The list from
        // getResourcesUsage has all six set on every entry, so these checks only guard against
        // nulls.
        long totalCpuUsageMillicores = 0;
        long totalCpuLimitMillicores = 0;
        long totalMemoryRequestBytes = 0;
        long totalMemoryUsageBytes = 0;
        long totalMemoryLimitBytes = 0;

        // Sum up the resources from all pods
        for (KubernetesResourceUsage resourceUsage : resourceUsageList) {
            if (resourceUsage.getRawCpuRequested() != null) {
                totalCpuRequestMillicores += resourceUsage.getRawCpuRequested();
            }
            if (resourceUsage.getRawCpuUsage() != null) {
                totalCpuUsageMillicores += resourceUsage.getRawCpuUsage();
            }
            if (resourceUsage.getRawCpuLimit() != null) {
                totalCpuLimitMillicores += resourceUsage.getRawCpuLimit();
            }
            if (resourceUsage.getRawMemoryRequested() != null) {
                totalMemoryRequestBytes += resourceUsage.getRawMemoryRequested();
            }
            if (resourceUsage.getRawMemoryUsage() != null) {
                totalMemoryUsageBytes += resourceUsage.getRawMemoryUsage();
            }
            if (resourceUsage.getRawMemoryLimit() != null) {
                totalMemoryLimitBytes += resourceUsage.getRawMemoryLimit();
            }
        }

        // Create the total resource usage object
        KubernetesResourceUsage totalResourceUsage = new KubernetesResourceUsage();

        // Set CPU values
        totalResourceUsage.setRawCpuRequested(totalCpuRequestMillicores);
        // Totals include every pod, also those not scheduled to any node, so they can exceed the
        // sum of the per-node figures.
        totalResourceUsage.setCpuRequested(UsageConverterUtils.convertCpuToHumanReadable(totalCpuRequestMillicores));
        totalResourceUsage.setRawCpuUsage(totalCpuUsageMillicores);
        totalResourceUsage.setCpuUsage(UsageConverterUtils.convertCpuToHumanReadable(totalCpuUsageMillicores));
        totalResourceUsage.setRawCpuLimit(totalCpuLimitMillicores);
        // The percentage computed next comes from the summed figures, not from averaging pod
        // percentages. Pods at 100m of a 200m limit and 300m of a 1000m limit give 400 / 1200 *
        // 100 = 33.33, while their own percentages are 50 and 30.
        totalResourceUsage.setCpuLimit(UsageConverterUtils.convertCpuToHumanReadable(totalCpuLimitMillicores));

        // Calculate CPU usage percentage
        if (totalCpuLimitMillicores > 0) {
            // Calculate percentage of limit used
            totalResourceUsage.setCpuUsagePercentage((double) totalCpuUsageMillicores / totalCpuLimitMillicores * 100);
        } else if (totalCpuRequestMillicores > 0) {
            // If no limit, calculate percentage of request used
            totalResourceUsage.setCpuUsagePercentage((double) totalCpuUsageMillicores / totalCpuRequestMillicores * 100);
        } else {
            // If no request or limit, set to 0
            totalResourceUsage.setCpuUsagePercentage(0.0);
        }

        // Set memory values
        totalResourceUsage.setRawMemoryRequested(totalMemoryRequestBytes);
        totalResourceUsage.setMemoryRequested(UsageConverterUtils.convertToHumanReadable(totalMemoryRequestBytes));
        totalResourceUsage.setRawMemoryUsage(totalMemoryUsageBytes);
        totalResourceUsage.setMemoryUsage(UsageConverterUtils.convertToHumanReadable(totalMemoryUsageBytes));
        totalResourceUsage.setRawMemoryLimit(totalMemoryLimitBytes);
        // Memory follows the same rule: the limit total is the denominator when it is positive,
        // else the request total. A cluster where no pod sets a memory limit is therefore measured
        // against requests.
        totalResourceUsage.setMemoryLimit(UsageConverterUtils.convertToHumanReadable(totalMemoryLimitBytes));

        // Calculate memory usage percentage
        if (totalMemoryLimitBytes > 0) {
            // Calculate percentage of limit used
            totalResourceUsage.setMemoryUsagePercentage((double) totalMemoryUsageBytes / totalMemoryLimitBytes * 100);
        } else if (totalMemoryRequestBytes > 0) {
            // If no limit, calculate percentage of request used
            totalResourceUsage.setMemoryUsagePercentage((double) totalMemoryUsageBytes / totalMemoryRequestBytes * 100);
        } else {
            // If no request or limit, set to 0
            totalResourceUsage.setMemoryUsagePercentage(0.0);
        }

        return totalResourceUsage;
    }

    /**
     * Calculate the resources usage for each node.
     *
     * @param resourceUsageList the list of resource usage objects for each pod
     * @return a map of node names to resource usage objects
     */
    private Map<String, KubernetesResourceUsage> calculateNodeResourcesUsage(List<KubernetesResourceUsage> resourceUsageList) {
        // Create a map to store the resources usage for each node
        Map<String, KubernetesResourceUsage> nodeResourcesUsage = new HashMap<>();

        // Group pods by node and sum up their resources
        for (KubernetesResourceUsage resourceUsage : resourceUsageList) {
            String nodeName = resourceUsage.getNodeName();
            if (nodeName == null) {
                continue; // Skip pods without a node
            }

            // Get or create the node usage object
            KubernetesResourceUsage nodeUsage = nodeResourcesUsage.computeIfAbsent(nodeName, k -> {
                // The first pod seen on a node creates its entry with only the node name set. Its
                // raw fields start as null, which the reads below treat as 0.
                KubernetesResourceUsage newNodeUsage = new KubernetesResourceUsage();
                newNodeUsage.setNodeName(nodeName);
                return newNodeUsage;
            });

            // Add the pod's resources to the node's resources
            // CPU
            long cpuRequestMillicores = nodeUsage.getRawCpuRequested() != null ? nodeUsage.getRawCpuRequested() : 0;
            // Each field is read back from the node entry, increased by this pod's value and
            // written again with a fresh display string, so the entry is complete after every pod
            // and not only at the end. Two pods on node-a requesting 250m and 500m leave 750m.
            if (resourceUsage.getRawCpuRequested() != null) {
                cpuRequestMillicores += resourceUsage.getRawCpuRequested();
            }
            nodeUsage.setRawCpuRequested(cpuRequestMillicores);
            nodeUsage.setCpuRequested(UsageConverterUtils.convertCpuToHumanReadable(cpuRequestMillicores));

            long cpuUsageMillicores = nodeUsage.getRawCpuUsage() != null ? nodeUsage.getRawCpuUsage() : 0;
            if (resourceUsage.getRawCpuUsage() != null) {
                cpuUsageMillicores += resourceUsage.getRawCpuUsage();
            }
            nodeUsage.setRawCpuUsage(cpuUsageMillicores);
            nodeUsage.setCpuUsage(UsageConverterUtils.convertCpuToHumanReadable(cpuUsageMillicores));

            long cpuLimitMillicores = nodeUsage.getRawCpuLimit() != null ? nodeUsage.getRawCpuLimit() : 0;
            if (resourceUsage.getRawCpuLimit() != null) {
                cpuLimitMillicores += resourceUsage.getRawCpuLimit();
            }
            nodeUsage.setRawCpuLimit(cpuLimitMillicores);
            nodeUsage.setCpuLimit(UsageConverterUtils.convertCpuToHumanReadable(cpuLimitMillicores));

            // Memory
            long memoryRequestBytes = nodeUsage.getRawMemoryRequested() != null ? nodeUsage.getRawMemoryRequested() : 0;
            if (resourceUsage.getRawMemoryRequested() != null) {
                memoryRequestBytes += resourceUsage.getRawMemoryRequested();
            }
            nodeUsage.setRawMemoryRequested(memoryRequestBytes);
            nodeUsage.setMemoryRequested(UsageConverterUtils.convertToHumanReadable(memoryRequestBytes));

            long memoryUsageBytes = nodeUsage.getRawMemoryUsage() != null ? nodeUsage.getRawMemoryUsage() : 0;
            if (resourceUsage.getRawMemoryUsage() != null) {
                memoryUsageBytes += resourceUsage.getRawMemoryUsage();
            }
            nodeUsage.setRawMemoryUsage(memoryUsageBytes);
            nodeUsage.setMemoryUsage(UsageConverterUtils.convertToHumanReadable(memoryUsageBytes));

            long memoryLimitBytes = nodeUsage.getRawMemoryLimit() != null ? nodeUsage.getRawMemoryLimit() : 0;
            if (resourceUsage.getRawMemoryLimit() != null) {
                memoryLimitBytes += resourceUsage.getRawMemoryLimit();
            }
            nodeUsage.setRawMemoryLimit(memoryLimitBytes);
            // The percentages below are recomputed after every pod from the running sums, so the
            // last pod on a node sets the final values. The limit-then-request rule is the same
            // one used for single pods.
            nodeUsage.setMemoryLimit(UsageConverterUtils.convertToHumanReadable(memoryLimitBytes));

            // Calculate CPU usage percentage
            if (cpuLimitMillicores > 0) {
                nodeUsage.setCpuUsagePercentage((double) cpuUsageMillicores / cpuLimitMillicores * 100);
            } else if (cpuRequestMillicores > 0) {
                nodeUsage.setCpuUsagePercentage((double) cpuUsageMillicores / cpuRequestMillicores * 100);
            } else {
                nodeUsage.setCpuUsagePercentage(0.0);
            }

            // Calculate memory usage percentage
            if (memoryLimitBytes > 0) {
                nodeUsage.setMemoryUsagePercentage((double) memoryUsageBytes / memoryLimitBytes * 100);
            } else if (memoryRequestBytes > 0) {
                nodeUsage.setMemoryUsagePercentage((double) memoryUsageBytes / memoryRequestBytes * 100);
            } else {
                nodeUsage.setMemoryUsagePercentage(0.0);
            }
        }

        return nodeResourcesUsage;
    }

    /**
     * Calculate the percentage of total resources used by each node.
     *
     * @param totalResourceUsage  the total resource usage for all nodes
     * @param nodeResourcesUsage  the resource usage for each node
     * @return a map of node names to resource usage objects containing percentages
     */
    private Map<String, KubernetesResourceUsage> calculateNodeResourcesUsagePercentage(
            KubernetesResourceUsage totalResourceUsage,
            Map<String, KubernetesResourceUsage> nodeResourcesUsage) {

        // Create a map to store the percentage of resources used by each node
        Map<String, KubernetesResourceUsage> nodeResourcesUsagePercentage = new HashMap<>();

        // Calculate the percentage of resources used by each node
        for (Map.Entry<String, KubernetesResourceUsage> entry : nodeResourcesUsage.entrySet()) {
            // Every node entry yields one result entry under the same key, holding this node's
            // share of the cluster total. A node requesting 1500m in a cluster requesting 6000m
            // gives "25.00%".
            String nodeName = entry.getKey();
            KubernetesResourceUsage nodeUsage = entry.getValue();

            // The percent text goes into the same string fields that hold amounts elsewhere, such
            // as cpuRequested and memoryUsage. The raw and numeric percentage fields stay unset in
            // these objects.
            KubernetesResourceUsage nodePercentage = new KubernetesResourceUsage();
            nodePercentage.setNodeName(nodeName);

            // Calculate percentage for CPU
            if (totalResourceUsage.getRawCpuRequested() != null && totalResourceUsage.getRawCpuRequested() > 0) {
                // The node's raw values are unboxed without a null check; this depends on
                // calculateNodeResourcesUsage having set all six for every entry it creates.
                // String.formatted uses the default locale, so the decimal separator can vary.
                double cpuRequestPercentage = (double) nodeUsage.getRawCpuRequested() / totalResourceUsage.getRawCpuRequested() * 100;
                nodePercentage.setCpuRequested("%.2f%%".formatted(cpuRequestPercentage));
            } else {
                // A zero total, meaning no pod sets this figure, gives "0.00%" for every node
                // instead of dividing by zero.
                nodePercentage.setCpuRequested("0.00%");
            }

            // Because unscheduled pods count in the totals but in no node, the shares of all nodes
            // can add up to less than 100%.
            if (totalResourceUsage.getRawCpuUsage() != null && totalResourceUsage.getRawCpuUsage() > 0) {
                double cpuUsagePercentage = (double) nodeUsage.getRawCpuUsage() / totalResourceUsage.getRawCpuUsage() * 100;
                nodePercentage.setCpuUsage("%.2f%%".formatted(cpuUsagePercentage));
            } else {
                nodePercentage.setCpuUsage("0.00%");
            }

            if (totalResourceUsage.getRawCpuLimit() != null && totalResourceUsage.getRawCpuLimit() > 0) {
                double cpuLimitPercentage = (double) nodeUsage.getRawCpuLimit() / totalResourceUsage.getRawCpuLimit() * 100;
                nodePercentage.setCpuLimit("%.2f%%".formatted(cpuLimitPercentage));
            } else {
                nodePercentage.setCpuLimit("0.00%");
            }

            // Calculate percentage for memory
            if (totalResourceUsage.getRawMemoryRequested() != null && totalResourceUsage.getRawMemoryRequested() > 0) {
                double memoryRequestPercentage = (double) nodeUsage.getRawMemoryRequested() / totalResourceUsage.getRawMemoryRequested() * 100;
                nodePercentage.setMemoryRequested("%.2f%%".formatted(memoryRequestPercentage));
            } else {
                nodePercentage.setMemoryRequested("0.00%");
            }

            if (totalResourceUsage.getRawMemoryUsage() != null && totalResourceUsage.getRawMemoryUsage() > 0) {
                double memoryUsagePercentage = (double) nodeUsage.getRawMemoryUsage() / totalResourceUsage.getRawMemoryUsage() * 100;
                nodePercentage.setMemoryUsage("%.2f%%".formatted(memoryUsagePercentage));
            } else {
                nodePercentage.setMemoryUsage("0.00%");
            }

            if (totalResourceUsage.getRawMemoryLimit() != null && totalResourceUsage.getRawMemoryLimit() > 0) {
                double memoryLimitPercentage = (double) nodeUsage.getRawMemoryLimit() / totalResourceUsage.getRawMemoryLimit() * 100;
                nodePercentage.setMemoryLimit("%.2f%%".formatted(memoryLimitPercentage));
            } else {
                nodePercentage.setMemoryLimit("0.00%");
            }

            nodeResourcesUsagePercentage.put(nodeName, nodePercentage);
        }

        return nodeResourcesUsagePercentage;
    }

    /**
     * Runs one rsync between a local path and a PVC. It publishes the local public key in a
     * ConfigMap, starts an SSH pod that mounts that ConfigMap and the claim, and waits for the pod
     * to run. It then forwards a random local port to the pod's port 22 and runs the local rsync
     * through ssh. Progress and errors go to ctx.messages, and the method returns true only when
     * rsync exits with code 0.
     */
    @Override
    public boolean rsyncPvc(CommandContext ctx, String profileName, String namespace, String pvcName, String srcPath, String dstPath) {
        // The ConfigMap name is fixed, so every rsync in the same namespace writes and later
        // deletes the same ConfigMap. The pod name depends only on the claim, so a second rsync of
        // the same claim meets the pod already there.
        String configMapName = "acilia-pvc-authorized-keys";
        String podName = "acilia-pvc-rsync-" + pvcName;

        try {
            KubernetesClient client;

            // Profile handling matches getResourcesUsage, except that problems are reported
            // through ctx.messages instead of the log.
            if (profileName != null && !profileName.isEmpty()) {
                Map<String, String> profiles = getProfiles();
                if (!profiles.containsKey(profileName)) {
                    ctx.messages.accept("Profile " + profileName + " does not exist");
                    return false;
                }

                String kubeconfigPath = profiles.get(profileName);
                File kubeconfigFile = new File(kubeconfigPath);
                if (!kubeconfigFile.exists()) {
                    ctx.messages.accept("Kubeconfig file " + kubeconfigPath + " does not exist");
                    return false;
                }

                client = new KubernetesClientBuilder().withConfig(Config.fromKubeconfig(kubeconfigFile)).build();
            } else {
                client = new KubernetesClientBuilder().build();
            }

            try {
                // Check if we can connect to the cluster
                if (!canConnectToCluster(client)) {
                    ctx.messages.accept("Cannot connect to Kubernetes cluster");
                    return false;
                }

                // Get the SSH public key
                String homeDir = JavaEnvironmentValues.getHomeDirectory();
                // Both halves of the RSA key pair in the home .ssh directory must exist. Only the
                // public key is read here; the ssh command built below names no identity file, so
                // it relies on ssh's default key lookup, which includes this private key.
                Path sshPrivateKeyPath = Path.of(homeDir, ".ssh", "id_rsa");
                Path sshPublicKeyPath = Path.of(homeDir, ".ssh", "id_rsa.pub");

                if (!Files.exists(sshPrivateKeyPath)) {
                    ctx.messages.accept("SSH private key file does not exist: " + sshPrivateKeyPath + ". Run \"ssh-keygen -t rsa -b 2048\"");
                    return false;
                }
                if (!Files.exists(sshPublicKeyPath)) {
                    ctx.messages.accept("SSH public key file does not exist: " + sshPublicKeyPath + ". Run \"ssh-keygen -t rsa -b 2048\"");
                    return false;
                }

                // The whole public key file, trailing newline included, becomes the
                // authorized_keys entry.
                String authorizedKeys = Files.readString(sshPublicKeyPath);

                // Create ConfigMap with authorized_keys
                ConfigMap configMap = new ConfigMapBuilder()
                        .withNewMetadata()
                        .withName(configMapName)
                        .withNamespace(namespace)
                        .endMetadata()
                        .withData(Map.of("authorized_keys", authorizedKeys))
                        .build();

                // Creation is tried first. An error whose message contains "AlreadyExists" is
                // taken as an existing ConfigMap, which is updated with this key. Any other error
                // ends the method before a pod is created.
                try {
                    client.configMaps().inNamespace(namespace).resource(configMap).create();
                    ctx.messages.accept("ConfigMap: " + namespace + " " + configMapName + " created");
                } catch (Exception e) {
                    if (e.getMessage().contains("AlreadyExists")) {
                        client.configMaps().inNamespace(namespace).resource(configMap).update();
                        ctx.messages.accept("ConfigMap: " + namespace + " " + configMapName + " updated");
                    } else {
                        ctx.messages.accept("Failed to create ConfigMap: " + e.getMessage());
                        return false;
                    }
                }

                // Get the target node one of the pods is using.
                String nodeName = null;
                // As in getPvcUsage, the first pod in the namespace that mounts the claim fixes
                // the node, and the SSH pod is pinned there to run beside the workload already
                // using the claim.
                List<Pod> pods = client.pods().inNamespace(namespace).list().getItems();
                for (Pod pod : pods) {

                    // Skip pods whose node name matches the SSH pod name
                    if (pod.getSpec().getNodeName() != null && pod.getSpec().getNodeName().equals(podName)) {
                        continue;
                    }

                    if (pod.getSpec().getVolumes() != null) {
                        for (Volume volume : pod.getSpec().getVolumes()) {
                            if (volume.getPersistentVolumeClaim() != null && volume.getPersistentVolumeClaim().getClaimName().equals(pvcName)) {
                                nodeName = pod.getSpec().getNodeName();
                                break;
                            }
                        }
                    }
                    if (nodeName != null) {
                        break;
                    }
                }

                if (nodeName == null) {
                    ctx.messages.accept("No pod found with the PVC mounted. Will use any node");
                } else {
                    ctx.messages.accept("The PVC is mounted on node: " + nodeName);
                }

                // Create the SSH pod
                Pod pod = new PodBuilder()
                        .withNewMetadata()
                        .withName(podName)
                        .withNamespace(namespace)
                        .endMetadata()
                        .withNewSpec()
                        .withRestartPolicy("Always")
                        .withNodeSelector(nodeName != null ? Map.of("kubernetes.io/hostname", nodeName) : null)
                        .withContainers(List.of(
                                new ContainerBuilder()
                                        .withName("ssh")
                                        .withImage("velbetec/fdi-openssh:latest")
                                        .withImagePullPolicy("Always")
                                        .withPorts(List.of(
                                                new ContainerPortBuilder()
                                                        .withContainerPort(22)
                                                        .withName("ssh")
                                                        .build()
                                        ))
                                        .withVolumeMounts(List.of(
                                                new VolumeMountBuilder()
                                                        .withName("ssh")
                                                        .withMountPath("/config")
                                                        .build(),
                                                new VolumeMountBuilder()
                                                        .withName("data")
                                                        .withMountPath("/data")
                                                        .build()
                                        ))
                                        .build()
                        ))
                        .withVolumes(List.of(
                                new VolumeBuilder()
                                        .withName("ssh")
                                        .withConfigMap(
                                                new ConfigMapVolumeSourceBuilder()
                                                        .withName(configMapName)
                                                        .build()
                                        )
                                        .build(),
                                new VolumeBuilder()
                                        .withName("data")
                                        .withPersistentVolumeClaim(
                                                new PersistentVolumeClaimVolumeSourceBuilder()
                                                        .withClaimName(pvcName)
                                                        .build()
                                        )
                                        .build()
                        ))
                        .endSpec()
                        .build();

                // The SSH pod above uses restart policy Always and image pull policy Always, so
                // the image is pulled on each start. It mounts the key ConfigMap at /config and
                // the claim at /data, which is why paths with a leading ':' are rewritten under
                // /data. A create error containing "AlreadyExists" reuses the existing pod; any
                // other error also deletes the ConfigMap made above.
                try {
                    client.pods().inNamespace(namespace).resource(pod).create();
                    ctx.messages.accept("Pod: " + namespace + " " + podName + " created");
                } catch (Exception e) {
                    if (e.getMessage().contains("AlreadyExists")) {
                        ctx.messages.accept("Pod: " + namespace + " " + podName + " already exists");
                    } else {
                        ctx.messages.accept("Failed to create Pod: " + e.getMessage());
                        client.configMaps().inNamespace(namespace).withName(configMapName).delete();
                        ctx.messages.accept("ConfigMap: " + namespace + " " + configMapName + " deleted");
                        return false;
                    }
                }

                // Wait for the pod to be in running state
                ctx.messages.accept("Waiting for pod to be running...");
                // This one handle serves the polling loop, the timeout cleanup and the port
                // forward.
                PodResource podResource = client.pods().inNamespace(namespace).withName(podName);
                boolean podRunning = false;
                // Only the Running phase ends the wait early. A pod that fails or stays Pending
                // uses all 60 one-second polls, then it and the ConfigMap are deleted and the
                // method returns false.
                for (int i = 0; i < 60; i++) { // Wait up to 60 seconds
                    Pod runningPod = podResource.get();
                    if (runningPod != null && "Running".equals(runningPod.getStatus().getPhase())) {
                        ctx.messages.accept("Pod: " + namespace + " " + podName + " is running");
                        podRunning = true;
                        break;
                    } else {
                        TimeUnit.SECONDS.sleep(1);
                    }
                }

                if (!podRunning) {
                    ctx.messages.accept("Pod did not reach Running state within timeout");
                    podResource.delete();
                    ctx.messages.accept("Pod: " + namespace + " " + podName + " deleted");
                    client.configMaps().inNamespace(namespace).withName(configMapName).delete();
                    ctx.messages.accept("ConfigMap: " + namespace + " " + configMapName + " deleted");
                    return false;
                }

                // Wait a bit for the SSH server to be ready
                ctx.messages.accept("Waiting 5 seconds for the openssh server to be ready");
                // The Running phase does not show that the SSH server is already listening, so a
                // fixed five-second pause comes before the forward is opened.
                TimeUnit.SECONDS.sleep(5);

                // Set up port forwarding to the pod's port 22
                Random random = new Random();
                // nextInt(10000) yields 0 to 9999, so the port lies in 20000..29999; a draw of
                // 4321 gives 24321.
                int localPort = random.nextInt(10000) + 20000; // Use a random port between 20000-29999
                ctx.messages.accept("Setting up port forwarding from localhost:" + localPort + " to pod:22");

                // The forward from pod port 22 to this local port stays open until the finally
                // block below closes it, after rsync has finished.
                LocalPortForward portForward = podResource.portForward(22, localPort);

                try {
                    // Paths starting with ':' are inside the PVC
                    String finalSrcPath = srcPath;
                    String finalDstPath = dstPath;

                    if (srcPath.startsWith(":")) {
                        finalSrcPath = "127.0.0.1:/data" + srcPath.substring(1);
                    }

                    if (dstPath.startsWith(":")) {
                        finalDstPath = "127.0.0.1:/data" + dstPath.substring(1);
                    }

                    // Build and execute the rsync command
                    List<String> command = new ArrayList<>();
                    // Flags as passed: compression level 9; --delete removes destination files
                    // missing from the source; -z compresses, -r recurses, -t keeps modification
                    // times, -v lists files, and -e sets the remote shell to ssh on the forwarded
                    // port as user root, with StrictHostKeyChecking=no so an unknown host key does
                    // not stop the connection.
                    command.add("rsync");
                    command.add("--compress-level=9");
                    command.add("--delete");
                    command.add("-zrtve");
                    command.add("ssh -o StrictHostKeyChecking=no -p " + localPort + " -l root");
                    command.add(finalSrcPath);
                    command.add(finalDstPath);

                    ctx.messages.accept("Executing rsync command: " + String.join(" ", command));

                    ProcessBuilder processBuilder = new ProcessBuilder(command);
                    // stderr is merged into stdout, so one reader sees all rsync output in order
                    // and no second stream needs draining.
                    processBuilder.redirectErrorStream(true);

                    Process process = processBuilder.start();

                    // Read and log the output
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        // Output is read to end of stream before waitFor, so rsync cannot stall on
                        // a full output pipe while this thread waits for it to exit.
                        String line;
                        while ((line = reader.readLine()) != null) {
                            ctx.messages.accept("rsync: " + line);
                        }
                    }

                    // Wait for the process to complete
                    int exitCode = process.waitFor();
                    // Only exit code 0 counts as success. Either return still runs the finally
                    // block, which closes the forward and deletes the pod and ConfigMap before the
                    // method returns.
                    if (exitCode == 0) {
                        ctx.messages.accept("rsync completed successfully");
                        return true;
                    } else {
                        ctx.messages.accept("rsync command failed with exit code: " + exitCode);
                        return false;
                    }
                } finally {
                    // Close the port forwarding
                    if (portForward != null) {
                        // The forward is closed first, freeing the local port before the pod
                        // behind it is deleted.
                        portForward.close();
                    }

                    // Delete the pod
                    try {
                        // Pod and ConfigMap deletion each have their own catch. A failure deleting
                        // the pod still lets the ConfigMap deletion run, and neither failure
                        // changes the value being returned.
                        client.pods().inNamespace(namespace).withName(podName).delete();
                        ctx.messages.accept("Pod: " + namespace + " " + podName + " deleted");
                    } catch (Exception e) {
                        ctx.messages.accept("Failed to delete Pod: " + e.getMessage());
                    }

                    // Delete the ConfigMap
                    try {
                        client.configMaps().inNamespace(namespace).withName(configMapName).delete();
                        ctx.messages.accept("ConfigMap: " + namespace + " " + configMapName + " deleted");
                    } catch (Exception e) {
                        ctx.messages.accept("Failed to delete ConfigMap: " + e.getMessage());
                    }
                }
            } finally {
                // Closes the client on success, failure and error alike, after the cleanup above
                // has finished using it.
                client.close();
            }
        } catch (Exception e) {
            // Reached for errors not handled inside, such as an unreadable key file, an
            // interrupted sleep or rsync failing to start; the message is reported and false is
            // returned. If the error comes after the port forward was opened, the cleanup in the
            // inner finally has already run.
            ctx.messages.accept("Error during PVC rsync operation: " + e.getMessage());
            return false;
        }
    }

}
