package com.velbetec.acilia.services.model.troubleshooting;

/**
 * Configuration for a WHOIS server.
 *
 * @param serverName  the WHOIS server hostname
 * @param queryPrefix the query prefix
 */
public record WhoisServerConfig(
        String serverName,
        String queryPrefix) {

}
