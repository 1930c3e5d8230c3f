package com.velbetec.acilia.services;

/**
 * Sending returns nothing, so callers get no delivery result.
 */
public interface MailService {

    /**
     * Sends an email.
     *
     * @param subject The subject of the email
     * @param to      The recipient of the email
     * @param message The body of the email
     */
    void sendEmail(String subject, String to, String message);

}
