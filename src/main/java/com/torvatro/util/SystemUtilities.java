/*
 * Looks up the host's name and the acting user's name, each with a fallback.
 */
package com.torvatro.util;

import java.net.InetAddress;

public class SystemUtilities {
    public static String hostname() {
        try {
            // Any lookup failure is logged at debug level 1 and answered with "localhost".
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            Debug.println(1, "SystemUtilities: no host name", e);
            return "localhost";
        }
    }

    /**
     * The user as given, or the process's user when empty.
     */
    public static String actualUserName(String user) {
        // A null user is treated like an empty one.
        if (user == null || user.length() == 0) {
            return System.getProperty("user.name");
        }
        return user;
    }
}
