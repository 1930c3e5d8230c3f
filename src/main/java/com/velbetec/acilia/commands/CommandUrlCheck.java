/*
 * Parses the url-check command from the front of ctx.args and runs one action: checking URLs,
 * editing the saved URL list, changing check settings, or reading Kubernetes ingress URLs. Each
 * subcommand consumes its keywords with removeFirst before calling an execute helper. Every helper
 * that touches saved state loads "url-check.json" through ConfigServiceImpl, changes the loaded
 * object and saves it again, so nothing is kept between calls. URL checks run through
 * WebsiteTroubleshootingService, and the results go to ctx.tables as one table per check call.
 * Failures are reported by setting ctx.hadError to true.
 */
package com.velbetec.acilia.commands;

import com.velbetec.acilia.services.ConfigServiceImpl;
import com.velbetec.acilia.services.HistoryServiceImpl;
import com.velbetec.acilia.services.KubernetesService;
import com.velbetec.acilia.services.KubernetesServiceImpl;
import com.velbetec.acilia.services.WebsiteTroubleshootingService;
import com.velbetec.acilia.services.WebsiteTroubleshootingServiceImpl;
import com.velbetec.acilia.services.model.config.ConfigUrlCheck;
import com.velbetec.acilia.services.model.troubleshooting.UrlCheckResult;

import java.util.ArrayList;
import java.util.List;

public class CommandUrlCheck {

    /**
     * Tokens are taken from the front of ctx.args in order. hadError is reset to false only on
     * paths that reach a helper. The usage paths leave it unchanged and write the usage text to
     * ctx.errors.
     */
    public static void execute(CommandContext ctx) {
        if (ctx.args.isEmpty()) {
            ctx.hadError = false;
            executeCheckSavedUrls(ctx);
            return;
        }

        // Any token that is not a known keyword falls through to the default branch and is checked
        // as a URL.
        String next = ctx.args.removeFirst();
        switch (next) {

        case "add": {
            if (ctx.args.isEmpty()) {
                showHelp(ctx);
                return;
            }
            // Only the first remaining token is compared, so "add k8s" pulls ingress URLs, while
            // anything else, e.g. "add a.com b.com", saves every remaining token as a URL.
            if (ctx.args.getFirst().equals("k8s")) {
                ctx.args.removeFirst();
                String profileName = null;
                // The profile option is recognised only directly after "k8s", and any tokens after
                // the profile name are ignored.
                if (!ctx.args.isEmpty() && (ctx.args.getFirst().equals("--profile") || ctx.args.getFirst().equals("-p"))) {
                    ctx.args.removeFirst();
                    if (ctx.args.isEmpty()) {
                        ctx.errors.accept("Profile name is required after --profile/-p");
                        showHelp(ctx);
                        return;
                    }
                    profileName = ctx.args.removeFirst();
                }
                ctx.hadError = false;
                executeAddK8sUrls(ctx, profileName);
            } else {
                ctx.hadError = false;
                executeAddUrls(ctx, ctx.args);
            }
            break;
        }

        case "remove": {
            if (ctx.args.isEmpty()) {
                showHelp(ctx);
                return;
            }
            ctx.hadError = false;
            executeRemoveUrls(ctx, ctx.args);
            break;
        }
        case "list": {
            ctx.hadError = false;
            executeListUrls(ctx);
            break;
        }
        case "set": {
            // Accepts only "set check every minutes <n>" or "set check email notifications
            // <addr>"; any other shape prints usage.
            if (ctx.args.isEmpty() || !ctx.args.getFirst().equals("check")) {
                showHelp(ctx);
                return;
            }
            ctx.args.removeFirst(); // remove "check"
            if (ctx.args.isEmpty()) {
                showHelp(ctx);
                return;
            }
            String checkType = ctx.args.removeFirst();
            // The size() >= 2 test ensures both the keyword and its value exist before the two
            // removeFirst calls, so "set check every minutes" with no number prints usage instead
            // of failing.
            if (checkType.equals("every") && ctx.args.size() >= 2 && ctx.args.getFirst().equals("minutes")) {
                ctx.args.removeFirst(); // remove "minutes"
                String minutesStr = ctx.args.removeFirst();
                try {
                    // A non-numeric value such as "ten" is caught below and prints usage, and 0 is
                    // passed through to mean disable.
                    int minutes = Integer.parseInt(minutesStr);
                    ctx.hadError = false;
                    executeSetCheckEveryMinutes(ctx, minutes);
                } catch (NumberFormatException e) {
                    ctx.errors.accept("Invalid number format for minutes: " + minutesStr);
                    showHelp(ctx);
                    return;
                }
            } else if (checkType.equals("email") && ctx.args.size() >= 2 && ctx.args.getFirst().equals("notifications")) {
                ctx.args.removeFirst(); // remove "notifications"
                String email = ctx.args.removeFirst();
                ctx.hadError = false;
                executeSetCheckEmailNotifications(ctx, email);
            } else {
                showHelp(ctx);
                return;
            }
            break;
        }
        // Checks the cluster's ingress URLs directly without adding them to the saved list.
        case "k8s": {
            String profileName = null;
            if (!ctx.args.isEmpty() && (ctx.args.getFirst().equals("--profile") || ctx.args.getFirst().equals("-p"))) {
                ctx.args.removeFirst();
                if (ctx.args.isEmpty()) {
                    ctx.errors.accept("Profile name is required after --profile/-p");
                    showHelp(ctx);
                    return;
                }
                profileName = ctx.args.removeFirst();
            }
            ctx.hadError = false;
            executeCheckK8sUrls(ctx, profileName);
            break;
        }

        // For example, "url-check a.com b.com" checks a.com and then b.com in separate calls,
        // giving two tables. The remaining args are read but not removed.
        default:
            // If no subcommand is recognized, treat it as checking URLs
            ctx.hadError = false;
            executeCheckUrls(ctx, List.of(next));
            ctx.args.forEach(url -> executeCheckUrls(ctx, List.of(url)));
            break;
        }
    }

