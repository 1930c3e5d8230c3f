/*
 * Runs the k8s and url-check commands against a local Kubernetes API server built from the CLUSTER
 * JSON, together with a loopback web server and a closed port whose addresses are written into the
 * ingress hosts. startCluster fills two PVC folders with files of known size, starts the API
 * server on a free port and writes a kubeconfig for it. The tests that need the cluster add a
 * profile for that kubeconfig. The expected figures are sums and ratios of the quantities in
 * CLUSTER and of those file sizes. The default locale is set to ROOT for the whole class and
 * restored at the end.
 */
package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import com.velbetec.acilia.services.ConfigServiceImpl;
import com.velbetec.acilia.services.model.config.ConfigUrlCheck;
import com.velbetec.acilia.services.tools.UsageConverterUtils;

import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import kubernetes.KubernetesApiServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;

class CommandKubernetesTest {

    // WEB is the port of a loopback web server, CLOSED one where nothing listens; the pods are
    // chosen for the status and percentage rules.
    private static final String CLUSTER = """
            {"namespaces": {"shop": {
              "pods": {
                "web": {"node": "node-a", "volumes": ["data"], "containers": {
                  "a": {"requests": {"cpu": "200m", "memory": "100Mi"}, "limits": {"cpu": "400m", "memory": "200Mi"}, "usage": {"cpu": "100m", "memory": "50Mi"}},
                  "b": {"requests": {"cpu": "100m"}, "usage": {"cpu": "50m"}}}},
                "worker": {"node": "node-b", "containers": {"w": {"requests": {"cpu": "500m", "memory": "1Gi"}, "usage": {"cpu": "750m", "memory": "512Mi"}}}},
                "crash": {"node": "node-b", "containers": {"x": {"terminated": "Error"}, "y": {"waiting": "CrashLoopBackOff"}}},
                "idle": {"node": "node-a", "volumes": ["files"], "containers": {"i": {"usage": {"cpu": "10m"}}}},
                "pending": {"phase": "Pending", "containers": {"p": {"requests": {"cpu": "1", "memory": "1Gi"}}}}},
              "pvcs": {
                "data": {"storageClass": "fast", "capacity": "1Gi", "folder": "DIR/data"},
                "logs": {"request": "1Mi", "folder": "DIR/logs"},
                "files": {"capacity": "2Gi", "folder": "DIR/files"}},
              "ingresses": {"web": {
                "rules": [{"host": "127.0.0.1:WEB", "paths": ["/", "/health"]}, {"paths": ["/any"]}, {"host": "localhost:CLOSED", "paths": ["/"]}],
                "tls": ["localhost:CLOSED"]}}}}}
            """;

    @TempDir
    static Path cluster;
    private static Locale locale;
    private static HttpServer web;
    private static KubernetesApiServer server;
    private static String kubeconfig;
    private static String webHost;
    private static String closedHost;

    @BeforeAll
    static void startCluster() throws Exception {
        locale = Locale.getDefault();
        // ROOT gives a dot as the decimal separator, so values such as 227.50% match whatever the
        // machine's locale.
        Locale.setDefault(Locale.ROOT);
        // A loopback server that answers every path with 200 and no body (length -1). The ingress
        // URLs that point at it are the ones expected to check OK.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        web.start();
        webHost = "127.0.0.1:" + web.getAddress().getPort();
        // Binding port 0 picks a free port. Closing the socket at the end of the block leaves
        // nothing listening there, so connections to closedHost fail.
        try (var socket = new ServerSocket(0)) {
            closedHost = "localhost:" + socket.getLocalPort();
        }
        // 256 KiB under data and 512 KiB under logs are the used sizes in the PVC table.
        Files.write(Files.createDirectories(cluster.resolve("data")).resolve("a.bin"), new byte[256 * 1024]);
        Files.write(Files.createDirectories(cluster.resolve("logs")).resolve("b.bin"), new byte[512 * 1024]);
        // DIR becomes the temp directory, so each PVC folder is real, and the two host
        // placeholders become the live address and the closed one.
        var data = CLUSTER.replace("DIR", cluster.toString()).replace("127.0.0.1:WEB", webHost).replace("localhost:CLOSED", closedHost);
        server = new KubernetesApiServer(Files.writeString(cluster.resolve("cluster.json"), data), 0);
        // The kubeconfig template from stubs/kubernetes names port 6443; the copy written to the
        // temp directory points at the running API server instead.
        var text = Files.readString(Path.of("stubs/kubernetes/kubeconfig.yaml")).replace("6443", String.valueOf(server.port()));
        kubeconfig = Files.writeString(cluster.resolve("kubeconfig"), text).toString();
    }

