package com.torvatro.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The prefs: a Java properties file whose path is in system property "prefs" (default
 * prefs.properties in the working folder), holding keys "user.plugin.key". The file is read at
 * each call, so that a change applies at the next rebuild.
 */
public class TiVoDesktopPrefs {
    private static TiVoDesktopPrefs instance = new TiVoDesktopPrefs();

    public static TiVoDesktopPrefs getInstance() {
        return instance;
    }

    /**
     * Returns null when the key or the file is absent.
     */
    public String getString(String user, String plugin, String key) {
        Properties properties = new Properties();
        // Read at each call rather than cached, so a changed "prefs" property applies to the next
        // read.
        String fileName = System.getProperty("prefs", "prefs.properties");
        try {
            InputStream in = new FileInputStream(fileName);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Debug.println(1, "TiVoDesktopPrefs: unable to read " + fileName, e);
        }
        // User "alice", plug-in "FileVideo" and key "sharedItems" read
        // "alice.FileVideo.sharedItems".
        return properties.getProperty(user + "." + plugin + "." + key);
    }
}
