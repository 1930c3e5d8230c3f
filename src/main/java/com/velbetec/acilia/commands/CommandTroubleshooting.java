/*
 * Runs the "troubleshooting" command. It reads arguments from the front of a CommandContext and,
 * for "website <domainName>", fetches WHOIS and DNS data through WebsiteTroubleshootingServiceImpl
 * and renders them as tables. Output goes to three sinks on the context: messages for progress
 * lines and section headings, tables for TableOutput objects, and errors for failures and usage
 * text. Both lookups finish before anything is displayed, so a failed WHOIS lookup still leaves
 * the DNS result to be shown. ctx.hadError is reset, then set to true when either lookup returns
 * null.
 */
package com.velbetec.acilia.commands;

import com.velbetec.acilia.services.HistoryServiceImpl;
import com.velbetec.acilia.services.WebsiteTroubleshootingService;
import com.velbetec.acilia.services.WebsiteTroubleshootingServiceImpl;
import com.velbetec.acilia.services.model.troubleshooting.RawDnsEntry;
import com.velbetec.acilia.services.model.troubleshooting.WhoisResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state; every method is static and works only through the CommandContext passed in.
 */
public class CommandTroubleshooting {

    /**
     * Dispatches on the first remaining argument. No arguments, or any subcommand other than
     * "website", prints the usage text to the errors sink. Those help paths leave ctx.hadError
     * unchanged; only the website path writes it.
     */
    public static void execute(CommandContext ctx) {

        if (ctx.args.isEmpty()) {
            showHelp(ctx);
            return;
        }
        // removeFirst consumes the subcommand, so the website branch below sees the domain name at
        // the front of ctx.args.
        String next = ctx.args.removeFirst();

        switch (next) {

            // Takes only the next argument as the domain. Any further arguments stay in ctx.args
            // unread.
            case "website" -> {
                if (ctx.args.isEmpty()) {
                    showHelp(ctx);
                    return;
                }
                // A missing domain was caught just above, so removeFirst here always has an
                // element to take.
                String domainName = ctx.args.removeFirst();

                // Cleared before the lookups so the flag reflects only this run. A stale true from
                // an earlier command would otherwise survive a fully successful run.
                ctx.hadError = false;

                // A fresh service, with a fresh HistoryServiceImpl, is built on each call. This
                // class keeps nothing between invocations.
                WebsiteTroubleshootingService websiteTroubleshootingService = new WebsiteTroubleshootingServiceImpl(new HistoryServiceImpl());

                // Each progress line is emitted before its query starts, so the user sees which
                // lookup is running while it blocks.
                ctx.messages.accept("Querying WHOIS for " + domainName);
                WhoisResponse whoisResult = websiteTroubleshootingService.queryWhois(domainName);
                ctx.messages.accept("Querying DNS for " + domainName);
                // Both queries run before either result is checked. A null return from either one
                // is treated as failure below.
                List<RawDnsEntry> dnsResult = websiteTroubleshootingService.queryDns(domainName);

                // A failed WHOIS lookup reports an error and sets the flag but does not return
                // early. For example, WHOIS null with DNS non-null gives "Failed to query WHOIS",
                // a blank line, then the DNS table, with hadError left true.
                if (whoisResult == null) {
                    ctx.errors.accept("Failed to query WHOIS");
                    ctx.hadError = true;
                } else {
                    displayWhoisResult(ctx, whoisResult);
                }

                // The separator is emitted whether or not WHOIS succeeded, so the DNS section
                // always starts on its own line.
                ctx.messages.accept("\n");

                // Same handling as WHOIS. An empty, non-null list is not an error and is reported
                // inside displayDnsResult instead.
                if (dnsResult == null) {
                    ctx.errors.accept("Failed to query DNS");
                    ctx.hadError = true;
                } else {
                    displayDnsResult(ctx, dnsResult);
                }

            }

            // Unknown subcommands fall through to the usage text. They are not reported as a
            // separate error message.
            default -> showHelp(ctx);
        }

    }

