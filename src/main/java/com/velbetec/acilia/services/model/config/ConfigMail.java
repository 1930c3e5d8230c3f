/*
 * SMTP settings from mail.json that MailServiceImpl turns into session properties on every send.
 */
package com.velbetec.acilia.services.model.config;

import com.velbetec.smalltools.restapi.model.AbstractApiBase;

public class ConfigMail extends AbstractApiBase {

    /**
     * Null leaves the message without an explicit From address.
     */
    private String from;
    private String host;
    /**
     * An Integer, so a missing port can stay null and leave the library's default in place.
     */
    private Integer port;
    /**
     * Used only together with the password; if either is null, no login is attempted.
     */
    private String username;
    private String password;
    /**
     * Boxed flags, where null counts as false when the session is built.
     */
    private Boolean enableStartTls;
    private Boolean enableSsl;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean getEnableStartTls() {
        return enableStartTls;
    }

    public void setEnableStartTls(Boolean enableStartTls) {
        this.enableStartTls = enableStartTls;
    }

    public Boolean getEnableSsl() {
        return enableSsl;
    }

    public void setEnableSsl(Boolean enableSsl) {
        this.enableSsl = enableSsl;
    }

}
