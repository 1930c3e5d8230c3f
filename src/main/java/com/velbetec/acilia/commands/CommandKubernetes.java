/*
 * Parses the "k8s" command tree from ctx.args and runs each action through a new
 * KubernetesServiceImpl. execute takes words from the front one level at a time, checks that
 * enough are left at each level, and prints usage on ctx.errors when a word is missing or unknown.
 * Each action reports through ctx.messages, ctx.errors and ctx.tables. ctx.hadError is set to
 * false before list, add, remove and rsync run, and an action sets it to true when the service
 * reports failure. Printing help leaves it as it was.
 */
package com.velbetec.acilia.commands;

import com.velbetec.acilia.services.KubernetesService;
import com.velbetec.acilia.services.KubernetesServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CommandKubernetes {

	public static void execute(CommandContext ctx) {

		// ===Extract the command

		if (ctx.args.isEmpty()) {
			showHelp(ctx);
			return;
		}

		var next = ctx.args.removeFirst();

		switch (next) {
		case "profile":
			if (ctx.args.isEmpty()) {
				showHelp(ctx);
				return;
			}
			var profileCommand = ctx.args.removeFirst();

			switch (profileCommand) {
			case "list":
				// List has no failure branch, so the false set here is its final result.
				ctx.hadError = false;
				executeProfileList(ctx);
				break;
			case "add":
				// Needs a profile name and a kubeconfig path, in that order; extra words stay in
				// ctx.args.
				if (ctx.args.size() < 2) {
					showHelp(ctx);
					return;
				}
				var profileName = ctx.args.removeFirst();
				var kubeconfigPath = ctx.args.removeFirst();
				ctx.hadError = false;
				executeProfileAdd(ctx, profileName, kubeconfigPath);
				break;
			case "remove":
				if (ctx.args.isEmpty()) {
					showHelp(ctx);
					return;
				}
				// Reuses the profileName declared in the add case: both cases share the inner
				// switch block, so the variable is in scope here even though the add branch did
				// not run.
				profileName = ctx.args.removeFirst();
				ctx.hadError = false;
				executeProfileRemove(ctx, profileName);
				break;
			default:
				showHelp(ctx);
			}
			break;

		case "pvc":
			if (ctx.args.isEmpty()) {
				showHelp(ctx);
				return;
			}
			var pvcCommand = ctx.args.removeFirst();

			switch (pvcCommand) {
			case "rsync":
				// The four positional values must come first, and --profile is recognized only
				// directly after them. For "pvc rsync ns data /a /b --profile prod", profileName
				// becomes "prod". If the flag came first, "--profile" would be read as the
				// namespace.
				if (ctx.args.size() < 4) {
					showHelp(ctx);
					return;
				}
				var namespace = ctx.args.removeFirst();
				var pvcName = ctx.args.removeFirst();
				var srcPath = ctx.args.removeFirst();
				var dstPath = ctx.args.removeFirst();

				// Check for profile option
				String profileName = null;
				// profileName stays null when the flag is absent, and that null is passed to the
				// service unchanged.
				if (!ctx.args.isEmpty() && ctx.args.getFirst().equals("--profile")) {
					ctx.args.removeFirst(); // Remove --profile
					if (ctx.args.isEmpty()) {
						ctx.errors.accept("Missing profile name after --profile flag");
						// A --profile with nothing after it is reported as an error rather than as
						// help, and the action never runs.
						ctx.hadError = true;
						return;
					}
					profileName = ctx.args.removeFirst();
				}

				ctx.hadError = false;
				executePvcRsync(ctx, profileName, namespace, pvcName, srcPath, dstPath);
				break;
			default:
				showHelp(ctx);
			}
			break;

		case "resources":
			if (ctx.args.isEmpty()) {
				showHelp(ctx);
				return;
			}
			var resourcesCommand = ctx.args.removeFirst();

			switch (resourcesCommand) {
			case "usage":
				// Check for profile option
				String profileName = null;
				// The same flag parsing as in rsync, except that here the flag must be the first
				// word after "usage".
				if (!ctx.args.isEmpty() && ctx.args.getFirst().equals("--profile")) {
					ctx.args.removeFirst(); // Remove --profile
					if (ctx.args.isEmpty()) {
						ctx.errors.accept("Missing profile name after --profile flag");
						ctx.hadError = true;
						return;
					}
					profileName = ctx.args.removeFirst();
				}
				// hadError is not reset before this call; executeResourcesUsage sets it to false
				// only after both report sections have been written.
				executeResourcesUsage(ctx, profileName);
				break;
			default:
				showHelp(ctx);
			}
			break;

		default:
			showHelp(ctx);
		}

	}

	/**
	 * Prints one "- name: path" line for each entry of the profile map, in the map's iteration
	 * order. An empty map gives a single notice instead.
	 */
	private static void executeProfileList(CommandContext ctx) {
		KubernetesService kubernetesService = new KubernetesServiceImpl();
		var profiles = kubernetesService.getProfiles();

		if (profiles.isEmpty()) {
			ctx.messages.accept("No Kubernetes profiles configured");
			return;
		}

		ctx.messages.accept("Kubernetes profiles:");
		profiles.forEach((name, path) -> ctx.messages.accept("- " + name + ": " + path));
	}

	/**
	 * Turns the service's boolean into a message. On false, the error text names two possible
	 * causes, and hadError is set to true over the false set in execute.
	 */
	private static void executeProfileAdd(CommandContext ctx, String profileName, String kubeconfigPath) {
		KubernetesService kubernetesService = new KubernetesServiceImpl();
		var added = kubernetesService.addProfile(profileName, kubeconfigPath);

		if (added) {
			ctx.messages.accept("Added profile '" + profileName + "' with kubeconfig path '" + kubeconfigPath + "'");
		} else {
			ctx.errors.accept("Failed to add profile '" + profileName + "'. It may already exist or the kubeconfig file does not exist.");
			ctx.hadError = true;
		}
	}

	private static void executeProfileRemove(CommandContext ctx, String profileName) {
		KubernetesService kubernetesService = new KubernetesServiceImpl();
		var removed = kubernetesService.removeProfile(profileName);

		if (removed) {
			ctx.messages.accept("Removed profile '" + profileName + "'");
		} else {
			ctx.errors.accept("Failed to remove profile '" + profileName + "'. It may not exist.");
			ctx.hadError = true;
		}
	}

	/**
	 * Echoes the parameters before the transfer so they show even when it fails. It then passes
	 * ctx along to rsyncPvc and turns the boolean result into a final message and a hadError
	 * value.
	 */
	private static void executePvcRsync(CommandContext ctx, String profileName, String namespace, String pvcName, String srcPath, String dstPath) {
		KubernetesService kubernetesService = new KubernetesServiceImpl();

		ctx.messages.accept("Rsync between PVC and local filesystem:");
		ctx.messages.accept("- Namespace: " + namespace);
		ctx.messages.accept("- PVC: " + pvcName);
		ctx.messages.accept("- Source: " + srcPath);
		ctx.messages.accept("- Destination: " + dstPath);
		if (profileName != null) {
			ctx.messages.accept("- Using profile: " + profileName);
		}

		var success = kubernetesService.rsyncPvc(ctx, profileName, namespace, pvcName, srcPath, dstPath);

		if (success) {
			ctx.messages.accept("Rsync completed successfully");
		} else {
			ctx.errors.accept("Rsync failed. Check logs for details.");
			ctx.hadError = true;
		}
	}

	/**
	 * Builds four tables from one getAllResourcesUsageData call and a fifth from getPvcUsage. The
	 * PVC section runs even when no pod data came back. Usage percentages are written with
	 * "%.2f%%", so 37.5 becomes "37.50%".
	 */
	private static void executeResourcesUsage(CommandContext ctx, String profileName) {
		KubernetesService kubernetesService = new KubernetesServiceImpl();
		ctx.messages.accept("Retrieving Kubernetes resources usage information...");
		if (profileName != null) {
			ctx.messages.accept("Using profile: " + profileName);
		}
		var resourcesUsageData = kubernetesService.getAllResourcesUsageData(profileName);
		var resourcesUsage = resourcesUsageData.getResourcesUsage();

		// An empty pod list skips all four pod-based tables, including the total and per-node
		// views.
		if (resourcesUsage.isEmpty()) {
			ctx.messages.accept("No pod resources usage information available");
		} else {
			// Get usage data from the resources usage data
			var totalResourceUsage = resourcesUsageData.getTotalResourceUsage();
			var nodeResourcesUsage = resourcesUsageData.getNodeResourcesUsage();
			var nodeResourcesUsagePercentage = resourcesUsageData.getNodeResourcesUsagePercentage();

			// Display total resources usage
			ctx.messages.accept("\nTOTAL RESOURCES:");
			var totalTable = new TableOutput();
			totalTable.setColumnNames(List.of("CPU Requested", "CPU Usage", "CPU Usage %", "CPU Limit", "Memory Requested", "Memory Usage", "Memory Usage %", "Memory Limit"));

			// The cells go into List.of, which throws on a null element, so each getter used here
			// has to return a value.
			totalTable.addRow(List.of(totalResourceUsage.getCpuRequested(), totalResourceUsage.getCpuUsage(), "%.2f%%".formatted(totalResourceUsage.getCpuUsagePercentage()), totalResourceUsage.getCpuLimit(),
					totalResourceUsage.getMemoryRequested(), totalResourceUsage.getMemoryUsage(), "%.2f%%".formatted(totalResourceUsage.getMemoryUsagePercentage()), totalResourceUsage.getMemoryLimit()));

			ctx.tables.accept(totalTable);

			// Display per-node resources usage
			ctx.messages.accept("\nPER-NODE RESOURCES:");
			var nodeTable = new TableOutput();
			nodeTable.setColumnNames(List.of("Node Name", "CPU Requested", "CPU Usage", "CPU Usage %", "CPU Limit", "Memory Requested", "Memory Usage", "Memory Usage %", "Memory Limit"));

			// Row order follows the map's iteration order; only the values are read, and each row
			// takes its node name from the value.
			for (var entry : nodeResourcesUsage.entrySet()) {
				var nodeUsage = entry.getValue();
				nodeTable.addRow(List.of(nodeUsage.getNodeName(), nodeUsage.getCpuRequested(), nodeUsage.getCpuUsage(), "%.2f%%".formatted(nodeUsage.getCpuUsagePercentage()), nodeUsage.getCpuLimit(),
						nodeUsage.getMemoryRequested(), nodeUsage.getMemoryUsage(), "%.2f%%".formatted(nodeUsage.getMemoryUsagePercentage()), nodeUsage.getMemoryLimit()));
			}

			ctx.tables.accept(nodeTable);

			// Display per-node resources usage as percentage of total
			ctx.messages.accept("\nPER-NODE RESOURCES (% OF TOTAL):");
			var nodePercentageTable = new TableOutput();
			nodePercentageTable.setColumnNames(List.of("Node Name", "CPU Requested (% of total)", "CPU Usage (% of total)", "CPU Limit (% of total)", "Memory Requested (% of total)",
					"Memory Usage (% of total)", "Memory Limit (% of total)"));

			for (var entry : nodeResourcesUsagePercentage.entrySet()) {
				var nodePercentage = entry.getValue();
				// Unlike the other tables, these values are added as returned, without the
				// "%.2f%%" formatting.
				nodePercentageTable
						.addRow(List.of(nodePercentage.getNodeName(), nodePercentage.getCpuRequested(), nodePercentage.getCpuUsage(), nodePercentage.getCpuLimit(), nodePercentage.getMemoryRequested(),
								nodePercentage.getMemoryUsage(), nodePercentage.getMemoryLimit()));
			}

			ctx.tables.accept(nodePercentageTable);

			// Display per-pod resources usage
			ctx.messages.accept("\nPOD RESOURCES:");
			var podTable = new TableOutput();
			podTable.setColumnNames(List.of("Namespace", "Pod Name", "Node Name", "Status", "CPU Requested", "CPU Usage", "CPU Usage %", "CPU Limit", "CPU Limit Distance", "Memory Requested",
					"Memory Usage", "Memory Usage %", "Memory Limit", "Memory Limit Distance"));

			for (var resource : resourcesUsage) {
				// An unscheduled pod has no node name, and List.of takes no null.
				podTable.addRow(List.of(resource.getNamespace(), resource.getPodName(), Objects.requireNonNullElse(resource.getNodeName(), ""), resource.getStatus(), resource.getCpuRequested(), resource.getCpuUsage(),
						"%.2f%%".formatted(resource.getCpuUsagePercentage()), resource.getCpuLimit(), resource.getCpuLimitDistance(), resource.getMemoryRequested(), resource.getMemoryUsage(),
						"%.2f%%".formatted(resource.getMemoryUsagePercentage()), resource.getMemoryLimit(), resource.getMemoryLimitDistance()));
			}

			ctx.tables.accept(podTable);
			ctx.messages.accept("Total pods: " + resourcesUsage.size());
		}

		// Display PVC usage information
		var pvcUsage = kubernetesService.getPvcUsage(profileName);

		// Checked separately from the pod section, so PVCs are listed even when there was no pod
		// data.
		if (pvcUsage.isEmpty()) {
			ctx.messages.accept("\nNo PVC usage information available");
		} else {
			ctx.messages.accept("\nPVC RESOURCES:");
			var table = new TableOutput();
			table.setColumnNames(List.of("Namespace", "PVC Name", "Storage Class", "Used", "Used %", "Capacity", "Free Space"));

			for (var pvc : pvcUsage) {
				table.addRow(List.of(pvc.getNamespace(), pvc.getPvcName(), pvc.getStorageClass(), pvc.getUsed(), "%.2f%%".formatted(pvc.getUsedPercentage()), pvc.getCapacity(), pvc.getFreeSpace()));
			}

			ctx.tables.accept(table);
			ctx.messages.accept("Total PVCs: " + pvcUsage.size());
		}
		// Reached on every path that returns normally, whether or not either section had data.
		ctx.hadError = false;
	}

	/**
	 * Builds a new list on each call; showHelp(ctx) writes it line by line to ctx.errors.
	 */
	static List<String> showHelp() {
		var helpText = new ArrayList<String>();

		helpText.add("k8s profile list");
		helpText.add("k8s profile add <name> <path>");
		helpText.add("k8s profile remove <name>");
		helpText.add("k8s pvc rsync <namespace> <pvcName> <src-path> <dst-path> [--profile <name>]");
		helpText.add("k8s resources usage [--profile <name>]");

		return helpText;
	}

	static void showHelp(CommandContext ctx) {
		for (String line : showHelp()) {
			ctx.errors.accept(line);
		}
	}

}
