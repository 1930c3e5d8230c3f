package com.velbetec.acilia.services;

import com.velbetec.acilia.services.model.config.ConfigUrlCheck;
import com.velbetec.smalltools.tools.AbstractBasics;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * The daemon's periodic check of the saved URLs. url-check.json is read on every tick, so a new
 * interval or email applies without a restart. Nothing is checked while the interval is not set;
 * the unreachable URLs are mailed only when a notification email is set.
 */
@Service
public class UrlCheckScheduler extends AbstractBasics {

    private final ConfigService configService;
    private final WebsiteTroubleshootingService websiteTroubleshootingService;
    private final MailService mailService;
    /**
     * Null until the first check, so the first tick with an interval set checks at once.
     */
    private Instant lastCheck;

    public UrlCheckScheduler(ConfigService configService, WebsiteTroubleshootingService websiteTroubleshootingService, MailService mailService) {
        this.configService = configService;
        this.websiteTroubleshootingService = websiteTroubleshootingService;
        this.mailService = mailService;
    }

    /**
     * Runs every 10 seconds and checks when the configured number of minutes has passed since the
     * last check.
     */
    @Scheduled(fixedDelay = 10_000)
    public void checkWhenDue() {
        var config = configService.load("url-check.json", ConfigUrlCheck.class);
        var minutes = config.getCheckEveryMinutes();
        if (minutes == null || minutes < 1) {
            return;
        }
        var now = Instant.now();
        if (lastCheck != null && now.isBefore(lastCheck.plus(Duration.ofMinutes(minutes)))) {
            return;
        }
        lastCheck = now;

        var failures = new ArrayList<String>();
        for (var url : config.getUrls()) {
            var result = websiteTroubleshootingService.checkUrlWithDetails(url);
            if (!result.isReachable()) {
                var details = new StringBuilder(url).append(" - Not reachable");
                if (result.getStatusCode() != null) {
                    details.append(" - HTTP Status: ").append(result.getStatusCode());
                }
                if (result.getErrorMessage() != null) {
                    details.append(" - ").append(result.getErrorMessage());
                }
                failures.add(details.toString());
            }
        }
        logger.info("Checked {} URL(s), {} not reachable", config.getUrls().size(), failures.size());

        if (failures.isEmpty() || config.getNotificationEmail() == null) {
            return;
        }
        mailService.sendEmail("acilia: " + failures.size() + " URL(s) not reachable", config.getNotificationEmail(), String.join("\n", failures) + "\n");
    }

}
