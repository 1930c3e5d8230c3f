/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTools {

    /**
     * The day of the date in the default time zone, as yyyy-MM-dd.
     */
    public static String formatDateOnly(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

}