    /**
     * An empty saved list only prints a message and leaves hadError false.
     */
    private static void executeCheckSavedUrls(CommandContext ctx) {
        ConfigServiceImpl configService = new ConfigServiceImpl();
        ConfigUrlCheck config = configService.load("url-check.json", ConfigUrlCheck.class);

        if (config.getUrls().isEmpty()) {
            ctx.messages.accept("No URLs saved to check");
            return;
        }

        ctx.messages.accept("Checking saved URLs:");
        WebsiteTroubleshootingService service = new WebsiteTroubleshootingServiceImpl(new HistoryServiceImpl());
        checkUrls(ctx, service, config.getUrls());
    }

    /**
     * Builds a new service with a new HistoryServiceImpl on each call, so repeated calls share no
     * service instance.
     */
    private static void executeCheckUrls(CommandContext ctx, List<String> urls) {
        WebsiteTroubleshootingService service = new WebsiteTroubleshootingServiceImpl(new HistoryServiceImpl());
        checkUrls(ctx, service, urls);
    }

    /**
     * Adds one table row per URL, in iteration order, and publishes the table once after all
     * checks finish. This method only ever sets hadError to true and never clears it, so in the
     * default branch one failing URL keeps the flag true across the later calls.
     */
    private static void checkUrls(CommandContext ctx, WebsiteTroubleshootingService service, Iterable<String> urls) {
        TableOutput table = new TableOutput() //
            .setColumnNames(List.of("Status", "URL", "Details"));

        boolean hasErrors = false;
        for (String url : urls) {
            UrlCheckResult result = service.checkUrlWithDetails(url);
            if (result.isReachable()) {
                table.addRow(List.of("OK", url, "Reachable"));
            } else {
                StringBuilder errorDetails = new StringBuilder("Not reachable");
                // Example: status 404 with message "Not Found" gives "Not reachable - HTTP Status:
                // 404 Not Found", while neither value present gives just "Not reachable".
                if (result.getStatusCode() != null || result.getErrorMessage() != null) {
                    errorDetails.append(" - ");
                    if (result.getStatusCode() != null) {
                        errorDetails.append("HTTP Status: ").append(result.getStatusCode()).append(" ");
                    }
                    if (result.getErrorMessage() != null) {
                        errorDetails.append(result.getErrorMessage());
                    }
                }
                // trim drops the trailing space left when only a status code is present, e.g. "...
                // HTTP Status: 500".
                table.addRow(List.of("ERROR", url, errorDetails.toString().trim()));
                hasErrors = true;
            }
        }

        ctx.tables.accept(table);

        if (hasErrors) {
            ctx.hadError = true;
        }
    }

