/*
 * Tests the FileVideo plug-in against a temporary folder holding MPEG files, a generated .TiVo
 * file, a .TiVo file of plain counting bytes, a text file and a subfolder. The folder is shared
 * for user "alice" through a prefs file that setUp writes and then points system property "prefs"
 * at. The tests check the sorted listing, rescans after changes, FilePoller timing, the XML each
 * item prints, content and range responses, and the folder tree with its poller threads.
 * HTTPServerTest also uses the static helpers write, share and read.
 */
package com.torvatro.filevideo;

import com.torvatro.calypso.CalypsoRequest;
import com.torvatro.calypso.Root;
import com.torvatro.calypso.TreeNode;
import com.torvatro.server.HTTPResponse;
import com.torvatro.util.FilePoller;
import com.torvatro.util.FileUpdate;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class FileVideoTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File dir;
    private FileVideoRoot root;

    /**
     * Byte i of the file holds i's low eight bits, so the byte at offset 900 is 900 & 0xFF = 132.
     */
    public static void write(File f, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        for (int i = 0; i < size; i++) out.write(i);
        out.close();
    }

    /** A .TiVo container: 16-byte header, then one plaintext metadata chunk. */
    static void writeTiVo(File f, String xml) throws Exception {
        // The lengths add up as written: a header of 4 + 6 + 4 + 2 = 16 bytes, then a chunk header
        // of 4 + 4 + 2 + 2 = 12 bytes. For 100 bytes of XML, the int written at offset 10 is 128.
        byte[] data = xml.getBytes("UTF-8");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        out.writeBytes("TiVo");
        out.write(new byte[6]);
        out.writeInt(16 + 12 + data.length);
        out.writeShort(1);
        out.writeInt(12 + data.length);
        out.writeInt(data.length);
        out.writeShort(1);
        out.writeShort(0);
        out.write(data);
        out.close();
    }

    public static void share(File prefsDir, String user, File dir) throws Exception {
        File prefs = new File(prefsDir, "prefs.properties");
        PrintWriter pw = new PrintWriter(prefs);
        // Backslashes are doubled because properties loading reads a backslash as an escape, which
        // would spoil Windows paths.
        pw.println(user + ".FileVideo.sharedItems=" + dir.getAbsolutePath().replace("\\", "\\\\"));
        pw.close();
        // TiVoDesktopPrefs reads this property at each call, so the root built next sees the new
        // file.
        System.setProperty("prefs", prefs.getAbsolutePath());
    }

    @Before
    public void setUp() throws Exception {
        dir = temp.newFolder("videos");
        write(new File(dir, "b.mpg"), 1000);
        write(new File(dir, "a.mpg"), 10);
        write(new File(dir, "a.mpeg"), 10);
        // Both files have the title "a" and a.mpeg is newer, which is why the expected order puts
        // a.mpeg before a.mpg.
        new File(dir, "a.mpg").setLastModified(1000000000L);
        new File(dir, "a.mpeg").setLastModified(2000000000L);
        // The &amp; arrives as '&'. The first accented character lies within ISO-8859-1, while the
        // last one lies above 0xFF and is expected to print as '?'.
        writeTiVo(new File(dir, "c.TiVo"), "<showing><title>Alpha &amp; Co \u00e9\u2603</title><episodeTitle>Pilot</episodeTitle><description>Cats &amp; dogs</description>"
                  + "<captureDate>1000000</captureDate></showing>");
        write(new File(dir, "bad.TiVo"), 100);
        write(new File(dir, "notes.txt"), 10);
        new File(dir, "sub").mkdir();
        write(new File(dir, "sub/d.mpg"), 10);
        share(temp.getRoot(), "alice", dir);
        root = (FileVideoRoot)new FileVideoFactory().makePluginForUser("alice");
    }

    private List names(List items) {
        List names = new ArrayList();
        for (int i = 0; i < items.size(); i++) names.add(((TreeNode)items.get(i)).pathComponent());
        return names;
    }

    private FileVideo item(String fileName) throws Exception {
        // Finds an item by file name through its position in the names list; an unknown name gives
        // index -1, so get throws.
        return (FileVideo)root.getItems().get(names(root.getItems()).indexOf(fileName));
    }

    private String printed(String fileName) throws Exception {
        StringWriter out = new StringWriter();
        item(fileName).printAsItem(new PrintWriter(out));
        return out.toString();
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) out.write(b);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void listsTheSharedVideosSortedByTitleNewestFirst() throws Exception {
        // Only the two MPEG extensions and the generated .TiVo file are expected, so notes.txt,
        // bad.TiVo and sub are left out. The title "Alpha & Co" sorts first, then the two "a"
        // files newest first, then "b".
        assertEquals(Arrays.asList(new String[] {"c.TiVo", "a.mpeg", "a.mpg", "b.mpg"}), names(root.getItems()));
        assertTrue(Root.getRoot().getItems().contains(root));
        // A user with no prefs key shares nothing.
        assertTrue(((FileVideoRoot)new FileVideoFactory().makePluginForUser("nobody")).getItems().isEmpty());
    }

    @Test
    public void rescansWhenTheFolderChanges() throws Exception {
        write(new File(dir, "e.mpg"), 10);
        // Calls the update directly instead of waiting for a poll.
        root.fileUpdated(dir);
        assertTrue(names(root.getItems()).contains("e.mpg"));

        final int[] calls = new int[1];
        FilePoller poller = new FilePoller(dir, new FileUpdate() {
            public void fileUpdated(File f) { calls[0]++; }
        }, 20);
        // Moving the folder's time back 10 seconds makes it differ from the stored one, so the 20
        // ms poller reports once within 300 ms. It does not report again, because it stores the
        // new time.
        dir.setLastModified(dir.lastModified() - 10000);
        Thread.sleep(300);
        assertEquals(1, calls[0]);
        poller.stop();
        // After stop, the same kind of change goes unreported.
        dir.setLastModified(dir.lastModified() - 10000);
        Thread.sleep(300);
        assertEquals(1, calls[0]);

        assertTrue(dir.renameTo(new File(temp.getRoot(), "moved")));
        // A vanished folder is expected to empty the listing.
        root.fileUpdated(dir);
        assertTrue(root.getItems().isEmpty());
    }

    @Test
    public void printsItems() throws Exception {
        String mpeg = printed("b.mpg");
        assertTrue(mpeg.contains("<ContentType>video/mpeg</ContentType>"));
        assertTrue(mpeg.contains("<Title>b</Title>"));
        assertFalse(mpeg.contains("TiVoVideoDetails"));
        assertFalse(mpeg.contains("InProgress"));

        String tivo = printed("c.TiVo");
        assertTrue(tivo.contains("<ContentType>video/x-tivo-mpeg</ContentType>"));
        assertTrue(tivo.contains("<Title>Alpha &amp; Co \u00e9?</Title>"));
        assertTrue(tivo.contains("<EpisodeTitle>Pilot</EpisodeTitle>"));
        assertTrue(tivo.contains("<Description>Cats &amp; dogs</Description>"));
        // The capture date 1000000 is expected in hex: 0xf4240 = 15·65536 + 4·4096 + 2·256 + 4·16
        // = 1000000.
        assertTrue(tivo.contains("<CaptureDate>0xf4240</CaptureDate>"));
        assertTrue(tivo.contains("<Url>/TiVoVideoDetails" + root.getURLEncodedPath() + "/c.TiVo</Url>"));

        // An empty ".b.transferring" file beside b.mpg is expected to mark b.mpg as in progress.
        write(new File(dir, ".b.transferring"), 0);
        String transferring = printed("b.mpg");
        assertTrue(transferring.contains("<InProgress>Yes</InProgress>"));
        assertTrue(transferring.contains("urn:tivo:image:in-progress-transfer"));
    }

    @Test
    public void answersContent() throws Exception {
        HTTPResponse whole = item("b.mpg").getResponse(new CalypsoRequest("/TiVoConnect/x/b.mpg", null));
        assertEquals(200, whole.getReturnCode());
        assertEquals(1000, read(whole.getInputStream()).length);

        // bytes=900- on 1000 bytes leaves 100 bytes, offsets 900 through 999, and the first byte
        // read is (byte)900, which is what write put at that offset.
        HTTPResponse tail = item("b.mpg").getResponse(new CalypsoRequest("/TiVoConnect/x/b.mpg", "bytes=900-"));
        assertEquals(100, tail.getContentLength());
        assertEquals("bytes 900-999 / 1000", tail.getContentRange());
        assertEquals((byte)900, read(tail.getInputStream())[0]);

        assertEquals(200, item("c.TiVo").getResponse(new CalypsoRequest("/TiVoVideoDetails/x/c.TiVo", null)).getReturnCode());
        // Details are expected only for .TiVo files; an MPEG gives 500.
        assertEquals(500, item("b.mpg").getResponse(new CalypsoRequest("/TiVoVideoDetails/x/b.mpg", null)).getReturnCode());

        // The item stays in the listing after its file is deleted and is expected to answer 404.
        new File(dir, "b.mpg").delete();
        assertEquals(404, item("b.mpg").getResponse(new CalypsoRequest("/TiVoConnect/x/b.mpg", null)).getReturnCode());
    }

    @Test
    public void buildsTheFolderTree() throws Exception {
        File tree = temp.newFolder("tree");
        new File(tree, "sub").mkdir();
        write(new File(tree, "sub/d.mpg"), 10);
        write(new File(tree, "y.mpg"), 10);
        write(new File(tree, "z.txt"), 10);
        // A FileVideoDir is built directly over a second folder, with the shared root as its
        // parent.
        FileVideoDir top = new FileVideoDir(tree, root, null);
        List items = top.getItems();
        // The two items are sub and y.mpg; z.txt is left out.
        assertEquals(2, items.size());
        FileVideoDir sub = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof FileVideoDir) sub = (FileVideoDir)items.get(i);
            else assertTrue(items.get(i) instanceof FileVideo);
        }
        assertEquals(Arrays.asList(new String[] {"d.mpg"}), names(sub.getItems()));

        // One poller runs per folder, tree and tree/sub, and both thread names start with
        // "FilePoller " plus tree's path.
        assertEquals(2, pollers(tree, 2));
        top.fileUpdated(tree);
        // A rescan keeps the count at two rather than adding pollers.
        assertEquals(2, pollers(tree, 2));
        assertTrue(tree.renameTo(new File(temp.getRoot(), "moved")));
        top.fileUpdated(tree);
        // Unlike the root, the folder node is expected to keep its two items after its folder
        // moves.
        assertEquals(2, top.getItems().size());
        top.stop();
        // stop is expected to end every poller under tree.
        assertEquals(0, pollers(tree, 0));
    }

    /** The poller threads under tree, once they number expected or a second has passed. */
    private int pollers(File tree, int expected) throws Exception {
        int count = 0;
        // Fifty tries of 20 ms each give about a second.
        for (int tries = 0; tries < 50; tries++) {
            // Ten spare slots, because enumerate drops threads that do not fit and the count can
            // grow between the two calls.
            Thread[] threads = new Thread[Thread.activeCount() + 10];
            int n = Thread.enumerate(threads);
            count = 0;
            for (int i = 0; i < n; i++) {
                if (threads[i].getName().startsWith("FilePoller " + tree)) count++;
            }
            if (count == expected) break;
            Thread.sleep(20);
        }
        return count;
    }
}
