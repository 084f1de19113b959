package com.torvatro.util;

import java.io.File;
import java.util.Properties;

/**
 * Properties of an MPEG file: its title is the file's name without its extension.
 */
public class MpegFile {
    private File file;

    public MpegFile(File f, String user) {
        file = f;
    }

    public Properties getProperties() {
        Properties properties = new Properties();
        String title = file.getName();
        int pos = title.lastIndexOf('.');
        // pos > 0 keeps a leading dot: ".hidden" stays whole, "b.mpg" gives "b", "x.y.mpg" gives
        // "x.y".
        if (pos > 0) {
            title = title.substring(0, pos);
        }
        properties.setProperty("title", title);
        return properties;
    }
}
