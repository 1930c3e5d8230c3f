/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools.tools;

/**
 * Durations as text such as "1d 2h 3m 4s", leaving out the leading units that are zero.
 */
public class TimeConverterTools {

    public static String convertToTextFromSec(long seconds) {
        var text = new StringBuilder(seconds < 0 ? "-" : "");
        var left = Math.abs(seconds);
        var days = left / 86400;
        var hours = left / 3600 % 24;
        var minutes = left / 60 % 60;
        if (days > 0) {
            text.append(days).append("d ");
        }
        if (days > 0 || hours > 0) {
            text.append(hours).append("h ");
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            text.append(minutes).append("m ");
        }
        return text.append(left % 60).append("s").toString();
    }

    public static String convertToTextFromMs(long milliseconds) {
        return convertToTextFromSec(milliseconds / 1000) + " " + Math.abs(milliseconds % 1000) + "ms";
    }

}