    /**
     * Counts only the add calls that return true, and saves the file even when the count is zero.
     */
    private static void executeAddUrls(CommandContext ctx, List<String> urls) {
        ConfigServiceImpl configService = new ConfigServiceImpl();
        ConfigUrlCheck config = configService.load("url-check.json", ConfigUrlCheck.class);

        int addedCount = 0;
        for (String url : urls) {
            boolean added = config.getUrls().add(url);
            if (added) {
                addedCount++;
            }
        }

        configService.save("url-check.json", config);

        if (addedCount > 0) {
            ctx.messages.accept("Added " + addedCount + " URL(s) to the list");
        } else {
            ctx.messages.accept("No new URLs added (all were already in the list)");
        }
    }

    /**
     * Counts each successful remove(Object) call; URLs not in the list are skipped silently, and
     * the file is saved regardless.
     */
    private static void executeRemoveUrls(CommandContext ctx, List<String> urls) {
        ConfigServiceImpl configService = new ConfigServiceImpl();
        ConfigUrlCheck config = configService.load("url-check.json", ConfigUrlCheck.class);

        int removedCount = 0;
        for (String url : urls) {
            if (config.getUrls().remove(url)) {
                removedCount++;
            }
        }

        configService.save("url-check.json", config);

        if (removedCount > 0) {
            ctx.messages.accept("Removed " + removedCount + " URL(s) from the list");
        } else {
            ctx.messages.accept("No URLs removed (none were in the list)");
        }
    }

    private static void executeListUrls(CommandContext ctx) {
        ConfigServiceImpl configService = new ConfigServiceImpl();
        ConfigUrlCheck config = configService.load("url-check.json", ConfigUrlCheck.class);

        if (config.getUrls().isEmpty()) {
            ctx.messages.accept("No URLs saved to check");
            return;
        }

        ctx.messages.accept("Saved URLs:");
        TableOutput table = new TableOutput() //
            .setColumnNames(List.of("URL"));
        config.getUrls().forEach(url -> table.addRow(List.of(url)));
        ctx.tables.accept(table);
    }

    /**
     * A value of 0 is stored as null and reported as disabled, while e.g. 15 is stored as 15.
     */
    private static void executeSetCheckEveryMinutes(CommandContext ctx, int minutes) {
        ConfigServiceImpl configService = new ConfigServiceImpl();
        ConfigUrlCheck config = configService.load("url-check.json", ConfigUrlCheck.class);

        if (minutes == 0) {
            config.setCheckEveryMinutes(null);
        } else {
            config.setCheckEveryMinutes(minutes);
        }

        configService.save("url-check.json", config);

        if (minutes == 0) {
            ctx.messages.accept("Disabled periodic URL checking");
        } else {
            ctx.messages.accept("Set URL check frequency to every " + minutes + " minutes");
        }
    }

    /**
     * An empty address clears the setting to null instead of storing it.
     */
    private static void executeSetCheckEmailNotifications(CommandContext ctx, String email) {
        ConfigServiceImpl configService = new ConfigServiceImpl();
        ConfigUrlCheck config = configService.load("url-check.json", ConfigUrlCheck.class);

        if (email == null || email.isEmpty()) {
            config.setNotificationEmail(null);
        } else {
            config.setNotificationEmail(email);
        }

        configService.save("url-check.json", config);

        if (email != null && !email.isEmpty()) {
            ctx.messages.accept("Set email notifications for URL checks to: " + email);
        } else {
            ctx.messages.accept("Disabled email notifications for URL checks");
        }
    }

