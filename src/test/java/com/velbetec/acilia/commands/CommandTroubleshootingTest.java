/*
 * Runs the "troubleshooting website" command against a local DNS server answering from stubs/dns
 * and a local WHOIS server answering from stubs/whois/records.txt. Both servers start once for the
 * class and stop after it. The tests check, in order, the WHOIS tables and the DNS table the
 * command emits, and how it reports a failed WHOIS, an answer with no match and a missing
 * argument.
 */
package com.velbetec.acilia.commands;

import static com.velbetec.acilia.commands.CommandRun.run;
import static org.assertj.core.api.Assertions.assertThat;

import dns.DnsServer;
import whois.WhoisServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

class CommandTroubleshootingTest {

    private static DnsServer dns;
    private static WhoisServer whois;

    @BeforeAll
    static void startStandIns() throws Exception {
        // Port 0 lets the DNS server take a free port, which is then handed to dnsjava through the
        // dns.server property.
        dns = new DnsServer(0, Path.of("stubs/dns"));
        System.setProperty("dns.server", "127.0.0.1:" + dns.getPort());
        // dnsjava keeps its resolver configuration and default lookup resolver once built, so both
        // are rebuilt after the property is set; without this, lookups would go to the name
        // servers configured before.
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        // The WHOIS client always connects to port 43; the build's hosts file maps the server names
        // to 127.0.0.1
        whois = new WhoisServer(43, Path.of("stubs/whois/records.txt"));
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        // Closing both servers frees their sockets, including the fixed WHOIS port, for later test
        // classes.
        dns.close();
        whois.close();
    }

    @Test
    void websiteShowsTheWhoisAndDnsTablesOfTheDomain() {
        var result = run("troubleshooting", "website", "example.com");

        assertThat(result.hadError).isFalse();
        // The messages follow a fixed order: two query notices, then one heading per WHOIS table,
        // then the DNS heading; every heading after the first WHOIS one starts with a newline.
        assertThat(result.messages).containsExactly("Querying WHOIS for example.com", "Querying DNS for example.com", "WHOIS Information:", "\nRegistrant Information:",
                "\nAdmin Information:", "\nTech Information:", "\nName Servers:", "\nOther Information:", "\n", "DNS Records:");
        // Tables 0 to 5 are the WHOIS sections in the order of the headings above, and table 6
        // holds the DNS records.
        assertThat(result.tables.get(0).getRows()).containsExactly(List.of("Domain Name", "EXAMPLE.COM"), List.of("Registrar", "Example Registrar, Inc."),
                List.of("Registrar WHOIS Server", "whois.registrar.example.net"), List.of("Registrar URL", "http://www.registrar.example.net"),
                List.of("Creation Date", "1995-08-14 04:00:00"), List.of("Updated Date", "2024-08-14 07:01:34"), List.of("Expiry Date", "2026-08-13 04:00:00"),
                List.of("DNSSEC", "unsigned"));
        assertThat(result.tables.get(1).getRows()).hasSize(9).contains(List.of("Street", "1 Main Street"), List.of("Email", "jane@example.com"));
        assertThat(result.tables.get(2).getRows()).extracting(List::getFirst).containsExactly("Name", "Organization", "Country", "Email");
        assertThat(result.tables.get(3).getRows()).contains(List.of("Email", "hostmaster@example.com"));
        assertThat(result.tables.get(4).getRows()).containsExactly(List.of("NS1.EXAMPLE.COM"), List.of("NS2.EXAMPLE.COM"));
        // In the DNS table that follows, rows are ordered by name, then type, then value; the
        // three middle columns hold priority, weight and port for SRV and only priority for MX,
        // followed by the TTL.
        assertThat(result.tables.get(5).getRows()).hasSize(4).contains(List.of("Registrar IANA ID: 9999"));

        // The MX and SRV targets inside the domain are queried too; the CNAME is followed by dnsjava
        assertThat(result.tables.get(6).getRows()).containsExactly( //
                List.of("_xmpp-client._tcp.example.com", "SRV", "5", "0", "5222", "3600", "chat.example.com"), //
                List.of("chat.example.com", "A", "", "", "", "3600", "192.0.2.30"), //
                List.of("default._domainkey.example.com", "TXT", "", "", "", "3600", "v=DKIM1; k=rsa; p=MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC7"), //
                List.of("example.com", "A", "", "", "", "3600", "192.0.2.10"), //
                List.of("example.com", "AAAA", "", "", "", "3600", "2001:db8:0:0:0:0:0:10"), //
                List.of("example.com", "MX", "10", "", "", "3600", "mx1.example.com"), //
                List.of("example.com", "NS", "", "", "", "3600", "ns1.example.com"), //
                List.of("example.com", "NS", "", "", "", "3600", "ns2.example.com"), //
                List.of("example.com", "TXT", "", "", "", "3600", "include:_spf.example.net -all"), //
                List.of("example.com", "TXT", "", "", "", "3600", "v=spf1 mx "), //
                List.of("mx1.example.com", "A", "", "", "", "3600", "192.0.2.25"), //
                List.of("ns1.example.com", "A", "", "", "", "3600", "192.0.2.1"), //
                List.of("ns2.example.com", "A", "", "", "", "3600", "192.0.2.2"), //
                List.of("web.example.com", "A", "", "", "", "3600", "192.0.2.20"), //
                List.of("www.example.com", "CNAME", "", "", "", "300", "web.example.com"));
    }

    @Test
    void websiteWithAnUnknownEndingOrNoMatchStillShowsDnsAndWithoutDomainShowsTheHelp() {
        // WHOIS fails for the .xyz name, which sets hadError, but the DNS lookup still runs and
        // its table is the only one emitted.
        var result = run("troubleshooting", "website", "example.xyz");
        assertThat(result.hadError).isTrue();
        assertThat(result.errors).containsExactly("Failed to query WHOIS");
        assertThat(result.tables).singleElement().satisfies(table -> assertThat(table.getRows()).extracting(List::getFirst).containsExactly("example.xyz", "example.xyz", "ns1.example.xyz"));

        // A WHOIS answer with no match is not an error: it yields one general table with an empty
        // Domain Name, and with no DNS records the command prints a notice instead of a table.
        var noMatch = run("troubleshooting", "website", "nosuch.com");
        assertThat(noMatch.hadError).isFalse();
        assertThat(noMatch.tables).singleElement().satisfies(table -> assertThat(table.getRows()).containsExactly(List.of("Domain Name", "")));
        assertThat(noMatch.messages).endsWith("DNS Records:", "No DNS records found");

        // Without a domain the command reports its usage line as an error and emits no tables.
        var help = run("troubleshooting", "website");
        assertThat(help.hadError).isTrue();
        assertThat(help.errors).containsExactly("troubleshooting website <domainName>");
        assertThat(help.tables).isEmpty();
    }

}
