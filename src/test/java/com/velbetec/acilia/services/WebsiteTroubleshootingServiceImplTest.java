/*
 * Tests the static WHOIS parser on a CRLF-terminated sample, and the DNS lookup against the
 * zone-file DnsServer on a free loopback port.
 */
package com.velbetec.acilia.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.velbetec.acilia.services.model.troubleshooting.RawDnsEntry;
import dns.DnsServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

class WebsiteTroubleshootingServiceImplTest {

    @Test
    void whoisParserReadsDatesNameServersAndKeepsUnknownLines() {
        // The closing delimiter sets how much indentation is stripped, so the field lines keep a
        // few leading spaces, the last two lines start at column 0, and an explicit \r ends every
        // line.
        var response = WebsiteTroubleshootingServiceImpl.whoisParser("""
                   Domain Name: EXAMPLE.NET\r
                   Creation Date: 2001-02-03T04:05:06Z\r
                   Updated Date: 2024-08-14T07:01:34.5Z\r
                   Registrar URL: https://registrar.example\r
                   Name Server: NS1.EXAMPLE.NET\r
                   Name Server: NS2.EXAMPLE.NET\r
                   Registrar IANA ID: 9999\r
                NOTICE without a colon\r
                >>> Last update of whois database: 2025-01-20T10:15:00Z <<<\r
                """);

        assertThat(response.getDomainName()).isEqualTo("EXAMPLE.NET");
        assertThat(response.getCreationDateText()).isEqualTo("2001-02-03 04:05:06");
        // The updated date carries a fraction of a second, and the test expects it to come back
        // null rather than parsed.
        assertThat(response.getUpdatedDate()).isNull();
        assertThat(response.getRegistrarUrl()).isEqualTo("https://registrar.example");
        assertThat(response.getNameServers()).containsExactly("NS1.EXAMPLE.NET", "NS2.EXAMPLE.NET");
        // Lines that have a colon but match no known field go to others in their order, without
        // their leading spaces; the NOTICE line, which has no colon, is dropped.
        assertThat(response.getOthers()).containsExactly("Registrar IANA ID: 9999", ">>> Last update of whois database: 2025-01-20T10:15:00Z <<<");
    }

    @Test
    void queryDnsFollowsTargetsInsideTheDomainOnly() throws Exception {
        try (var dns = new DnsServer(0, Path.of("stubs/dns"))) {
            // dnsjava caches its resolver settings, so after dns.server points at the local
            // server, both ResolverConfig and Lookup's default resolver are refreshed; the
            // property stays set for later tests in the same JVM.
            System.setProperty("dns.server", "127.0.0.1:" + dns.getPort());
            ResolverConfig.refresh();
            Lookup.refreshDefault();

            var entries = new WebsiteTroubleshootingServiceImpl(new HistoryServiceImpl()).queryDns("example.org");

            // The SRV target is queried, the MX target in example.com is not
            assertThat(entries).extracting(RawDnsEntry::getName, RawDnsEntry::getType, RawDnsEntry::getDetails)
                    .contains(tuple("_jabber._tcp.example.org", "SRV", "xmpp.example.org"), tuple("xmpp.example.org", "A", "198.51.100.30"),
                            tuple("example.org", "MX", "mx1.example.com"))
                    .doesNotContain(tuple("mx1.example.com", "A", "192.0.2.25"));
        }
    }

}
