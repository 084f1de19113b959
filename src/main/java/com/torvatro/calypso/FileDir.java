package com.torvatro.calypso;

import com.torvatro.util.Debug;
import com.torvatro.util.FilePoller;
import com.torvatro.util.FileUpdate;
import com.torvatro.util.TiVoDesktopPrefs;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a directory in the file system.
 */

public abstract class FileDir extends TreeNode implements FileUpdate {
    private static Root     theRoot     = null;
    private List           items      = new ArrayList(0);
    private TiVoDesktopPrefs prefs;
    private File             dir;
    private FilePoller       poller;

    public FileDir (TreeNode parent) throws IOException
    {
        super(parent);
    }

    public FileDir (String dirName, TreeNode parent) throws IOException
    {
        super(parent);
        setup(new File(dirName));
    }
        
    public FileDir (File dirName, TreeNode parent) throws IOException
    {
        super(parent);
        setup(dirName);
    }
    
    protected void setup(File dirName) throws IOException
    {
        if (!dirName.exists()) {
            throw new IOException( "File does not exist: " + dirName);
        } else if (!dirName.isDirectory()) {
            throw new IOException( "File is not a directory: " + dirName);
        }
        // The poller is created after the checks, so a failed setup leaves no poller running.
        poller = new FilePoller(dirName, this, 10 * 60 * 1000);
        
        majorType = "x-tivo-container";
        minorType = "folder";

        name = dirName.getName();
        dir  = dirName;

        Debug.println(5,"New directory component: " + name);
        
        // Children are built only after dir is assigned, because makeChildren lists dir.
        makeChildren();
    } 

    protected abstract FilenameFilter getLeafFileFilter();
    
    // Builds the node for a file accepted by the leaf filter.
    protected abstract TreeNode getLeafFileNode (File file, TreeNode parent) throws IOException;
    // Builds the node for a nested directory.
    protected abstract TreeNode getDirFileNode (File file, TreeNode parent) throws IOException;
    
    /**
     * Builds the new list off to the side and swaps it in at the end, so a reader of getItems sees
     * either the old list or the complete new one. Any IOException from a child node, or a folder
     * that can't be listed, abandons the whole rebuild and keeps the previous items. The nodes that
     * are dropped, old or new, are stopped.
     */
    public void makeChildren() {
        TreeNode child;
        List newItems = new ArrayList(0);

        try {
            FilenameFilter filter = getLeafFileFilter();
            File[] files = dir.listFiles();
            if (files == null) {
                throw new IOException("Unable to list directory: " + dir);
            }
            newItems = new ArrayList(files.length);

            for (int i = 0; i < files.length; i++) {

                // Directories bypass the leaf filter; every subdirectory becomes a child node.
                if ( files[i].isDirectory()) {
                    child = getDirFileNode(files[i], this);    
                    newItems.add(child);
                    
                } else if (filter.accept(dir, files[i].getName())) {
                    child = getLeafFileNode(files[i], this);
                        newItems.add(child);
                }
            }

            List oldItems = items;
            items = newItems;
            newItems = oldItems;

        } catch (IOException e) {
            Debug.println(1,"FileDir.makeChildren: caught exception " + e.getMessage());
        }
        // newItems now holds the dropped nodes: the old ones, or the new ones of a failed rebuild
        for (int i = 0; i < newItems.size(); i++)
        ((TreeNode)newItems.get(i)).stop();
    }

    /**
     * Called by the poller when the directory changes; rescans the whole directory.
     */
    public synchronized void fileUpdated(File f) {
        makeChildren();
    }

    public void finalize()
    {
        stop();
    }

    /**
     * Stops this directory's poller and then, recursively, every child node. Calling it a second
     * time throws, since poller is already null.
     */
    public synchronized void stop() {
        poller.stop();
        poller = null;
        for (int i = 0; i < items.size(); i++)
        ((TreeNode)items.get(i)).stop();
    }

    public boolean isContainer() { return true; }

    public String pathComponent() { return dir.getName(); }

    public boolean hasPathComponent(String s) { return s.equals(name); }
    
    public List getItems() throws IOException { return items; }
}