    /**
     * The cluster must be reachable before any lookup. On failure an error is reported, hadError
     * is set, and the config file is not touched. A null profile uses the default connection.
     */
    private static void executeAddK8sUrls(CommandContext ctx, String profileName) {
        KubernetesService kubernetesService = new KubernetesServiceImpl();
        
        List<String> ingressUrls;
        if (profileName != null) {
            // Use profile-specific methods
            if (!kubernetesService.canConnectToCluster(profileName)) {
                ctx.errors.accept("Cannot connect to Kubernetes cluster using profile '" + profileName + "'. Make sure the profile exists and the kubeconfig is properly configured.");
                ctx.hadError = true;
                return;
            }
            ctx.messages.accept("Using Kubernetes profile: " + profileName);
            ingressUrls = kubernetesService.findIngressUrls(profileName);
        } else {
            // Use default methods
            if (!kubernetesService.canConnectToCluster()) {
                ctx.errors.accept("Cannot connect to Kubernetes cluster. Make sure your kubeconfig is properly configured.");
                ctx.hadError = true;
                return;
            }
            ingressUrls = kubernetesService.findIngressUrls();
        }

        // With no ingress URLs the config is neither loaded nor saved.
        if (ingressUrls.isEmpty()) {
            ctx.messages.accept("No ingress URLs found in the Kubernetes cluster");
            return;
        }

        ConfigServiceImpl configService = new ConfigServiceImpl();
        ConfigUrlCheck config = configService.load("url-check.json", ConfigUrlCheck.class);

        int addedCount = 0;
        for (String url : ingressUrls) {
            boolean added = config.getUrls().add(url);
            if (added) {
                addedCount++;
            }
        }

        configService.save("url-check.json", config);

        if (addedCount > 0) {
            ctx.messages.accept("Added " + addedCount + " URL(s) from Kubernetes ingresses to the list");
        } else {
            ctx.messages.accept("No new URLs added (all were already in the list)");
        }
    }

    /**
     * Uses the same profile and connection steps as executeAddK8sUrls, but passes the URLs to a
     * single check call instead of saving them.
     */
    private static void executeCheckK8sUrls(CommandContext ctx, String profileName) {
        KubernetesService kubernetesService = new KubernetesServiceImpl();
        
        List<String> ingressUrls;
        if (profileName != null) {
            // Use profile-specific methods
            if (!kubernetesService.canConnectToCluster(profileName)) {
                ctx.errors.accept("Cannot connect to Kubernetes cluster using profile '" + profileName + "'. Make sure the profile exists and the kubeconfig is properly configured.");
                ctx.hadError = true;
                return;
            }
            ctx.messages.accept("Using Kubernetes profile: " + profileName);
            ingressUrls = kubernetesService.findIngressUrls(profileName);
        } else {
            // Use default methods
            if (!kubernetesService.canConnectToCluster()) {
                ctx.errors.accept("Cannot connect to Kubernetes cluster. Make sure your kubeconfig is properly configured.");
                ctx.hadError = true;
                return;
            }
            ingressUrls = kubernetesService.findIngressUrls();
        }

        if (ingressUrls.isEmpty()) {
            ctx.messages.accept("No ingress URLs found in the Kubernetes cluster");
            return;
        }

        ctx.messages.accept("Checking URLs from Kubernetes ingresses:");
        executeCheckUrls(ctx, ingressUrls);
    }

    /**
     * Static method to provide help text for this command.
     */
    static List<String> showHelp() {
        // The lines here are the usage text printed whenever argument parsing fails.
        List<String> helpText = new ArrayList<>();

        helpText.add("url-check");
        helpText.add("url-check <urls>");
        helpText.add("url-check add <urls>");
        helpText.add("url-check add k8s");
        helpText.add("url-check add k8s --profile <name>");
        helpText.add("url-check k8s");
        helpText.add("url-check k8s --profile <name>");
        helpText.add("url-check remove <urls>");
        helpText.add("url-check list");
        helpText.add("url-check set check email notifications <email>");
        helpText.add("url-check set check every minutes <minutes>");

        return helpText;
    }

    /**
     * Each usage line goes to ctx.errors separately, and hadError is not changed here.
     */
    static void showHelp(CommandContext ctx) {
        for (String line : showHelp()) {
            ctx.errors.accept(line);
        }
    }
}
