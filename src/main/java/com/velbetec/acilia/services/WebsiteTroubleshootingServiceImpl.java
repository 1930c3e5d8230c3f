/*
 * Runs three website diagnostics: a crawl of a domain's DNS records, a whois lookup parsed into a
 * response object, and an HTTP reachability probe whose outcome is saved to history. queryDns
 * seeds a shared queue with the domain and a fixed list of common subdomains, starts one
 * background lookup per host and record type, and feeds in-domain CNAME, MX and SRV targets back
 * into the queue until no new hosts appear. queryWhois picks a server by the domain's last dot
 * suffix and hands the raw text to whoisParser, which uses parseDate and a per-thread date
 * formatter. checkUrlWithDetails calls persistUrlCheckResult on both its success and failure
 * paths, which rewrites one history file through the injected HistoryService.
 */
package com.velbetec.acilia.services;

import com.velbetec.acilia.services.model.history.HistoryUrlCheckRecent;
import com.velbetec.acilia.services.model.history.HistoryUrlCheckResult;
import com.velbetec.acilia.services.model.troubleshooting.RawDnsEntry;
import com.velbetec.acilia.services.model.troubleshooting.UrlCheckResult;
import com.velbetec.acilia.services.model.troubleshooting.WhoisResponse;
import com.velbetec.acilia.services.model.troubleshooting.WhoisServerConfig;
import com.velbetec.smalltools.reflection.ReflectionTools;
import com.velbetec.smalltools.tools.AbstractBasics;
import com.velbetec.smalltools.tools.ExecutorsTools;
import com.velbetec.smalltools.tools.JsonTools;
import com.google.common.base.Strings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.apache.commons.net.whois.WhoisClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Implementation of the WebsiteTroubleshootingService using the dnsjava library.
 */
@Service
public class WebsiteTroubleshootingServiceImpl extends AbstractBasics implements WebsiteTroubleshootingService {

    private static final Logger logger = LoggerFactory.getLogger(WebsiteTroubleshootingServiceImpl.class);

    /**
     * Used only by persistUrlCheckResult, to load and save the recent URL check history.
     */
    private HistoryService historyService;

    @Autowired
    public WebsiteTroubleshootingServiceImpl(HistoryService historyService) {
        this.historyService = historyService;
    }

    @Override
    public List<RawDnsEntry> queryDns(String domainName) {
        // A null server makes the Lookup tasks skip the custom resolver, so dnsjava's default
        // resolver is used.
        return queryDns(domainName, null);
    }

