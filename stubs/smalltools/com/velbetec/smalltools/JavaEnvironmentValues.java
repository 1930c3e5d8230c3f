/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools;

public class JavaEnvironmentValues {

    public static String getHomeDirectory() {
        return System.getProperty("user.home");
    }

}
