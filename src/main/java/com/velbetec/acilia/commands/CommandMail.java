/*
 * Handles the "mail" command: showing and editing the mail settings that ConfigServiceImpl stores
 * under "mail.json", and sending a test message with MailServiceImpl. Each action loads the
 * settings anew. The set action changes one property in memory and saves the whole object back.
 * The test action checks the host before it builds the mail service from the same
 * ConfigServiceImpl. When a word is missing or unknown, the usage lines go to ctx.errors.
 */
package com.velbetec.acilia.commands;

import com.velbetec.acilia.services.ConfigServiceImpl;
import com.velbetec.acilia.services.MailServiceImpl;
import com.velbetec.acilia.services.model.config.ConfigMail;

import java.util.ArrayList;
import java.util.List;

public class CommandMail {

	public static void execute(CommandContext ctx) {

		// ===Extract the command

		if (ctx.args.isEmpty()) {
			showHelp(ctx);
			return;
		}

		var next = ctx.args.removeFirst();

		switch (next) {
		case "config":
			// A bare "mail config" is handled the same as "mail config show".
			if (ctx.args.isEmpty()) {
				ctx.hadError = false;
				executeShowConfig(ctx);
				return;
			}
			var configAction = ctx.args.removeFirst();
			// Every branch of this inner switch returns, and that is what keeps the outer "config"
			// case from falling through into "test".
			switch (configAction) {
			case "show":
				ctx.hadError = false;
				executeShowConfig(ctx);
				return;
			case "set":
				if (ctx.args.isEmpty()) {
					showHelp(ctx);
					return;
				}
				var property = ctx.args.removeFirst();
				if (ctx.args.isEmpty()) {
					showHelp(ctx);
					return;
				}
				// The value is one argument, and an empty string is accepted; the set action later
				// turns it into a cleared property.
				var value = ctx.args.removeFirst();
				ctx.hadError = false;
				executeSetConfig(ctx, property, value);
				return;
			default:
				showHelp(ctx);
				return;
			}
		case "test":
			if (ctx.args.isEmpty()) {
				showHelp(ctx);
				return;
			}
			var email = ctx.args.removeFirst();
			// hadError is not reset here because executeTestEmail sets it on every path.
			executeTestEmail(ctx, email);
			return;
		default:
			showHelp(ctx);
		}

	}

	private static void executeShowConfig(CommandContext ctx) {
		var configService = new ConfigServiceImpl();
		var config = configService.load("mail.json", ConfigMail.class);

		ctx.messages.accept("Mail Configuration:");

		var table = new TableOutput().setColumnNames(List.of("Property", "Value"));
		table.addRow(List.of("From", config.getFrom() != null ? config.getFrom() : "not set"));
		table.addRow(List.of("Host", config.getHost() != null ? config.getHost() : "not set"));
		table.addRow(List.of("Port", config.getPort() != null ? config.getPort().toString() : "not set"));
		table.addRow(List.of("Username", config.getUsername() != null ? config.getUsername() : "not set"));
		// Only whether a password is set is shown; the value itself is masked.
		table.addRow(List.of("Password", config.getPassword() != null ? "********" : "not set"));
		table.addRow(List.of("Enable STARTTLS", config.getEnableStartTls() != null ? config.getEnableStartTls().toString() : "not set"));
		table.addRow(List.of("Enable SSL", config.getEnableSsl() != null ? config.getEnableSsl().toString() : "not set"));

		ctx.tables.accept(table);
	}

	private static void executeSetConfig(CommandContext ctx, String property, String value) {
		var configService = new ConfigServiceImpl();
		var config = configService.load("mail.json", ConfigMail.class);

		// An empty value stores null for every property, so an empty host argument clears the
		// host. An unknown property reports an error and returns before save, which leaves
		// mail.json as it was.
		switch (property) {
		case "from":
			config.setFrom(value.isEmpty() ? null : value);
			ctx.messages.accept("Mail from set to: " + (value.isEmpty() ? "null" : value));
			break;
		case "host":
			config.setHost(value.isEmpty() ? null : value);
			ctx.messages.accept("Mail host set to: " + (value.isEmpty() ? "null" : value));
			break;
		case "port":
			try {
				// A value such as "25a" fails to parse, so the error is reported and the method
				// returns before save, leaving the stored port unchanged.
				config.setPort(value.isEmpty() ? null : Integer.parseInt(value));
				ctx.messages.accept("Mail port set to: " + (value.isEmpty() ? "null" : value));
			} catch (NumberFormatException e) {
				ctx.errors.accept("Invalid port number: " + value);
				ctx.hadError = true;
				return;
			}
			break;
		case "username":
			config.setUsername(value.isEmpty() ? null : value);
			ctx.messages.accept("Mail username set to: " + (value.isEmpty() ? "null" : value));
			break;
		case "password":
			config.setPassword(value.isEmpty() ? null : value);
			ctx.messages.accept("Mail password set to: " + (value.isEmpty() ? "null" : "********"));
			break;
		case "enable-starttls":
			// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
			// store false.
			var boolValue = Boolean.parseBoolean(value);
			config.setEnableStartTls(value.isEmpty() ? null : boolValue);
			ctx.messages.accept("Mail enable STARTTLS set to: " + (value.isEmpty() ? "null" : boolValue));
			break;
		case "enable-ssl":
			boolValue = Boolean.parseBoolean(value);
			config.setEnableSsl(value.isEmpty() ? null : boolValue);
			ctx.messages.accept("Mail enable SSL set to: " + (value.isEmpty() ? "null" : boolValue));
			break;
		default:
			ctx.errors.accept("Unknown property: " + property);
			showHelp(ctx);
			ctx.hadError = true;
			return;
		}

		// Reached only for recognized properties. The whole loaded object is written back, so the
		// other properties keep the values they were loaded with.
		configService.save("mail.json", config);
	}

	private static void executeTestEmail(CommandContext ctx, String email) {
		// Check if mail is configured
		var configService = new ConfigServiceImpl();
		var config = configService.load("mail.json", ConfigMail.class);

		// Only the host is checked before sending, and an empty string counts as unset.
		if (config.getHost() == null || config.getHost().isEmpty()) {
			ctx.errors.accept("Mail host is not configured. Use 'mail config set host <hostname>' to configure it.");
			ctx.hadError = true;
			return;
		}

		ctx.messages.accept("Sending test email to " + email + "...");

		// Any exception from building the service or sending is caught and its message reported,
		// so a mail failure ends as hadError true instead of escaping the command.
		try {
			var mailService = new MailServiceImpl(configService);
			mailService.sendEmail(
					"Acilia Mail Test",
					email,
					"This is a test email from Acilia.\n\nIf you're receiving this, your mail configuration is working correctly.");
			ctx.messages.accept("Test email sent successfully! Check your inbox.");
			ctx.hadError = false;
		} catch (Exception e) {
			ctx.errors.accept("Failed to send test email: " + e.getMessage());
			ctx.hadError = true;
		}
	}

	static List<String> showHelp() {
		var helpText = new ArrayList<String>();

		helpText.add("mail config show");
		helpText.add("mail config set from <email>");
		helpText.add("mail config set host <hostname>");
		helpText.add("mail config set port <port>");
		helpText.add("mail config set username <username>");
		helpText.add("mail config set password <password>");
		helpText.add("mail config set enable-starttls <true|false>");
		helpText.add("mail config set enable-ssl <true|false>");
		helpText.add("mail test <email>");

		return helpText;
	}

	static void showHelp(CommandContext ctx) {
		for (String line : showHelp()) {
			ctx.errors.accept(line);
		}
	}

}
