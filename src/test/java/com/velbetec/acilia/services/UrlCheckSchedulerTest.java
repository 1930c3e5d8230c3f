/*
 * Checks that the URL check scheduler mails the unreachable URLs to the notification address once
 * per interval, and sends nothing when every URL answers or no interval is saved. A loopback
 * HttpServer supplies a URL that answers 200, a port freed right after binding supplies one
 * nothing listens on, and GreenMail on a free loopback SMTP port collects the mails. Each test
 * deletes the folders named by ACILIA_CONFIG_DIR and ACILIA_HISTORY_DIR, then saves mail.json and
 * url-check.json through the config service before building the scheduler.
 */
package com.velbetec.acilia.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.velbetec.acilia.services.model.config.ConfigMail;
import com.velbetec.acilia.services.model.config.ConfigUrlCheck;
import com.velbetec.smalltools.tools.DirectoryTools;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class UrlCheckSchedulerTest {

    /**
     * Port 0 makes GreenMail bind a free SMTP port; scheduler() reads the real one back through
     * getSmtp().getPort().
     */
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    private static HttpServer server;
    private static String okUrl;
    private static String closedUrl;

    @BeforeAll
    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 means no response body, so every path answers with an empty 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        okUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The socket only reserves a free port number and is closed at once, so closedUrl names a
        // port that nothing listens on.
        try (var socket = new ServerSocket(0)) {
            closedUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        // Wiping both folders keeps settings and history written by an earlier test from carrying
        // over into this one.
        DirectoryTools.deleteFolder(new File(System.getenv("ACILIA_CONFIG_DIR")));
        DirectoryTools.deleteFolder(new File(System.getenv("ACILIA_HISTORY_DIR")));
    }

    /**
     * Saves the mail settings pointing at GreenMail and the URL check settings, as the commands do.
     */
    private static UrlCheckScheduler scheduler(Integer everyMinutes, String... urls) {
        var configService = new ConfigServiceImpl();
        var mail = new ConfigMail();
        mail.setHost("127.0.0.1");
        mail.setPort(greenMail.getSmtp().getPort());
        mail.setFrom("acilia@example.com");
        configService.save("mail.json", mail);
        var urlCheck = new ConfigUrlCheck();
        urlCheck.setUrls(new TreeSet<>(List.of(urls)));
        urlCheck.setCheckEveryMinutes(everyMinutes);
        urlCheck.setNotificationEmail("ops@example.com");
        configService.save("url-check.json", urlCheck);
        return new UrlCheckScheduler(configService, new WebsiteTroubleshootingServiceImpl(new HistoryServiceImpl()), new MailServiceImpl(configService));
    }

    @Test
    void mailsTheUnreachableUrlsOncePerInterval() throws Exception {
        var scheduler = scheduler(1, okUrl, closedUrl);

        scheduler.checkWhenDue();
        var mails = greenMail.getReceivedMessages();
        assertThat(mails).hasSize(1);
        assertThat(mails[0].getAllRecipients()).extracting(Object::toString).containsExactly("ops@example.com");
        assertThat(GreenMailUtil.getBody(mails[0])).contains(closedUrl + " - Not reachable").doesNotContain(okUrl);

        // A second call straight after the first, well inside the one-minute interval, must send
        // no further mail.
        scheduler.checkWhenDue();
        assertThat(greenMail.getReceivedMessages()).hasSize(1);
    }

    @Test
    void sendsNoMailWhenEveryUrlAnswersOrNoIntervalIsSet() {
        scheduler(1, okUrl).checkWhenDue();
        // With a null interval even the unreachable URL must produce no mail, as the assertion
        // below requires.
        scheduler(null, closedUrl).checkWhenDue();

        assertThat(greenMail.getReceivedMessages()).isEmpty();
    }

}
