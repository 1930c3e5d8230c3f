/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools.tools;

public class SpaceConverterTools {

    private static final String[] UNITS = { "B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };

    /**
     * The size in the biggest binary unit that keeps at least 1 of it, such as "1.50 GiB". A
     * negative size keeps its sign.
     */
    public static String convertToBiggestBUnit(long bytes) {
        var unit = 0;
        var value = Math.abs((double) bytes);
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (bytes < 0) {
            value = -value;
        }
        return unit == 0 ? bytes + " B" : "%.2f %s".formatted(value, UNITS[unit]);
    }

}
