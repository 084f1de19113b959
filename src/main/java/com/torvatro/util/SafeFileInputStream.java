package com.torvatro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A file's input stream, opened for a user.
 */
public class SafeFileInputStream extends FileInputStream {
    /**
     * Opens like FileInputStream; a missing file throws FileNotFoundException.
     */
    public SafeFileInputStream(String user, File file) throws IOException {
        super(file);
    }
}
