/*
 * Builds a Jakarta Mail session from mail.json on each send and delivers one plain-text message,
 * so edited settings apply without a restart. Optional settings are only applied when present. Any
 * MessagingException, address parsing included, surfaces as IllegalStateException.
 */
package com.velbetec.acilia.services;

import com.velbetec.acilia.services.model.config.ConfigMail;
import com.velbetec.smalltools.tools.AbstractBasics;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.springframework.stereotype.Service;

/**
 * Sends plain-text mails over SMTP with the settings in mail.json, read again on every send.
 * Failures are thrown as IllegalStateException carrying the SMTP error.
 */
@Service
public class MailServiceImpl extends AbstractBasics implements MailService {

    private final ConfigService configService;

    public MailServiceImpl(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    public void sendEmail(String subject, String to, String message) {
        var config = configService.load("mail.json", ConfigMail.class);

        var properties = new Properties();
        properties.put("mail.smtp.host", config.getHost());
        // Without a port, the mail library's default applies.
        if (config.getPort() != null) {
            properties.put("mail.smtp.port", config.getPort().toString());
        }
        // Boolean.TRUE.equals turns a missing flag into false instead of a NullPointerException.
        properties.put("mail.smtp.starttls.enable", String.valueOf(Boolean.TRUE.equals(config.getEnableStartTls())));
        properties.put("mail.smtp.ssl.enable", String.valueOf(Boolean.TRUE.equals(config.getEnableSsl())));

        Authenticator authenticator = null;
        // Login happens only when both username and password are set; otherwise there is no
        // authenticator and mail.smtp.auth stays unset.
        if (config.getUsername() != null && config.getPassword() != null) {
            properties.put("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(config.getUsername(), config.getPassword());
                }
            };
        }

        try {
            // getInstance is used, not the shared default session, so each send uses exactly these
            // properties.
            var mimeMessage = new MimeMessage(Session.getInstance(properties, authenticator));
            if (config.getFrom() != null) {
                mimeMessage.setFrom(new InternetAddress(config.getFrom()));
            }
            // parse accepts a comma-separated list, so one call can mail several recipients; an
            // invalid address throws here.
            mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            mimeMessage.setSubject(subject);
            mimeMessage.setText(message);
            Transport.send(mimeMessage);
            logger.info("Sent mail to {}", to);
        } catch (MessagingException e) {
            // The SMTP or address error's message becomes the exception message, with the original
            // kept as cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

}
