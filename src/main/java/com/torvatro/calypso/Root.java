package com.torvatro.calypso;

import com.torvatro.util.SystemUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The top container: it lists the plug-in roots that share something.
 */
public class Root extends TreeNode {
    /**
     * One Root per process: plug-in roots add themselves here, and the server's lookups start from
     * it.
     */
    private static Root theRoot = new Root();
    private List        items   = new ArrayList();

    private Root() {
        super(null);
        name = SystemUtilities.hostname();
        majorType = "x-container";
        minorType = "tivo-server";
    }

    public static Root getRoot() {
        return theRoot;
    }

    /**
     * Adds a shared node to the listing, once.
     */
    public synchronized void addItem(TreeNode node) {
        // A root that shares again is listed once; contains compares nodes with equals.
        if (!items.contains(node)) {
            items.add(node);
        }
    }

    public boolean isContainer() { return true; }
    public List    getItems() { return items; }
    public String  pathComponent() { return ""; }
    public boolean hasPathComponent(String s) { return s.length() == 0; }
}