    /**
     * Emits the domain table first. Then come up to four contact sections (registrant, admin,
     * tech, billing), each only when at least one of its twelve fields is non-null. Name-server
     * and free-text sections follow, only when their lists are non-empty. Every heading after the
     * first starts with a newline to separate sections.
     */
    private static void displayWhoisResult(CommandContext ctx, WhoisResponse whoisResponse) {
        ctx.messages.accept("WHOIS Information:");
        
        // Create a table for domain information
        TableOutput domainTable = new TableOutput()
                .setColumnNames(List.of("Property", "Value"));
        
        // Added without a null check, unlike every other row. List.of rejects null elements, so
        // getDomainName must be non-null here.
        domainTable.addRow(List.of("Domain Name", whoisResponse.getDomainName()));
        
        if (whoisResponse.getRegistrarName() != null) {
            domainTable.addRow(List.of("Registrar", whoisResponse.getRegistrarName()));
        }
        if (whoisResponse.getRegistrarWhoisServer() != null) {
            domainTable.addRow(List.of("Registrar WHOIS Server", whoisResponse.getRegistrarWhoisServer()));
        }
        if (whoisResponse.getRegistrarUrl() != null) {
            domainTable.addRow(List.of("Registrar URL", whoisResponse.getRegistrarUrl()));
        }
        // The three date rows test the date getter for null but display the matching ...Text
        // getter. The text value is what ends up in the table.
        if (whoisResponse.getCreationDate() != null) {
            domainTable.addRow(List.of("Creation Date", whoisResponse.getCreationDateText()));
        }
        if (whoisResponse.getUpdatedDate() != null) {
            domainTable.addRow(List.of("Updated Date", whoisResponse.getUpdatedDateText()));
        }
        if (whoisResponse.getExpiryDate() != null) {
            domainTable.addRow(List.of("Expiry Date", whoisResponse.getExpiryDateText()));
        }
        if (whoisResponse.getDnsSec() != null) {
            domainTable.addRow(List.of("DNSSEC", whoisResponse.getDnsSec()));
        }
        
        // The domain table is always emitted, even when it holds only the Domain Name row.
        ctx.tables.accept(domainTable);

        // Registrant information
        boolean hasRegistrantInfo = whoisResponse.getRegistrantName() != null || 
                                   whoisResponse.getRegistrantOrganization() != null ||
                                   whoisResponse.getRegistrantStreet() != null ||
                                   whoisResponse.getRegistrantCity() != null ||
                                   whoisResponse.getRegistrantStateProvince() != null ||
                                   whoisResponse.getRegistrantPostalCode() != null ||
                                   whoisResponse.getRegistrantCountry() != null ||
                                   whoisResponse.getRegistrantPhone() != null ||
                                   whoisResponse.getRegistrantPhoneExt() != null ||
                                   whoisResponse.getRegistrantFax() != null ||
                                   whoisResponse.getRegistrantFaxExt() != null ||
                                   whoisResponse.getRegistrantEmail() != null;

        // hasRegistrantInfo ORs exactly the twelve getters tested below, so the table is never
        // emitted empty. For example, if only the country is set, the heading and a one-row table
        // ("Country", value) are produced.
        if (hasRegistrantInfo) {
            ctx.messages.accept("\nRegistrant Information:");
            TableOutput registrantTable = new TableOutput()
                    .setColumnNames(List.of("Property", "Value"));

            // Rows follow a fixed order and each is added only for a non-null field. The guard
            // matters because List.of throws on a null element.
            if (whoisResponse.getRegistrantName() != null) {
                registrantTable.addRow(List.of("Name", whoisResponse.getRegistrantName()));
            }
            if (whoisResponse.getRegistrantOrganization() != null) {
                registrantTable.addRow(List.of("Organization", whoisResponse.getRegistrantOrganization()));
            }
            if (whoisResponse.getRegistrantStreet() != null) {
                registrantTable.addRow(List.of("Street", whoisResponse.getRegistrantStreet()));
            }
            if (whoisResponse.getRegistrantCity() != null) {
                registrantTable.addRow(List.of("City", whoisResponse.getRegistrantCity()));
            }
            if (whoisResponse.getRegistrantStateProvince() != null) {
                registrantTable.addRow(List.of("State/Province", whoisResponse.getRegistrantStateProvince()));
            }
            if (whoisResponse.getRegistrantPostalCode() != null) {
                registrantTable.addRow(List.of("Postal Code", whoisResponse.getRegistrantPostalCode()));
            }
            if (whoisResponse.getRegistrantCountry() != null) {
                registrantTable.addRow(List.of("Country", whoisResponse.getRegistrantCountry()));
            }
            if (whoisResponse.getRegistrantPhone() != null) {
                registrantTable.addRow(List.of("Phone", whoisResponse.getRegistrantPhone()));
            }
            if (whoisResponse.getRegistrantPhoneExt() != null) {
                registrantTable.addRow(List.of("Phone Ext", whoisResponse.getRegistrantPhoneExt()));
            }
            if (whoisResponse.getRegistrantFax() != null) {
                registrantTable.addRow(List.of("Fax", whoisResponse.getRegistrantFax()));
            }
            if (whoisResponse.getRegistrantFaxExt() != null) {
                registrantTable.addRow(List.of("Fax Ext", whoisResponse.getRegistrantFaxExt()));
            }
            if (whoisResponse.getRegistrantEmail() != null) {
                registrantTable.addRow(List.of("Email", whoisResponse.getRegistrantEmail()));
            }
            
            // Emitted only inside the hasRegistrantInfo branch, right after its heading.
            ctx.tables.accept(registrantTable);
        }

        // Admin information
        boolean hasAdminInfo = whoisResponse.getAdminName() != null || 
                              whoisResponse.getAdminOrganization() != null ||
                              whoisResponse.getAdminStreet() != null ||
                              whoisResponse.getAdminCity() != null ||
                              whoisResponse.getAdminStateProvince() != null ||
                              whoisResponse.getAdminPostalCode() != null ||
                              whoisResponse.getAdminCountry() != null ||
                              whoisResponse.getAdminPhone() != null ||
                              whoisResponse.getAdminPhoneExt() != null ||
                              whoisResponse.getAdminFax() != null ||
                              whoisResponse.getAdminFaxExt() != null ||
                              whoisResponse.getAdminEmail() != null;

        // Same pattern as the registrant section, using the admin getters. hasAdminInfo covers the
        // same twelve fields the rows test.
        if (hasAdminInfo) {
            ctx.messages.accept("\nAdmin Information:");
            TableOutput adminTable = new TableOutput()
                    .setColumnNames(List.of("Property", "Value"));

            // Row labels repeat the registrant labels. The section heading alone tells the contact
            // roles apart.
            if (whoisResponse.getAdminName() != null) {
                adminTable.addRow(List.of("Name", whoisResponse.getAdminName()));
            }
            if (whoisResponse.getAdminOrganization() != null) {
                adminTable.addRow(List.of("Organization", whoisResponse.getAdminOrganization()));
            }
            if (whoisResponse.getAdminStreet() != null) {
                adminTable.addRow(List.of("Street", whoisResponse.getAdminStreet()));
            }
            if (whoisResponse.getAdminCity() != null) {
                adminTable.addRow(List.of("City", whoisResponse.getAdminCity()));
            }
            if (whoisResponse.getAdminStateProvince() != null) {
                adminTable.addRow(List.of("State/Province", whoisResponse.getAdminStateProvince()));
            }
            if (whoisResponse.getAdminPostalCode() != null) {
                adminTable.addRow(List.of("Postal Code", whoisResponse.getAdminPostalCode()));
            }
            if (whoisResponse.getAdminCountry() != null) {
                adminTable.addRow(List.of("Country", whoisResponse.getAdminCountry()));
            }
            if (whoisResponse.getAdminPhone() != null) {
                adminTable.addRow(List.of("Phone", whoisResponse.getAdminPhone()));
            }
            if (whoisResponse.getAdminPhoneExt() != null) {
                adminTable.addRow(List.of("Phone Ext", whoisResponse.getAdminPhoneExt()));
            }
            if (whoisResponse.getAdminFax() != null) {
                adminTable.addRow(List.of("Fax", whoisResponse.getAdminFax()));
            }
            if (whoisResponse.getAdminFaxExt() != null) {
                adminTable.addRow(List.of("Fax Ext", whoisResponse.getAdminFaxExt()));
            }
            if (whoisResponse.getAdminEmail() != null) {
                adminTable.addRow(List.of("Email", whoisResponse.getAdminEmail()));
            }
            
            ctx.tables.accept(adminTable);
        }

        // Tech information
        boolean hasTechInfo = whoisResponse.getTechName() != null || 
                             whoisResponse.getTechOrganization() != null ||
                             whoisResponse.getTechStreet() != null ||
                             whoisResponse.getTechCity() != null ||
                             whoisResponse.getTechStateProvince() != null ||
                             whoisResponse.getTechPostalCode() != null ||
                             whoisResponse.getTechCountry() != null ||
                             whoisResponse.getTechPhone() != null ||
                             whoisResponse.getTechPhoneExt() != null ||
                             whoisResponse.getTechFax() != null ||
                             whoisResponse.getTechFaxExt() != null ||
                             whoisResponse.getTechEmail() != null;

        // Same pattern again for the tech contact. The table appears only when one of its twelve
        // fields is non-null.
        if (hasTechInfo) {
            ctx.messages.accept("\nTech Information:");
            TableOutput techTable = new TableOutput()
                    .setColumnNames(List.of("Property", "Value"));

            if (whoisResponse.getTechName() != null) {
                techTable.addRow(List.of("Name", whoisResponse.getTechName()));
            }
            if (whoisResponse.getTechOrganization() != null) {
                techTable.addRow(List.of("Organization", whoisResponse.getTechOrganization()));
            }
            if (whoisResponse.getTechStreet() != null) {
                techTable.addRow(List.of("Street", whoisResponse.getTechStreet()));
            }
            if (whoisResponse.getTechCity() != null) {
                techTable.addRow(List.of("City", whoisResponse.getTechCity()));
            }
            if (whoisResponse.getTechStateProvince() != null) {
                techTable.addRow(List.of("State/Province", whoisResponse.getTechStateProvince()));
            }
            if (whoisResponse.getTechPostalCode() != null) {
                techTable.addRow(List.of("Postal Code", whoisResponse.getTechPostalCode()));
            }
            if (whoisResponse.getTechCountry() != null) {
                techTable.addRow(List.of("Country", whoisResponse.getTechCountry()));
            }
            if (whoisResponse.getTechPhone() != null) {
                techTable.addRow(List.of("Phone", whoisResponse.getTechPhone()));
            }
            if (whoisResponse.getTechPhoneExt() != null) {
                techTable.addRow(List.of("Phone Ext", whoisResponse.getTechPhoneExt()));
            }
            if (whoisResponse.getTechFax() != null) {
                techTable.addRow(List.of("Fax", whoisResponse.getTechFax()));
            }
            if (whoisResponse.getTechFaxExt() != null) {
                techTable.addRow(List.of("Fax Ext", whoisResponse.getTechFaxExt()));
            }
            if (whoisResponse.getTechEmail() != null) {
                techTable.addRow(List.of("Email", whoisResponse.getTechEmail()));
            }
            
            ctx.tables.accept(techTable);
        }

        // Billing information
        boolean hasBillingInfo = whoisResponse.getBillingName() != null || 
                                whoisResponse.getBillingOrganization() != null ||
                                whoisResponse.getBillingStreet() != null ||
                                whoisResponse.getBillingCity() != null ||
                                whoisResponse.getBillingStateProvince() != null ||
                                whoisResponse.getBillingPostalCode() != null ||
                                whoisResponse.getBillingCountry() != null ||
                                whoisResponse.getBillingPhone() != null ||
                                whoisResponse.getBillingPhoneExt() != null ||
                                whoisResponse.getBillingFax() != null ||
                                whoisResponse.getBillingFaxExt() != null ||
                                whoisResponse.getBillingEmail() != null;

        // The billing contact follows the same pattern and is the last contact section emitted.
        if (hasBillingInfo) {
            ctx.messages.accept("\nBilling Information:");
            TableOutput billingTable = new TableOutput()
                    .setColumnNames(List.of("Property", "Value"));

            if (whoisResponse.getBillingName() != null) {
                billingTable.addRow(List.of("Name", whoisResponse.getBillingName()));
            }
            if (whoisResponse.getBillingOrganization() != null) {
                billingTable.addRow(List.of("Organization", whoisResponse.getBillingOrganization()));
            }
            if (whoisResponse.getBillingStreet() != null) {
                billingTable.addRow(List.of("Street", whoisResponse.getBillingStreet()));
            }
            if (whoisResponse.getBillingCity() != null) {
                billingTable.addRow(List.of("City", whoisResponse.getBillingCity()));
            }
            if (whoisResponse.getBillingStateProvince() != null) {
                billingTable.addRow(List.of("State/Province", whoisResponse.getBillingStateProvince()));
            }
            if (whoisResponse.getBillingPostalCode() != null) {
                billingTable.addRow(List.of("Postal Code", whoisResponse.getBillingPostalCode()));
            }
            if (whoisResponse.getBillingCountry() != null) {
                billingTable.addRow(List.of("Country", whoisResponse.getBillingCountry()));
            }
            if (whoisResponse.getBillingPhone() != null) {
                billingTable.addRow(List.of("Phone", whoisResponse.getBillingPhone()));
            }
            if (whoisResponse.getBillingPhoneExt() != null) {
                billingTable.addRow(List.of("Phone Ext", whoisResponse.getBillingPhoneExt()));
            }
            if (whoisResponse.getBillingFax() != null) {
                billingTable.addRow(List.of("Fax", whoisResponse.getBillingFax()));
            }
            if (whoisResponse.getBillingFaxExt() != null) {
                billingTable.addRow(List.of("Fax Ext", whoisResponse.getBillingFaxExt()));
            }
            if (whoisResponse.getBillingEmail() != null) {
                billingTable.addRow(List.of("Email", whoisResponse.getBillingEmail()));
            }
            
            ctx.tables.accept(billingTable);
        }

        // Name servers
        if (!whoisResponse.getNameServers().isEmpty()) {
            // getNameServers is called without a null check, so it must return a list. An empty
            // list skips the heading and the table entirely.
            ctx.messages.accept("\nName Servers:");
            TableOutput nameServersTable = new TableOutput()
                    .setColumnNames(List.of("Name Server"));

            // One single-column row per name server, in the list's iteration order.
            whoisResponse.getNameServers().forEach(ns -> {
                nameServersTable.addRow(List.of(ns));
            });
            
            ctx.tables.accept(nameServersTable);
        }

        // Other information
        if (!whoisResponse.getOthers().isEmpty()) {
            // The same rule applies to getOthers: it must return a list, and the section appears
            // only when that list is non-empty.
            ctx.messages.accept("\nOther Information:");
            TableOutput othersTable = new TableOutput()
                    .setColumnNames(List.of("Information"));

            // Each entry becomes its own row, shown as-is with no parsing or grouping.
            whoisResponse.getOthers().forEach(other -> {
                othersTable.addRow(List.of(other));
            });
            
            ctx.tables.accept(othersTable);
        }
    }

