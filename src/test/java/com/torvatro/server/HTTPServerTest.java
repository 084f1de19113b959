/*
 * Runs HTTPServer end to end for user "bob", who shares one 1000-byte MPEG. It then checks over
 * HttpURLConnection the Root listing, the share's listing, a ranged download and a 404 for an
 * unknown file.
 */
package com.torvatro.server;

import com.torvatro.filevideo.FileVideoTest;
import com.torvatro.util.SystemUtilities;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class HTTPServerTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private String get(HttpURLConnection connection) throws Exception {
        // ISO-8859-1 maps each byte to one char, so length() counts bytes.
        return new String(FileVideoTest.read(connection.getInputStream()), "ISO-8859-1");
    }

    @Test
    public void answersListingsAndRangedDownloads() throws Exception {
        File dir = temp.newFolder("videos");
        FileVideoTest.write(new File(dir, "a.mpg"), 1000);
        FileVideoTest.share(temp.getRoot(), "bob", dir);
        // Binds port 0 to get a free port, then releases it for the server.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        HTTPServer.main(new String[] {"bob", Integer.toString(port)});

        String base = "http://127.0.0.1:" + port;
        // The share is expected to be titled with the host name and the user in parentheses.
        String shareName = SystemUtilities.hostname() + " (bob)";
        // URLEncoder turns spaces into '+', and find's URLDecoder turns them back, so the segment
        // matches the title.
        String share = "/" + URLEncoder.encode(shareName, "UTF-8");
        String top = get((HttpURLConnection)new URL(base + "/TiVoConnect?Command=QueryContainer&Container=/").openConnection());
        assertTrue(top.contains("<Title>" + shareName + "</Title>"));
        assertTrue(top.contains("Container=" + share + "</Url>"));

        String listing = get((HttpURLConnection)new URL(base + "/TiVoConnect?Command=QueryContainer&Container=" + share).openConnection());
        assertTrue(listing.contains("<Url>/TiVoConnect" + share + "/a.mpg</Url>"));
        assertTrue(listing.contains("<TotalItems>1</TotalItems>"));

        HttpURLConnection ranged = (HttpURLConnection)new URL(base + "/TiVoConnect" + share + "/a.mpg").openConnection();
        ranged.setRequestProperty("Range", "bytes=900-");
        // The range 900- of 1000 bytes leaves 100.
        assertEquals(100, get(ranged).length());
        assertEquals("bytes 900-999 / 1000", ranged.getHeaderField("Content-Range"));

        HttpURLConnection missing = (HttpURLConnection)new URL(base + "/TiVoConnect" + share + "/gone.mpg").openConnection();
        // find returns null for the unknown name, so handle answers 404.
        assertEquals(404, missing.getResponseCode());
    }
}