    @AfterAll
    static void stopCluster() throws Exception {
        // Stops both servers, then puts back the locale saved in startCluster.
        server.close();
        web.stop(0);
        Locale.setDefault(locale);
    }

    @BeforeEach
    void reset() {
        CommandRun.resetSettings();
    }

    @Test
    void profilesAreAddedListedAndRemoved(@TempDir Path directory) throws Exception {
        // An empty file is enough for profile add, but a path that does not exist is rejected.
        var kubeconfig = Files.writeString(directory.resolve("kubeconfig"), "").toString();

        assertThat(run("k8s", "profile", "list").messages).containsExactly("No Kubernetes profiles configured");
        var add = run("k8s", "profile", "add", "dev", kubeconfig);
        assertThat(add.hadError).isFalse();
        assertThat(add.messages).containsExactly("Added profile 'dev' with kubeconfig path '" + kubeconfig + "'");
        // Adding a name that already exists fails rather than replacing the profile.
        assertThat(run("k8s", "profile", "add", "dev", kubeconfig).hadError).isTrue();
        assertThat(run("k8s", "profile", "add", "missing", directory.resolve("none").toString()).hadError).isTrue();

        var list = run("k8s", "profile", "list");
        assertThat(list.hadError).isFalse();
        assertThat(list.messages).containsExactly("Kubernetes profiles:", "- dev: " + kubeconfig);

        var remove = run("k8s", "profile", "remove", "dev");
        assertThat(remove.hadError).isFalse();
        assertThat(remove.messages).containsExactly("Removed profile 'dev'");
        // Removing a name that is already gone fails with this message.
        assertThat(run("k8s", "profile", "remove", "dev").errors).containsExactly("Failed to remove profile 'dev'. It may not exist.");
    }

