/*
 * Stand-in WHOIS server for "troubleshooting website": on 127.0.0.1 (port 43, as the registries),
 * it answers a query of one line, a domain name with or without the "=" prefix, with the
 * registry-style "Key: Value" record of that domain from a records file (records.txt beside this
 * file: records set apart by blank lines, each found by its "Domain Name" line), or "No match", and
 * closes the connection. acilia reaches it with -Djdk.net.hosts.file=stubs/whois/hosts, which maps
 * the WHOIS server names to 127.0.0.1.
 */
package whois;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WhoisServer implements Closeable {

    private final Map<String, String> recordByDomain = new HashMap<>();
    private final ServerSocket server;

    public WhoisServer(int port, Path records) throws IOException {
        for (var record : Files.readString(records).split("\n\\s*\n")) {
            for (var line : record.split("\n")) {
                var parts = line.split(":", 2);
                if (parts.length == 2 && parts[0].trim().equals("Domain Name")) {
                    recordByDomain.put(parts[1].trim().toLowerCase(Locale.ROOT), record.stripTrailing().replace("\n", "\r\n") + "\r\n");
                }
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        var thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (var socket = server.accept()) {
                var query = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                var domain = query == null ? "" : query.replaceFirst("^=", "").trim();
                var answer = recordByDomain.getOrDefault(domain.toLowerCase(Locale.ROOT), "No match for \"" + domain.toUpperCase(Locale.ROOT) + "\".\r\n");
                socket.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // The next connection is served; a closed server ends the loop
            }
        }
    }

    /**
     * Arguments: the port (43 by default) and the records file (stubs/whois/records.txt by default).
     */
    public static void main(String[] args) throws Exception {
        var port = args.length > 0 ? Integer.parseInt(args[0]) : 43;
        new WhoisServer(port, Path.of(args.length > 1 ? args[1] : "stubs/whois/records.txt"));
        System.out.println("WHOIS stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

}
