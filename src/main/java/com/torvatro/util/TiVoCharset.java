package com.torvatro.util;

/**
 * The DVR reads ISO-8859-1: each character outside it becomes '?'.
 */
public class TiVoCharset {
    public static String fix(String s) {
        StringBuffer b = new StringBuffer(s);
        for (int i = 0; i < b.length(); i++) {
            // Each UTF-16 unit above 0xFF, so each half of a surrogate pair, becomes '?'.
            if (b.charAt(i) > 0xFF) {
                b.setCharAt(i, '?');
            }
        }
        return b.toString();
    }
}
