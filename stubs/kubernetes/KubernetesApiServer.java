/*
 * Stand-in for a Kubernetes API server, for the k8s and url-check k8s jobs: plain HTTP on
 * loopback, answering only the requests those jobs make through the fabric8 client. The cluster
 * (namespaces with pods, their metrics, PVCs and ingresses) is loaded from a data file and kept in
 * memory. Pods that the jobs create run here: a pod whose command is "du -s /data" ends Succeeded
 * with the size of its PVC's folder in KiB (its files, rounded up) as its log, other commands
 * fail; a pod without a command turns Running, and when it declares port 22 it gets an SSH server
 * that the port-forward reaches, accepting only the keys of the ConfigMap the pod mounts and
 * running rsync with /data standing for its PVC's folder.
 */
package kubernetes;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.ServerWebSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

public class KubernetesApiServer implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);

    // group path, namespace, resource, name, subresource
    private static final Pattern PATH = Pattern.compile("/(api/v1|apis/[^/]+/[^/]+)(?:/namespaces/([^/]+))?/([a-z]+)(?:/([^/]+))?(?:/([a-z]+))?");

    private static final Map<String, String> KINDS = Map.of("api/v1/pods", "Pod", "api/v1/configmaps", "ConfigMap", "api/v1/persistentvolumeclaims",
            "PersistentVolumeClaim", "apis/networking.k8s.io/v1/ingresses", "Ingress", "apis/metrics.k8s.io/v1beta1/pods", "PodMetrics");

    // Most port-forward data in one message. Vert.x splits a message longer than a frame (64 KiB)
    // into several frames, and the client, which asks for one frame per message it handled, waits.
    private static final int CHUNK = 32 * 1024;

    // resource path ("api/v1/pods") -> "namespace/name" -> object, in the order of the data file
    private final Map<String, Map<String, ObjectNode>> objects = new HashMap<>();
    private final Map<String, Path> pvcFolders = new HashMap<>();
    private final Map<String, String> logs = new HashMap<>();
    private final Map<String, SshServer> sshServers = new HashMap<>();
    private final Vertx vertx = Vertx.vertx();
    private final HttpServer server;
    private long resourceVersion;

    public KubernetesApiServer(Path dataFile, int port) throws Exception {
        KINDS.keySet().forEach(resource -> objects.put(resource, new LinkedHashMap<>()));
        load(JSON.readTree(dataFile.toFile()));
        server = vertx.createHttpServer(new HttpServerOptions().setWebSocketSubProtocols(List.of("v4.channel.k8s.io")))
                .webSocketHandler(this::portForward)
                .requestHandler(request -> request.body().onSuccess(body -> answer(request, body)))
                .listen(port, "127.0.0.1").toCompletionStage().toCompletableFuture().get();
    }

    public int port() {
        return server.actualPort();
    }

    /**
     * Arguments: the data file (default stubs/kubernetes/cluster.json) and the port (default 6443,
     * the one of stubs/kubernetes/kubeconfig.yaml).
     */
    public static void main(String[] args) throws Exception {
        var server = new KubernetesApiServer(Path.of(args.length > 0 ? args[0] : "stubs/kubernetes/cluster.json"), args.length > 1 ? Integer.parseInt(args[1]) : 6443);
        System.out.println("Kubernetes API stand-in on http://127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    @Override
    public synchronized void close() throws Exception {
        for (var sshd : sshServers.values()) {
            sshd.stop(true);
        }
        vertx.close().toCompletionStage().toCompletableFuture().get();
    }

    // ===Data file

    private void load(JsonNode data) throws IOException {
        for (var namespace : data.path("namespaces").properties()) {
            var ns = namespace.getKey();
            for (var pvc : namespace.getValue().path("pvcs").properties()) {
                var object = object("api/v1/persistentvolumeclaims", ns, pvc.getKey());
                var spec = object.putObject("spec");
                var value = pvc.getValue();
                if (value.has("storageClass")) {
                    spec.put("storageClassName", value.get("storageClass").asText());
                }
                var capacity = value.path("capacity").asText(null);
                spec.putObject("resources").putObject("requests").put("storage", value.path("request").asText(capacity));
                var status = object.putObject("status").put("phase", capacity != null ? "Bound" : "Pending");
                if (capacity != null) {
                    status.putObject("capacity").put("storage", capacity);
                }
                pvcFolders.put(ns + "/" + pvc.getKey(), Files.createDirectories(Path.of(value.get("folder").asText())));
            }
            for (var pod : namespace.getValue().path("pods").properties()) {
                loadPod(ns, pod.getKey(), pod.getValue());
            }
            for (var ingress : namespace.getValue().path("ingresses").properties()) {
                var spec = object("apis/networking.k8s.io/v1/ingresses", ns, ingress.getKey()).putObject("spec");
                var rules = spec.putArray("rules");
                for (var rule : ingress.getValue().path("rules")) {
                    var object = rules.addObject();
                    if (rule.has("host")) {
                        object.put("host", rule.get("host").asText());
                    }
                    var paths = object.putObject("http").putArray("paths");
                    rule.path("paths").forEach(path -> paths.addObject().put("path", path.asText()).put("pathType", "Prefix"));
                }
                if (ingress.getValue().has("tls")) {
                    spec.putArray("tls").addObject().set("hosts", ingress.getValue().get("tls"));
                }
            }
        }
    }

    private void loadPod(String ns, String name, JsonNode data) {
        var pod = object("api/v1/pods", ns, name);
        var spec = pod.putObject("spec");
        if (data.has("node")) {
            spec.put("nodeName", data.get("node").asText());
        }
        var volumes = spec.putArray("volumes");
        data.path("volumes").forEach(claim -> volumes.addObject().put("name", claim.asText()).putObject("persistentVolumeClaim").put("claimName", claim.asText()));
        var phase = data.path("phase").asText("Running");
        var status = pod.putObject("status").put("phase", phase);
        var containers = spec.putArray("containers");
        var statuses = status.putArray("containerStatuses");
        var metrics = JSON.createArrayNode();
        for (var container : data.path("containers").properties()) {
            var value = container.getValue();
            var resources = containers.addObject().put("name", container.getKey()).putObject("resources");
            for (var field : List.of("requests", "limits")) {
                if (value.has(field)) {
                    resources.set(field, value.get(field));
                }
            }
            // A container is waiting or terminated when the data gives a reason, otherwise it runs
            // when its pod runs.
            var state = value.has("waiting") ? "waiting" : value.has("terminated") ? "terminated" : phase.equals("Running") ? "running" : "waiting";
            var reason = statuses.addObject().put("name", container.getKey()).putObject("state").putObject(state);
            if (value.has(state)) {
                reason.put("reason", value.get(state).asText());
            }
            if (value.has("usage")) {
                metrics.addObject().put("name", container.getKey()).set("usage", value.get("usage"));
            }
        }
        if (!metrics.isEmpty()) {
            // These metrics carry a fixed 30s window and no timestamp, while the PodMetrics of
            // metrics-server include both as measured.
            object("apis/metrics.k8s.io/v1beta1/pods", ns, name).put("window", "30s").set("containers", metrics);
        }
    }

    private ObjectNode object(String resource, String ns, String name) {
        var object = JSON.createObjectNode().put("apiVersion", resource.substring(resource.indexOf('/') + 1, resource.lastIndexOf('/'))).put("kind", KINDS.get(resource));
        object.putObject("metadata").put("name", name).put("namespace", ns).put("resourceVersion", String.valueOf(++resourceVersion));
        objects.get(resource).put(ns + "/" + name, object);
        return object;
    }

    // ===API

    private synchronized void answer(HttpServerRequest request, Buffer body) {
        var path = PATH.matcher(request.path());
        // Only the five kinds in KINDS are served; every other resource path, and the discovery
        // paths under /api and /apis, get 404, while a real API server serves them all.
        if (!path.matches() || !KINDS.containsKey(path.group(1) + "/" + path.group(3))) {
            // /version reports a fixed v1.33.0 and only its major, minor and gitVersion fields.
            send(request, request.path().equals("/version") ? JSON.createObjectNode().put("major", "1").put("minor", "33").put("gitVersion", "v1.33.0")
                    : status(404, "NotFound", request.path() + " not found"));
            return;
        }
        var resource = path.group(1) + "/" + path.group(3);
        var ns = path.group(2);
        var key = ns + "/" + path.group(4);
        var items = objects.get(resource);
        var call = request.method() + " " + resource + (ns != null ? " ns" : "") + (path.group(4) != null ? " name" : "") + (path.group(5) != null ? " " + path.group(5) : "");
        try {
            switch (call) {
            case "GET api/v1/pods", "GET api/v1/pods ns", "GET api/v1/persistentvolumeclaims", "GET apis/networking.k8s.io/v1/ingresses",
                    "GET apis/metrics.k8s.io/v1beta1/pods" -> {
                var list = JSON.createObjectNode().put("apiVersion", "v1").put("kind", KINDS.get(resource) + "List");
                // List metadata stays empty here, while a real server puts the collection's
                // resourceVersion in it.
                list.putObject("metadata");
                var array = list.putArray("items");
                // Query parameters such as labelSelector, fieldSelector, limit and watch are
                // ignored, so every object of the namespace, or of all namespaces, comes back.
                items.values().stream().filter(item -> ns == null || ns.equals(item.path("metadata").path("namespace").asText())).forEach(array::add);
                send(request, list);
            }
            case "POST api/v1/pods ns", "POST api/v1/configmaps ns" -> {
                var object = (ObjectNode) JSON.readTree(body.getBytes());
                key = ns + "/" + object.path("metadata").path("name").asText();
                if (items.containsKey(key)) {
                    send(request, status(409, "AlreadyExists", KINDS.get(resource) + " " + key + " already exists"));
                    return;
                }
                ((ObjectNode) object.get("metadata")).put("namespace", ns).put("resourceVersion", String.valueOf(++resourceVersion));
                items.put(key, object);
                if (resource.equals("api/v1/pods")) {
                    // The pod's phase is settled within this POST, while a real pod starts Pending
                    // and moves on only as it is scheduled and run.
                    run(ns, object);
                }
                request.response().setStatusCode(201);
                send(request, object);
            }
            case "GET api/v1/pods ns name", "GET api/v1/configmaps ns name" -> send(request, items.containsKey(key) ? items.get(key) : notFound(resource, key));
            case "PUT api/v1/configmaps ns name" -> {
                if (!items.containsKey(key)) {
                    send(request, notFound(resource, key));
                    return;
                }
                // A stale metadata.resourceVersion in the body is not checked, so this stub never
                // answers 409 Conflict as a real server would.
                var object = (ObjectNode) JSON.readTree(body.getBytes());
                ((ObjectNode) object.get("metadata")).put("namespace", ns).put("resourceVersion", String.valueOf(++resourceVersion));
                items.put(key, object);
                send(request, object);
            }
            case "DELETE api/v1/pods ns name", "DELETE api/v1/configmaps ns name" -> {
                // Removal is immediate, without the grace period and deletionTimestamp that a real
                // pod goes through while it terminates.
                var object = items.remove(key);
                var sshd = sshServers.remove(key);
                if (sshd != null) {
                    sshd.stop(true);
                }
                logs.remove(key);
                send(request, object != null ? object : notFound(resource, key));
            }
            case "GET api/v1/pods ns name log" -> {
                // Only pods that ran a command here have a log; a Running pod gets 404, while a
                // real server streams its container output.
                if (!logs.containsKey(key)) {
                    send(request, notFound(resource, key));
                    return;
                }
                request.response().putHeader("Content-Type", "text/plain").end(logs.get(key));
            }
            default -> send(request, status(405, "MethodNotAllowed", call + " is not served"));
            }
        } catch (IOException e) {
            send(request, status(500, "InternalError", e.toString()));
        }
    }

    private void send(HttpServerRequest request, ObjectNode object) {
        if ("Status".equals(object.path("kind").asText())) {
            request.response().setStatusCode(object.get("code").asInt());
        }
        request.response().putHeader("Content-Type", "application/json").end(object.toString());
    }

    private static ObjectNode status(int code, String reason, String message) {
        return JSON.createObjectNode().put("apiVersion", "v1").put("kind", "Status").put("status", "Failure").put("message", message).put("reason", reason).put("code", code);
    }

    private static ObjectNode notFound(String resource, String key) {
        return status(404, "NotFound", KINDS.get(resource) + " " + key + " not found");
    }

    // ===Pods created through the API

    private void run(String ns, ObjectNode pod) throws IOException {
        var key = ns + "/" + pod.path("metadata").path("name").asText();
        var spec = pod.path("spec");
        var hostname = spec.path("nodeSelector").path("kubernetes.io/hostname");
        // The hostname label of the nodeSelector is copied straight into nodeName, and no
        // scheduler checks that such a node exists.
        if (!hostname.isMissingNode()) {
            ((ObjectNode) spec).put("nodeName", hostname.asText());
        }
        var folder = pvcFolders.get(ns + "/" + volume(spec, "persistentVolumeClaim", "claimName"));
        var container = spec.path("containers").path(0);
        String phase;
        if (folder == null) {
            // The claim does not exist, so the pod cannot start.
            phase = "Pending";
        } else if (container.has("command")) {
            var command = container.get("command").toString();
            phase = command.contains("du -s /data") ? "Succeeded" : "Failed";
            if (phase.equals("Succeeded")) {
                try (Stream<Path> files = Files.walk(folder)) {
                    var bytes = files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
                    logs.put(key, (bytes + 1023) / 1024 + "\n");
                }
            } else {
                logs.put(key, "sh: command not available here: " + command + "\n");
            }
        } else {
            phase = "Running";
            if (container.path("ports").findValuesAsText("containerPort").contains("22")) {
                sshServers.put(key, startSsh(ns, spec, folder));
            }
        }
        ((ObjectNode) pod).putObject("status").put("phase", phase);
    }

    /**
     * The name of the first volume source of the given kind, such as the claim of a PVC volume.
     */
    private static String volume(JsonNode spec, String source, String field) {
        for (var volume : spec.path("volumes")) {
            if (volume.has(source)) {
                return volume.get(source).path(field).asText();
            }
        }
        return null;
    }

    private SshServer startSsh(String ns, JsonNode spec, Path folder) throws IOException {
        var configMap = ns + "/" + volume(spec, "configMap", "name");
        var sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPublickeyAuthenticator((user, key, session) -> {
            String authorizedKeys;
            synchronized (this) {
                authorizedKeys = objects.get("api/v1/configmaps").getOrDefault(configMap, JSON.createObjectNode()).path("data").path("authorized_keys").asText("");
            }
            try {
                var entries = AuthorizedKeyEntry.readAuthorizedKeys(new BufferedReader(new StringReader(authorizedKeys)));
                return PublickeyAuthenticator.fromAuthorizedEntries(configMap, session, entries, PublicKeyEntryResolver.FAILING).authenticate(user, key, session);
            } catch (Exception e) {
                return false;
            }
        });
        sshd.setCommandFactory((channel, command) -> {
            var arguments = new ArrayList<String>();
            for (var argument : CommandFactory.split(command)) {
                arguments.add(argument.equals("/data") || argument.startsWith("/data/") ? folder.toAbsolutePath() + argument.substring(5) : argument);
            }
            if (!arguments.getFirst().equals("rsync")) {
                throw new IOException("Only rsync runs here: " + command);
            }
            return new ProcessShellFactory(command, arguments).createShell(channel);
        });
        sshd.start();
        return sshd;
    }

    /**
     * The v4.channel.k8s.io protocol: each binary message starts with its channel byte, 0 for data
     * and 1 for errors of the first port; each channel first sends the port number (2 bytes, little
     * endian).
     */
    private void portForward(ServerWebSocket webSocket) {
        var path = PATH.matcher(webSocket.path());
        SshServer sshd;
        synchronized (this) {
            // Only port 22 of a pod with an SSH server can be forwarded, one port per request,
            // while a real server forwards any listed container ports.
            sshd = path.matches() && "portforward".equals(path.group(5)) && "ports=22".equals(webSocket.query()) ? sshServers.get(path.group(2) + "/" + path.group(4)) : null;
        }
        if (sshd == null) {
            webSocket.reject(404);
            return;
        }
        webSocket.pause();
        vertx.createNetClient().connect(sshd.getPort(), "127.0.0.1").onComplete(connected -> {
            if (connected.failed()) {
                webSocket.writeBinaryMessage(Buffer.buffer(new byte[] { 1, 22, 0 }).appendString(connected.cause().toString()));
                webSocket.close();
                return;
            }
            var socket = connected.result();
            webSocket.writeBinaryMessage(Buffer.buffer(new byte[] { 0, 22, 0 }));
            webSocket.writeBinaryMessage(Buffer.buffer(new byte[] { 1, 22, 0 }));
            webSocket.binaryMessageHandler(message -> {
                if (message.length() > 1 && message.getByte(0) == 0) {
                    socket.write(message.slice(1, message.length()));
                }
            });
            socket.handler(data -> {
                for (int start = 0; start < data.length(); start += CHUNK) {
                    webSocket.writeBinaryMessage(Buffer.buffer().appendByte((byte) 0).appendBuffer(data, start, Math.min(CHUNK, data.length() - start)));
                }
            });
            socket.closeHandler(v -> webSocket.close());
            webSocket.closeHandler(v -> socket.close());
            webSocket.resume();
        });
    }

}