    @Test
    void resourcesUsageShowsTotalsNodesPodsAndPvcs() {
        // Registers the kubeconfig from startCluster under the name test.
        run("k8s", "profile", "add", "test", kubeconfig);
        var usage = run("k8s", "resources", "usage", "--profile", "test");

        assertThat(usage.hadError).isFalse();
        // The five tables are totals, per node, node shares of the totals, per pod, and PVCs.
        // node-a holds web and idle: requests 200m + 100m = 300m and usage 100m + 50m + 10m =
        // 160m, which is 40.00% of its 400m limit. node-b has no limit, so worker's 750m is set
        // against its 500m request, giving 150.00%. The shares divide by totals that include the
        // pending pod, for example 300m of 1800m = 16.67%. Pod web is 150m of 400m = 37.50%.
        assertThat(usage.tables).hasSize(5);
        // CPU requests are 200m + 100m + 500m + 1000m = 1800m, shown as 1.80. Usage is 100m + 50m
        // + 750m + 10m = 910m, which is 227.50% of the only limit, 400m. Memory requests are 100
        // Mi + 1 Gi + 1 Gi = 2148 Mi, shown as 2.10 GB. Memory usage is 50 Mi + 512 Mi = 562 MB,
        // which is 281.00% of the 200 Mi limit.
        assertThat(usage.tables.get(0).getRows()).containsExactly(List.of("1.80", "910m", "227.50%", "400m", "2.10 GB", "562.00 MB", "281.00%", "200.00 MB"));
        // Usage against the limit, or against the request where there is no limit
        assertThat(usage.tables.get(1).getRows()).containsExactlyInAnyOrder(List.of("node-a", "300m", "160m", "40.00%", "400m", "100.00 MB", "50.00 MB", "25.00%", "200.00 MB"),
                List.of("node-b", "500m", "750m", "150.00%", "0m", "1.00 GB", "512.00 MB", "50.00%", "0 B"));
        // Shares of the totals, which also count the pending pod
        assertThat(usage.tables.get(2).getRows()).containsExactlyInAnyOrder(List.of("node-a", "16.67%", "17.58%", "100.00%", "4.66%", "8.90%", "100.00%"),
                List.of("node-b", "27.78%", "82.42%", "0.00%", "47.67%", "91.10%", "0.00%"));
        // Name, node, status, CPU % and memory %: the first container with a reason gives the status
        assertThat(usage.tables.get(3).getRows()).extracting(row -> String.join(" ", row.get(1), row.get(2), row.get(3), row.get(6), row.get(11)))
                .containsExactlyInAnyOrder("web node-a Running 37.50% 25.00%", "worker node-b Running 150.00% 50.00%", "crash node-b Error 0.00% 0.00%",
                        "idle node-a Running 0.00% 0.00%", "pending  Pending 0.00% 0.00%");
        var pvcs = usage.tables.get(4);
        // The rows are expected in exactly this order, which is not alphabetical.
        assertThat(pvcs.getRows()).extracting(row -> row.get(1)).containsExactly("logs", "data", "files");
        // logs has a request but no capacity, and its 1.00 MiB size is that request. The 512 KiB
        // used is 50.00% and leaves 512 KiB; the storage class is empty because none is given.
        assertThat(pvcs.getRows().get(0)).containsExactly("shop", "logs", "", "512.00 KiB", "50.00%", "1.00 MiB", "512.00 KiB");
        // 256 KiB of 1 GiB is 0.0244%, shown as 0.02%, and 1024 MiB minus 0.25 MiB leaves 1023.75
        // MiB.
        assertThat(pvcs.getRows().get(1)).containsExactly("shop", "data", "fast", "256.00 KiB", "0.02%", "1.00 GiB", "1023.75 MiB");

        // An unknown profile gives no tables, only two notices, and the second notice begins with
        // a newline.
        var unknown = run("k8s", "resources", "usage", "--profile", "none");
        assertThat(unknown.tables).isEmpty();
        assertThat(unknown.messages).contains("No pod resources usage information available", "\nNo PVC usage information available");
    }

    @Test
    @Timeout(value = 2, unit = TimeUnit.MINUTES, threadMode = ThreadMode.SEPARATE_THREAD)
    void pvcRsyncCopiesIntoThePvcAndBack(@TempDir Path directory) throws Exception {
        // The test is skipped unless an SSH private key exists, because the rsync path needs one.
        assumeTrue(Files.exists(Path.of(System.getProperty("user.home"), ".ssh", "id_rsa")), "ssh needs ~/.ssh/id_rsa, which .ci/run makes");
        run("k8s", "profile", "add", "test", kubeconfig);
        // getParent turns source/sub back into source once both folders exist.
        var source = Files.createDirectories(directory.resolve("source/sub")).getParent();
        Files.writeString(source.resolve("a.txt"), "hello");
        // Random bytes do not compress, so the port-forward carries them in full-sized messages.
        var bytes = new byte[3 << 20];
        new Random(7).nextBytes(bytes);
        Files.write(source.resolve("sub/b.bin"), bytes);

        // The arguments are namespace, PVC name, source and destination, and the side starting
        // with a colon is a path inside the PVC. The files PVC is mounted by the idle pod on
        // node-a, which is the node the message names.
        var push = run("k8s", "pvc", "rsync", "shop", "files", source + "/", ":/copy/", "--profile", "test");
        assertThat(push.hadError).isFalse();
        assertThat(push.messages).contains("The PVC is mounted on node: node-a", "Rsync completed successfully");
        // The API server keeps the files PVC in DIR/files, so the pushed copy can be checked on
        // the local disk.
        assertThat(cluster.resolve("files/copy/a.txt")).hasContent("hello");
        assertThat(cluster.resolve("files/copy/sub/b.bin")).hasBinaryContent(bytes);

        // The same PVC with source and destination swapped copies the data back out.
        var pull = run("k8s", "pvc", "rsync", "shop", "files", ":/copy/", directory.resolve("back") + "/", "--profile", "test");
        assertThat(pull.hadError).isFalse();
        assertThat(directory.resolve("back/a.txt")).hasContent("hello");
        assertThat(directory.resolve("back/sub/b.bin")).hasBinaryContent(bytes);
        try (var client = new KubernetesClientBuilder().withConfig(Config.fromKubeconfig(new File(kubeconfig))).build()) {
            // After the run, both the helper pod named after the PVC and the authorized-keys
            // config map are gone.
            assertThat(client.pods().inNamespace("shop").withName("acilia-pvc-rsync-files").get()).isNull();
            assertThat(client.configMaps().inNamespace("shop").withName("acilia-pvc-authorized-keys").get()).isNull();
        }
    }

