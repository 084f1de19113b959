package com.torvatro.util;

/**
 * Prints a message to stderr when its level is at most the level in system property "debug"
 * (default 0: silent).
 */
public class Debug {
    public static void println(int level, String message) {
        // The property is read at each call, so a level set while running applies at once.
        if (level <= Integer.getInteger("debug", 0).intValue()) {
            System.err.println(message);
        }
    }

    public static void println(int level, String message, Throwable t) {
        println(level, message + ": " + t);
    }
}
