/*
 * Builds one user's plug-in container. When constructed, it reads that user's shared folder list
 * from the prefs, and updateSharing publishes it into the Root listing.
 */
package com.torvatro.plugin;

import com.torvatro.calypso.Root;
import com.torvatro.calypso.TreeNode;
import com.torvatro.util.TiVoDesktopPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The container that a plug-in shares for one user, under the Root.
 */
public abstract class AbstractPluginRoot extends TreeNode implements PluginRoot {
    protected String        user;
    protected Long          id;
    protected List          items = new ArrayList();
    protected boolean       shareAll;
    // the user's shared folders, from the prefs key "sharedItems"
    protected List          sharedItemNames = new ArrayList();
    private   PluginFactory factory;

    public AbstractPluginRoot(String userName, TreeNode parent, PluginFactory factory,
                              String majorType, String minorType) {
        super(parent);
        this.user = userName;
        this.factory = factory;
        this.majorType = majorType;
        this.minorType = minorType;
        // getPluginName reads factory, so factory and user must be assigned before this lookup.
        String shared = TiVoDesktopPrefs.getInstance().getString(user, getPluginName(), "sharedItems");
        if (shared != null && shared.length() > 0) {
            // Splits on File.pathSeparator, so "/a:/b" on Unix gives "/a" and "/b". Arrays.asList
            // gives a fixed-size list, so a later add throws UnsupportedOperationException.
            sharedItemNames = Arrays.asList(shared.split(File.pathSeparator));
        }
    }

    public String getPluginName() {
        return factory.getPluginName();
    }

    /**
     * Ends the upward walk that TreeNode.getUser starts in the nodes below.
     */
    public String getUser() {
        return user;
    }

    /**
     * Publishes this root in its parent's listing.
     */
    protected void updateSharing() {
        ((Root)parent).addItem(this);
    }

    public boolean isContainer() { return true; }
    public List    getItems() { return items; }
    /**
     * The URL segment is the name, so HTTPServer.find matches this root by exact name; a null name
     * matches nothing.
     */
    public String  pathComponent() { return name; }
    public boolean hasPathComponent(String s) { return s.equals(name); }
}
