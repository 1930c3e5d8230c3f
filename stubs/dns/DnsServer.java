/*
 * Stand-in DNS server for "troubleshooting website": answers UDP and TCP queries on 127.0.0.1 from
 * the zone files (*.zone, the origin being the file name less ".zone") of a folder, as an
 * authoritative server would. dnsjava reads the zones and builds the answers. acilia is pointed at
 * it with -Ddns.server=127.0.0.1:<port>.
 */
package dns;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;
import org.xbill.DNS.Zone;

public class DnsServer implements Closeable {

    private final List<Zone> zones = new ArrayList<>();
    private final DatagramSocket udp;
    private final ServerSocket tcp;

    /**
     * Loads the zones of the folder and serves them on the port (0 for any free one).
     */
    public DnsServer(int port, Path folder) throws IOException {
        try (var files = Files.list(folder)) {
            for (var file : files.filter(it -> it.toString().endsWith(".zone")).toList()) {
                var origin = file.getFileName().toString().replaceFirst("\\.zone$", ".");
                zones.add(new Zone(Name.fromString(origin), file.toString()));
            }
        }
        var address = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(address, port));
        tcp = new ServerSocket(udp.getLocalPort(), 50, address);
        start(this::serveUdp);
        start(this::serveTcp);
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        udp.close();
        tcp.close();
    }

    private void serveUdp() throws IOException {
        var buffer = new byte[65535];
        while (true) {
            var packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            try {
                var query = new Message(Arrays.copyOf(buffer, packet.getLength()));
                // An answer longer than the client accepts is cut and flagged, so the client asks
                // again over TCP.
                var maxLength = query.getOPT() == null ? 512 : Math.max(512, query.getOPT().getPayloadSize());
                var wire = answer(query).toWire(maxLength);
                udp.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) {
                    throw e;
                }
            }
        }
    }

    private void serveTcp() throws IOException {
        while (true) {
            try (var socket = tcp.accept()) {
                var in = new DataInputStream(socket.getInputStream());
                var query = new byte[in.readUnsignedShort()];
                in.readFully(query);
                var wire = answer(new Message(query)).toWire();
                var out = new DataOutputStream(socket.getOutputStream());
                out.writeShort(wire.length);
                out.write(wire);
                out.flush();
            } catch (IOException e) {
                if (tcp.isClosed()) {
                    throw e;
                }
            }
        }
    }

    /**
     * The records of the zone holding the asked name: the asked records, or the CNAME of the name
     * (the client follows it), or no record with the zone's SOA. A name outside every zone is
     * refused.
     */
    Message answer(Message query) {
        var response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        if (query.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        var question = query.getQuestion();
        response.addRecord(question, Section.QUESTION);
        var zone = zones.stream().filter(it -> question.getName().subdomain(it.getOrigin())).findFirst().orElse(null);
        if (zone == null) {
            response.getHeader().setRcode(Rcode.REFUSED);
            return response;
        }
        response.getHeader().setFlag(Flags.AA);
        var found = zone.findRecords(question.getName(), question.getType());
        if (found.isSuccessful()) {
            found.answers().forEach(set -> set.rrs().forEach(it -> response.addRecord(it, Section.ANSWER)));
        } else if (found.isCNAME()) {
            response.addRecord(found.getCNAME(), Section.ANSWER);
        } else {
            if (found.isNXDOMAIN()) {
                response.getHeader().setRcode(Rcode.NXDOMAIN);
            }
            response.addRecord(zone.getSOA(), Section.AUTHORITY);
        }
        return response;
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void start(Loop loop) {
        var thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // Closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Arguments: the port (53 by default) and the folder of zone files (stubs/dns by default).
     */
    public static void main(String[] args) throws Exception {
        var port = args.length > 0 ? Integer.parseInt(args[0]) : 53;
        var server = new DnsServer(port, Path.of(args.length > 1 ? args[1] : "stubs/dns"));
        System.out.println("DNS stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

}