    /**
     * Query DNS for a given domain and return the raw DNS entries.
     *
     * @param domainName     the domain name to query
     * @param usingDnsServer the DNS server to use for the query, or null to use the default
     * @return a list of raw DNS entries
     */
    @Override
    public List<RawDnsEntry> queryDns(String domainName, String usingDnsServer) {
        logger.info("Checking {}", domainName);

        // Prepare the hostnames
        Deque<String> hostnamesQueue = new ConcurrentLinkedDeque<>();
        // A concurrent deque because worker threads append discovered CNAME, MX and SRV targets
        // while the calling thread pops from it.
        hostnamesQueue.add(domainName);
        addSubDomains(hostnamesQueue, domainName, "ns1", "ns2", "ns3", "ns4", "beta", "dev", "pre", "www", "w3", "_dmarc", "_imap._tcp", "_imaps._tcp", "_submission._tcp", "_pop._tcp", "_pop3._tcp", //
                "autodiscover", "email", "imap", "mail", "mx", "pop", "pop3", "smtp", "default._domainkey", "_amazonses", //
                "k2._domainkey", "k3._domainkey", "mandrill._domainkey", "s1._domainkey", "s2._domainkey", "selector1._domainkey", "selector2._domainkey", //
                "_caldavs._tcp", "cpanel", "whm", "_sip._tls", "_sipfederationtls._tcp", "sip", "_jabber._tcp", "_ldap._tcp", "_xmpp-client._tcp", //
                "enterpriseenrollment", "enterpriseregistration", "ftp", "login", "lyncdiscover", "lyncdiscoverinternal", "gitlab", "phpmyadmin", "sso", "shop", "unifi", "unms", "webdisk", "webmail", //
                "_acme-challenge", "asuid"); //

        // Prepare the list of DNS types to get
        Map<Integer, String> typeById = new HashMap<>();
        // Builds a reverse map from numeric record type to constant name by reading Type's fields
        // reflectively; getInt(null) throws for instance fields or fields that are not int, and
        // those are skipped.
        for (Field field : ReflectionTools.allFields(Type.class)) {
            try {
                typeById.put(field.getInt(null), field.getName());
            } catch (Exception e) {
                // Not a static int. It can be skipped.
            }
        }

        // Run the queries
        ConcurrentMap<String, Boolean> visitedHostname = new ConcurrentHashMap<>();
        // Only the calling thread touches this list, so it needs no synchronization.
        Deque<Future<?>> futures = new LinkedList<>();
        // Worker threads add entries concurrently, hence the synchronized wrapper; the TreeSet
        // keeps entries ordered and drops any that compare equal, such as the same record returned
        // by both the ANY and a specific-type query.
        SortedSet<RawDnsEntry> dnsEntries = Collections.synchronizedSortedSet(new TreeSet<>());
        // Each pass of this loop is one round: launch lookups for all queued hosts, then wait
        // until the tasks finish or one of them queues a new host.
        while (!hostnamesQueue.isEmpty()) {

            // Fill the queue with all hosts to check them all at the same time
            while (!hostnamesQueue.isEmpty()) {
                String nextHostname = hostnamesQueue.pop();
                // put returns the previous mapping, so TRUE means the host was already launched;
                // this stops loops such as two CNAMEs pointing at each other.
                if (visitedHostname.put(nextHostname, true) == Boolean.TRUE) {
                    continue;
                }

                logger.info("Checking {}", nextHostname);
                // Eight queries per host, so the seeded list alone starts several hundred tasks;
                // ANY may return SOA or other types handled below.
                for (int typeToLookup : new int[] { Type.ANY, Type.A, Type.AAAA, Type.CNAME, Type.MX, Type.NS, Type.TXT, Type.SRV //
                }) {
                    // The lambda captures nextHostname and typeToLookup as effectively final per
                    // iteration, so each task queries its own host and type.
                    futures.add(ExecutorsTools.getCachedDaemonThreadPool().submit(() -> {
                        try {
                            Lookup lookup = new Lookup(nextHostname, typeToLookup);
                            // A fresh resolver per task when a server is given; an empty string is
                            // treated like null.
                            if (!Strings.isNullOrEmpty(usingDnsServer)) {
                                SimpleResolver resolver = new SimpleResolver(usingDnsServer);
                                lookup.setResolver(resolver);
                            }
                            // dnsjava returns null when the lookup yields no records or fails, and
                            // the task then ends without adding anything.
                            org.xbill.DNS.Record[] records = lookup.run();
                            if (records == null) {
                                return;
                            }
                            for (org.xbill.DNS.Record record : records) {
                                String typeName = typeById.get(record.getType());
                                // toString(true) drops the trailing root dot, so names compare
                                // directly with the domain in the endsWith checks below.
                                RawDnsEntry dnsEntry = new RawDnsEntry().setName(record.getName().toString(true)).setType(typeName).setTtl(record.getTTL());
                                switch (record.getType()) {
                                case Type.A:
                                    dnsEntry.setDetails(((ARecord) record).getAddress().getHostAddress());
                                    dnsEntries.add(dnsEntry);
                                    break;
                                case Type.AAAA:
                                    dnsEntry.setDetails(((AAAARecord) record).getAddress().getHostAddress());
                                    dnsEntries.add(dnsEntry);
                                    break;
                                case Type.CNAME:
                                    dnsEntry.setDetails(((CNAMERecord) record).getTarget().toString(true));
                                    dnsEntries.add(dnsEntry);
                                    // Only targets ending in the queried domain are crawled, e.g.
                                    // a CNAME to "cdn.example.com" for "example.com" is queued,
                                    // while one to another domain is only recorded.
                                    if (dnsEntry.getDetails().endsWith(domainName)) {
                                        hostnamesQueue.add(dnsEntry.getDetails());
                                    }
                                    break;
                                case Type.MX:
                                    MXRecord mxRecord = (MXRecord) record;
                                    dnsEntry.setDetails(mxRecord.getTarget().toString(true));
                                    dnsEntry.setPriority(mxRecord.getPriority());
                                    dnsEntries.add(dnsEntry);
                                    if (dnsEntry.getDetails().endsWith(domainName)) {
                                        hostnamesQueue.add(dnsEntry.getDetails());
                                    }
                                    break;
                                case Type.NS:
                                    // Name server targets are recorded but never queued for
                                    // crawling.
                                    dnsEntry.setDetails(((NSRecord) record).getTarget().toString(true));
                                    dnsEntries.add(dnsEntry);
                                    break;
                                // SOA records, typically from the ANY query, are left out of the
                                // result.
                                case Type.SOA:
                                    // Skip those
                                    break;
                                case Type.SRV:
                                    SRVRecord srvRecord = (SRVRecord) record;
                                    dnsEntry.setDetails(srvRecord.getTarget().toString(true));
                                    dnsEntry.setPriority(srvRecord.getPriority());
                                    dnsEntry.setWeight(srvRecord.getWeight());
                                    dnsEntry.setPort(srvRecord.getPort());
                                    dnsEntries.add(dnsEntry);
                                    if (dnsEntry.getDetails().endsWith(domainName)) {
                                        hostnamesQueue.add(dnsEntry.getDetails());
                                    }
                                    break;
                                case Type.TXT:
                                    ((TXTRecord) record).getStrings().forEach(it -> {
                                        // One TXT record can hold several strings; the same entry
                                        // is mutated per string, so each is added as a JSON clone,
                                        // otherwise every set element would share the last string.
                                        dnsEntry.setDetails(it);
                                        dnsEntries.add(JsonTools.clone(dnsEntry));
                                    });
                                    break;
                                default:
                                    // Any other type, mostly from ANY, is logged and dropped.
                                    logger.error("Unknown type {} for {}", typeName, nextHostname);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Failures are logged here and not rethrown, so the Future completes
                            // normally and the get below has nothing new to report.
                            logger.error("Problem checking {}", nextHostname, e);
                        }
                    }));
                }
            }

            // Wait for all of them to finish before seeking in more depth
            while (!futures.isEmpty() && hostnamesQueue.isEmpty()) {
                try {
                    // Waits in submission order, but the loop stops as soon as a finished task has
                    // queued a new host, so that host launches at once and the remaining futures
                    // are awaited in a later round; the outer loop ends only once all futures are
                    // done and the queue is empty.
                    futures.pop().get();
                } catch (Exception e) {
                    // Already logged
                }
            }

        }

        // Copies the set into a list in the set's sorted order.
        return new ArrayList<>(dnsEntries);
    }

    /**
     * Add the given subdomains of the hostname to the hostnames collection.
     * 
     * @param hostnames the collection of hostnames to check
     * @param hostname  the main hostname
     * @param subs      the subdomains to add
     */
    private void addSubDomains(Collection<String> hostnames, String hostname, String... subs) {
        for (String sub : subs) {
            hostnames.add(sub + "." + hostname);
        }
    }

    /**
     * The whois server and query prefix to use per domain extension.
     */
    private static final Map<String, WhoisServerConfig> whoisServerByExtension = Map.of( //
            ".ca", new WhoisServerConfig("whois.cira.ca", ""), //
            ".com", new WhoisServerConfig("whois.internic.net", "="), //
            ".edu", new WhoisServerConfig("whois.internic.net", "="), //
            ".org", new WhoisServerConfig("whois.pir.org", ""), //
            ".net", new WhoisServerConfig("whois.internic.net", "=") //
    );

    /**
     * Get the whois data for a domain.
     * 
     * @param domainName the domain name to query
     * @return the whois data as a WhoisResponse object
     */
    @Override
    public WhoisResponse queryWhois(String domainName) {

        // Get the whois server
        WhoisServerConfig whoisServer = whoisServerByExtension.get(domainName.substring(Math.max(0, domainName.lastIndexOf('.'))));
        // The key is the suffix from the last dot, dot included: "shop.example.org" gives ".org";
        // a name with no dot uses the whole string, and any unlisted or upper-case extension gets
        // no server and a null result.
        if (whoisServer == null) {
            logger.error("No whois whoisServer for {}", domainName);
            return null;
        }

        // Connect
        WhoisClient whois = new WhoisClient();
        try {
            // WhoisClient connects to the standard whois port.
            whois.connect(whoisServer.serverName());
            // The prefix is prepended as is: "=" and "example.com" send "=example.com", while an
            // empty prefix sends the bare name.
            String whoisData = whois.query(whoisServer.queryPrefix() + domainName);

            // Parsing happens inside the try, so the finally block disconnects only after the
            // response has been read and parsed.
            return whoisParser(whoisData);

        } catch (IOException e) {
            logger.error("Problem with whois", e);
            return null;
        } finally {
            // Disconnect is attempted even when connect failed; its IOException is only logged, so
            // it never replaces the value being returned.
            try {
                whois.disconnect();
            } catch (IOException e) {
                logger.error("Problem with whois", e);
            }
        }

    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; X accepts an ISO
     * offset, e.g. "2020-01-15T10:00:00Z" parses as UTC.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX"));

    /**
     * Parse the raw whois data into a WhoisResponse object.
     * 
     * @param whoisData the raw whois data as a string
     * @return the parsed WhoisResponse object
     */
    protected static WhoisResponse whoisParser(String whoisData) {

        WhoisResponse whoisResponse = new WhoisResponse();

        // Any "\r" left by CRLF line endings is removed by the trims below.
        String[] lines = whoisData.split("\n");
        for (String line : lines) {
            String[] parts = line.split(":", 2);
            if (parts.length == 2) {
                String key = parts[0].trim();
                String value = parts[1].trim();
                // Keys must match exactly in case and spacing after trimming; a repeated
                // single-valued key overwrites the earlier value.
                switch (key) {
                case "Domain Name":
                    whoisResponse.setDomainName(value);
                    break;
                case "Creation Date":
                    // parseDate yields null for text in another format, so date fields may stay
                    // null.
                    whoisResponse.setCreationDate(parseDate(value));
                    break;
                case "Updated Date":
                    whoisResponse.setUpdatedDate(parseDate(value));
                    break;
                case "Registry Expiry Date":
                    whoisResponse.setExpiryDate(parseDate(value));
                    break;
                case "Registrar":
                    whoisResponse.setRegistrarName(value);
                    break;
                case "Registrar WHOIS Server":
                    whoisResponse.setRegistrarWhoisServer(value);
                    break;
                case "Registrar URL":
                    whoisResponse.setRegistrarUrl(value);
                    break;
                case "Registrant Name":
                    whoisResponse.setRegistrantName(value);
                    break;
                case "Registrant Organization":
                    whoisResponse.setRegistrantOrganization(value);
                    break;
                case "Registrant Street":
                    whoisResponse.setRegistrantStreet(value);
                    break;
                case "Registrant City":
                    whoisResponse.setRegistrantCity(value);
                    break;
                case "Registrant State/Province":
                    whoisResponse.setRegistrantStateProvince(value);
                    break;
                case "Registrant Postal Code":
                    whoisResponse.setRegistrantPostalCode(value);
                    break;
                case "Registrant Country":
                    whoisResponse.setRegistrantCountry(value);
                    break;
                case "Registrant Phone":
                    whoisResponse.setRegistrantPhone(value);
                    break;
                case "Registrant Phone Ext":
                    whoisResponse.setRegistrantPhoneExt(value);
                    break;
                case "Registrant Fax":
                    whoisResponse.setRegistrantFax(value);
                    break;
                case "Registrant Fax Ext":
                    whoisResponse.setRegistrantFaxExt(value);
                    break;
                case "Registrant Email":
                    whoisResponse.setRegistrantEmail(value);
                    break;
                case "Admin Name":
                    whoisResponse.setAdminName(value);
                    break;
                case "Admin Organization":
                    whoisResponse.setAdminOrganization(value);
                    break;
                case "Admin Street":
                    whoisResponse.setAdminStreet(value);
                    break;
                case "Admin City":
                    whoisResponse.setAdminCity(value);
                    break;
                case "Admin State/Province":
                    whoisResponse.setAdminStateProvince(value);
                    break;
                case "Admin Postal Code":
                    whoisResponse.setAdminPostalCode(value);
                    break;
                case "Admin Country":
                    whoisResponse.setAdminCountry(value);
                    break;
                case "Admin Phone":
                    whoisResponse.setAdminPhone(value);
                    break;
                case "Admin Phone Ext":
                    whoisResponse.setAdminPhoneExt(value);
                    break;
                case "Admin Fax":
                    whoisResponse.setAdminFax(value);
                    break;
                case "Admin Fax Ext":
                    whoisResponse.setAdminFaxExt(value);
                    break;
                case "Admin Email":
                    whoisResponse.setAdminEmail(value);
                    break;
                case "Tech Name":
                    whoisResponse.setTechName(value);
                    break;
                case "Tech Organization":
                    whoisResponse.setTechOrganization(value);
                    break;
                case "Tech Street":
                    whoisResponse.setTechStreet(value);
                    break;
                case "Tech City":
                    whoisResponse.setTechCity(value);
                    break;
                case "Tech State/Province":
                    whoisResponse.setTechStateProvince(value);
                    break;
                case "Tech Postal Code":
                    whoisResponse.setTechPostalCode(value);
                    break;
                case "Tech Country":
                    whoisResponse.setTechCountry(value);
                    break;
                case "Tech Phone":
                    whoisResponse.setTechPhone(value);
                    break;
                case "Tech Phone Ext":
                    whoisResponse.setTechPhoneExt(value);
                    break;
                case "Tech Fax":
                    whoisResponse.setTechFax(value);
                    break;
                case "Tech Fax Ext":
                    whoisResponse.setTechFaxExt(value);
                    break;
                case "Tech Email":
                    whoisResponse.setTechEmail(value);
                    break;
                case "Billing Name":
                    whoisResponse.setBillingName(value);
                    break;
                case "Billing Organization":
                    whoisResponse.setBillingOrganization(value);
                    break;
                case "Billing Street":
                    whoisResponse.setBillingStreet(value);
                    break;
                case "Billing City":
                    whoisResponse.setBillingCity(value);
                    break;
                case "Billing State/Province":
                    whoisResponse.setBillingStateProvince(value);
                    break;
                case "Billing Postal Code":
                    whoisResponse.setBillingPostalCode(value);
                    break;
                case "Billing Country":
                    whoisResponse.setBillingCountry(value);
                    break;
                case "Billing Phone":
                    whoisResponse.setBillingPhone(value);
                    break;
                case "Billing Phone Ext":
                    whoisResponse.setBillingPhoneExt(value);
                    break;
                case "Billing Fax":
                    whoisResponse.setBillingFax(value);
                    break;
                case "Billing Fax Ext":
                    whoisResponse.setBillingFaxExt(value);
                    break;
                case "Billing Email":
                    whoisResponse.setBillingEmail(value);
                    break;
                case "DNSSEC":
                    whoisResponse.setDnsSec(value);
                    break;
                case "Name Server":
                    // Every "Name Server" line is appended, so all listed servers are kept.
                    whoisResponse.getNameServers().add(value);
                    break;
                default:
                    // Unrecognized keyed lines, including banner or notice text that happens to
                    // contain a colon, are kept verbatim as "key: value".
                    whoisResponse.getOthers().add(key + ": " + value);
                    break;
                }
            }

        }

        return whoisResponse;

    }

    /**
     * Parse a date string into a Date object.
     * 
     * @param value the date string to parse
     * @return a Date object, or null if it cannot be parsed
     */
    private static Date parseDate(String value) {
        try {
            // Only ParseException is turned into null.
            return DATE_FORMAT.get().parse(value);
        } catch (ParseException e) {
            logger.error("Problem parsing date {}", value);
            return null;
        }
    }

    /**
     * Check if a URL is reachable and return detailed status information.
     * 
     * @param url the URL to check
     * @return a UrlCheckResult containing details about the URL's reachability
     */
    @Override
    public UrlCheckResult checkUrlWithDetails(String url) {
        try {
            logger.info("Checking URL {}", url);
            // A malformed URL throws here and is reported through the catch block as unreachable.
            URL urlObj = new URL(url);
            // A URL whose connection is not an HttpURLConnection fails this cast and also lands in
            // the catch block.
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("GET");
            // Five seconds for both connecting and reading; a timeout raises an exception and the
            // URL is reported unreachable.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            // This call sends the request; HttpURLConnection follows same-protocol redirects by
            // default, and -1 comes back for a response that is not valid HTTP.
            int responseCode = connection.getResponseCode();
            logger.info("URL {} response code: {}", url, responseCode);
            
            // A server that answers counts as reachable even when it refuses access: 200, 301, 401
            // and 403 are reachable, while 404, 500 and -1 are not.
            boolean isReachable = (responseCode >= 200 && responseCode < 400) || responseCode == 401 || responseCode == 403;
            UrlCheckResult result = new UrlCheckResult(url, isReachable);
            result.setStatusCode(responseCode);
            
            if (!isReachable) {
                // The reason phrase from the status line, set only for unreachable results.
                result.setErrorMessage(connection.getResponseMessage());
            }
            connection.disconnect();
            
            // Persist the result
            persistUrlCheckResult(result);
            
            return result;
        } catch (Exception e) {
            // Covers malformed URLs, failed connections and timeouts; the result carries the
            // exception message, and the status code is never set on this path.
            logger.error("Problem checking URL {}", url, e);
            UrlCheckResult result = new UrlCheckResult(url, false);
            result.setErrorMessage(e.getMessage());
            
            // Persist the result
            persistUrlCheckResult(result);
            
            return result;
        }
    }
    
    /**
     * Persist the URL check result to the history service
     * 
     * @param result the UrlCheckResult to persist
     */
    private void persistUrlCheckResult(UrlCheckResult result) {
        try {
            // Loads the whole history file, replaces this URL's entry and saves it back, so the
            // file holds only the latest check per URL.
            HistoryUrlCheckRecent history = historyService.load("url-check-recent.json", HistoryUrlCheckRecent.class);
            
            HistoryUrlCheckResult historyResult = new HistoryUrlCheckResult();
            historyResult.setUrl(result.getUrl());
            // The timestamp records when the result is persisted, just after the check finished.
            historyResult.setCheckDate(LocalDateTime.now());
            historyResult.setReachable(result.isReachable());
            historyResult.setStatusCode(result.getStatusCode());
            historyResult.setErrorMessage(result.getErrorMessage());
            
            // Keyed by the URL string exactly as given, so the same site written differently gets
            // separate entries.
            history.getUrlChecks().put(result.getUrl(), historyResult);
            
            historyService.save("url-check-recent.json", history);
        } catch (Exception e) {
            // Persistence failures are swallowed so the caller still receives the check result.
            logger.error("Problem persisting URL check result", e);
        }
    }

}
