/*
 * Static helpers that turn Kubernetes quantity strings into byte counts or CPU millicores and turn
 * those numbers back into short display strings. Every parse method returns 0 instead of throwing
 * when its input is null, empty or not a number.
 */
package com.velbetec.acilia.services.tools;

public class UsageConverterUtils {

    /**
     * Binary multiples, each 1024 times the previous, used both for scaling parsed units and for
     * choosing the display unit.
     */
    private static final long BYTE = 1L;
    private static final long KILOBYTE = (1024L * BYTE);
    private static final long MEGABYTE = (1024L * KILOBYTE);
    private static final long GIGABYTE = (1024L * MEGABYTE);
    private static final long TERABYTE = (1024L * GIGABYTE);

    /**
     * Converts bytes to human-readable format.
     */
    public static String convertToHumanReadable(long bytes) {
        // The unit is the largest one not exceeding the value, so 1536 gives 1536 / 1024 = "1.50
        // KB", while negative values always fall into plain bytes.
        if (bytes < KILOBYTE) {
            return bytes + " B";
        } else if (bytes < MEGABYTE) {
            return "%.2f KB".formatted((double) bytes / KILOBYTE);
        } else if (bytes < GIGABYTE) {
            return "%.2f MB".formatted((double) bytes / MEGABYTE);
        } else if (bytes < TERABYTE) {
            return "%.2f GB".formatted((double) bytes / GIGABYTE);
        } else {
            return "%.2f TB".formatted((double) bytes / TERABYTE);
        }
    }

    /**
     * Parses Kubernetes resource string to bytes.
     *
     * @param resourceValue Value like "123456Ki", "256Mi", "1Gi", etc.
     */
    public static long parseKubernetesResourceToBytes(String resourceValue) {
        if (resourceValue == null || resourceValue.isEmpty()) {
            return 0;
        }

        resourceValue = resourceValue.trim();

        // Handle millicore format for CPU (no unit conversion needed)
        if (resourceValue.endsWith("m")) {
            try {
                return Long.parseLong(resourceValue.substring(0, resourceValue.length() - 1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        // Regular number and unit parsing
        String numericPart = resourceValue.replaceAll("[^0-9.]", "");
        String unit = resourceValue.replaceAll("[0-9.]", "");

        if (numericPart.isEmpty()) {
            return 0;
        }

        try {
            double value = Double.parseDouble(numericPart);

            // Decimal letters such as M are scaled by the same binary factor as Mi; an
            // unrecognised unit leaves the number unscaled, and the cast truncates any fraction.
            return switch (unit.toLowerCase()) {
                case "b", "" -> (long) value;
                case "k", "ki" -> (long) (value * KILOBYTE);
                case "m", "mi" -> (long) (value * MEGABYTE);
                case "g", "gi" -> (long) (value * GIGABYTE);
                case "t", "ti" -> (long) (value * TERABYTE);
                default -> (long) value;
            };
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Converts millicores to human-readable format for CPU.
     */
    public static String convertCpuToHumanReadable(long millicores) {
        // Below one core the raw millicores are shown with an m suffix, otherwise cores with two
        // decimals, so 1500 gives "1.50".
        if (millicores < 1000) {
            return millicores + "m";
        } else {
            return "%.2f".formatted(millicores / 1000.0);
        }
    }

    /**
     * Parses Kubernetes CPU string to millicores.
     *
     * @param cpuValue Value like "250m", "1", "2.5", etc.
     */
    public static long parseKubernetesCpuToMillicores(String cpuValue) {
        if (cpuValue == null || cpuValue.isEmpty()) {
            return 0;
        }

        cpuValue = cpuValue.trim();

        // Handle millicore format
        if (cpuValue.endsWith("m")) {
            try {
                return Long.parseLong(cpuValue.substring(0, cpuValue.length() - 1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        // Handle whole or fractional cores
        try {
            double cores = Double.parseDouble(cpuValue);
            // A fractional core count is truncated after scaling, so "2.5" gives 2500 and "0.0005"
            // gives 0.
            return (long) (cores * 1000); // Convert to millicores
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
