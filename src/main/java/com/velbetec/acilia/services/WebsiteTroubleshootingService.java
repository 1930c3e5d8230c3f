package com.velbetec.acilia.services;

import com.velbetec.acilia.services.model.troubleshooting.RawDnsEntry;
import com.velbetec.acilia.services.model.troubleshooting.UrlCheckResult;
import com.velbetec.acilia.services.model.troubleshooting.WhoisResponse;

import java.util.List;

/**
 * Lookups for diagnosing a website: DNS records, optionally against a chosen DNS server, WHOIS
 * data and a detailed URL check. Each method takes plain strings and returns troubleshooting model
 * types.
 */
public interface WebsiteTroubleshootingService {

    /**
     * Query the DNS records of a domain.
     *
     * @param domain the domain to query
     * @return the DNS records
     */
    List<RawDnsEntry> queryDns(String domain);

    /**
     * Query the DNS records of a domain using a specific DNS server.
     *
     * @param domain    the domain to query
     * @param dnsServer the DNS server to query
     * @return the DNS records
     */
    List<RawDnsEntry> queryDns(String domain, String dnsServer);

    /**
     * Get WHOIS information for a domain.
     *
     * @param domain the domain to query
     * @return the WHOIS information
     */
    WhoisResponse queryWhois(String domain);

    /**
     * Check the URL and get detailed information.
     *
     * @param url the URL to check
     * @return the URL check result with detailed information
     */
    UrlCheckResult checkUrlWithDetails(String url);

}