    /**
     * Prints the heading, then either a "No DNS records found" line or one seven-column table. A
     * null list never reaches here, because execute handles it first.
     */
    private static void displayDnsResult(CommandContext ctx, List<RawDnsEntry> dnsEntries) {
        ctx.messages.accept("DNS Records:");
        
        // An empty list returns early after the heading, so no table with only column names is
        // emitted.
        if (dnsEntries.isEmpty()) {
            ctx.messages.accept("No DNS records found");
            return;
        }

        // The column order here must match the order in which each row is built below. The row is
        // positional, with no keys.
        TableOutput dnsTable = new TableOutput()
                .setColumnNames(List.of("Name", "Type", "Priority", "Weight", "Port", "TTL", "Details"));

        dnsEntries.forEach(entry -> {
            List<String> row = new ArrayList<>();
            // Name, type and details are added as returned. ArrayList accepts nulls, unlike the
            // List.of rows used in the WHOIS tables.
            row.add(entry.getName());
            row.add(entry.getType());
            // Priority, weight and port are nullable objects, and a null becomes an empty cell.
            // For example, an entry with all three null gives "", "", "" in those columns.
            row.add(entry.getPriority() != null ? entry.getPriority().toString() : "");
            row.add(entry.getWeight() != null ? entry.getWeight().toString() : "");
            row.add(entry.getPort() != null ? entry.getPort().toString() : "");
            // TTL goes through String.valueOf with no null branch, unlike the three optional
            // columns above.
            row.add(String.valueOf(entry.getTtl()));
            row.add(entry.getDetails());
            dnsTable.addRow(row);
        });

        ctx.tables.accept(dnsTable);
    }

    /**
     * Builds the usage lines into a new mutable list on each call, so a caller can append to it
     * without affecting other callers.
     */
    static List<String> showHelp() {
        List<String> helpText = new ArrayList<>();
        helpText.add("troubleshooting website <domainName>");
        return helpText;
    }

    /**
     * Sends usage text to the errors sink rather than messages, so a help response comes out on
     * the error channel.
     */
    static void showHelp(CommandContext ctx) {
        for (String line : showHelp()) {
            // Lines are sent one at a time, in list order.
            ctx.errors.accept(line);
        }
    }

}