    @Test
    void pvcRsyncToAPodThatNeverRunsRemovesThePodAndTheConfigMap() throws Exception {
        assumeTrue(Files.exists(Path.of(System.getProperty("user.home"), ".ssh", "id_rsa")), "ssh needs ~/.ssh/id_rsa, which .ci/run makes");
        run("k8s", "profile", "add", "test", kubeconfig);

        // A pod whose claim does not exist stays Pending.
        var rsync = run("k8s", "pvc", "rsync", "shop", "nosuch", "a/", ":/b/", "--profile", "test");
        // The run fails after waiting for Running, and the checks below show that its pod and
        // config map are removed anyway.
        assertThat(rsync.hadError).isTrue();
        assertThat(rsync.messages).contains("Pod did not reach Running state within timeout");
        try (var client = new KubernetesClientBuilder().withConfig(Config.fromKubeconfig(new File(kubeconfig))).build()) {
            assertThat(client.pods().inNamespace("shop").withName("acilia-pvc-rsync-nosuch").get()).isNull();
            assertThat(client.configMaps().inNamespace("shop").withName("acilia-pvc-authorized-keys").get()).isNull();
        }
    }

    @Test
    void pvcRsyncWithoutSshKeyTellsHowToMakeOne(@TempDir Path home) {
        run("k8s", "profile", "add", "test", kubeconfig);
        var userHome = System.getProperty("user.home");
        // Pointing user.home at an empty directory leaves no ~/.ssh/id_rsa. The finally block
        // restores the real value so later tests are unaffected.
        System.setProperty("user.home", home.toString());
        try {
            var rsync = run("k8s", "pvc", "rsync", "shop", "files", "a/", ":/b/", "--profile", "test");
            assertThat(rsync.hadError).isTrue();
            // The detail with the ssh-keygen hint is a message, while the error list holds only
            // the generic failure.
            assertThat(rsync.messages).contains("SSH private key file does not exist: " + home.resolve(".ssh/id_rsa") + ". Run \"ssh-keygen -t rsa -b 2048\"");
            assertThat(rsync.errors).containsExactly("Rsync failed. Check logs for details.");
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void urlCheckK8sChecksTheIngressUrlsOfTheDefaultCluster() {
        // url-check k8s takes no profile, so the test sets the kubeconfig system property, which
        // the fabric8 client reads for its default configuration. The property is cleared
        // afterward.
        System.setProperty("kubeconfig", kubeconfig);
        try {
            var check = run("url-check", "k8s");
            // hadError is true because the closed-port URL fails, even though the other two
            // succeed.
            assertThat(check.hadError).isTrue();
            // A rule without host gives no URL, a TLS host gives https, and "/" adds no path.
            assertThat(check.tables.getFirst().getRows()).extracting(row -> row.get(0) + " " + row.get(1)).containsExactly("OK http://" + webHost,
                    "OK http://" + webHost + "/health", "ERROR https://" + closedHost);
        } finally {
            System.clearProperty("kubeconfig");
        }
    }

    @Test
    void urlCheckAddK8sSavesTheIngressUrls() {
        run("k8s", "profile", "add", "test", kubeconfig);
        var add = run("url-check", "add", "k8s", "--profile", "test");
        assertThat(add.hadError).isFalse();
        // These are the same three URLs that url-check k8s checks, since the rule without a host
        // contributes none.
        assertThat(add.messages).containsExactly("Using Kubernetes profile: test", "Added 3 URL(s) from Kubernetes ingresses to the list");
        assertThat(new ConfigServiceImpl().load("url-check.json", ConfigUrlCheck.class).getUrls()).containsExactlyInAnyOrder("http://" + webHost,
                "http://" + webHost + "/health", "https://" + closedHost);

        // An unknown profile reaches no cluster, and the error names the profile.
        var unknown = run("url-check", "add", "k8s", "--profile", "none");
        assertThat(unknown.hadError).isTrue();
        assertThat(unknown.errors).containsExactly("Cannot connect to Kubernetes cluster using profile 'none'. Make sure the profile exists and the kubeconfig is properly configured.");
    }

    @Test
    void usageConverterParsesAndFormatsKubernetesQuantities() {
        // 1.5Gi is 1.5 × 2^30 = 1610612736 bytes. 128M gives 134217728, which is 128 × 2^20, so M
        // is read on the same 1024 base as Mi. A plain number is bytes, and malformed or null
        // input gives 0.
        assertThat(UsageConverterUtils.parseKubernetesResourceToBytes("1.5Gi")).isEqualTo(1610612736L);
        assertThat(UsageConverterUtils.parseKubernetesResourceToBytes("64Ki")).isEqualTo(65536L);
        assertThat(UsageConverterUtils.parseKubernetesResourceToBytes("128M")).isEqualTo(134217728L);
        assertThat(UsageConverterUtils.parseKubernetesResourceToBytes("100")).isEqualTo(100L);
        assertThat(UsageConverterUtils.parseKubernetesResourceToBytes("1.2.3Gi")).isZero();
        assertThat(UsageConverterUtils.parseKubernetesResourceToBytes(null)).isZero();
        // The m suffix means millicores, and a bare number is cores times 1000. 0.0005 cores is
        // half a millicore and comes out as 0, and text that is not a number gives 0.
        assertThat(UsageConverterUtils.parseKubernetesCpuToMillicores("250m")).isEqualTo(250L);
        assertThat(UsageConverterUtils.parseKubernetesCpuToMillicores("2.5")).isEqualTo(2500L);
        assertThat(UsageConverterUtils.parseKubernetesCpuToMillicores("0.0005")).isZero();
        assertThat(UsageConverterUtils.parseKubernetesCpuToMillicores("one")).isZero();

        // Byte formatting steps by 1024: 1536 is 1.50 KB and 3 << 40 is 3.00 TB, while a negative
        // value stays in plain bytes.
        assertThat(UsageConverterUtils.convertToHumanReadable(-5)).isEqualTo("-5 B");
        assertThat(UsageConverterUtils.convertToHumanReadable(1536)).isEqualTo("1.50 KB");
        assertThat(UsageConverterUtils.convertToHumanReadable(3L << 40)).isEqualTo("3.00 TB");
        // Below 1000 millicores, CPU stays in m; from 1000 on it is shown as cores with two
        // decimals, so 1500 becomes 1.50.
        assertThat(UsageConverterUtils.convertCpuToHumanReadable(999)).isEqualTo("999m");
        assertThat(UsageConverterUtils.convertCpuToHumanReadable(1500)).isEqualTo("1.50");
    }

}
