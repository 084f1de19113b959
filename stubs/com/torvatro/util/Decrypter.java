/*
 * Stand-in for the maker's protection of the stored media access key, which can't be had. The
 * prefs here hold the key as entered, so it is handed on as it is.
 */
package com.torvatro.util;

public class Decrypter {
    public static String decipherMediaAccessKey(String key) {
        return key;
    }
}
