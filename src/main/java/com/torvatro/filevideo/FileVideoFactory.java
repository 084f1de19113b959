/*
 * Registers under the name FileVideo and builds one FileVideoRoot per user beneath the global
 * root; any failure during construction is logged and yields null instead of a root.
 */
package com.torvatro.filevideo;

import com.torvatro.calypso.Root;
import com.torvatro.plugin.AbstractPluginFactory;
import com.torvatro.plugin.PluginRoot;
import com.torvatro.util.Debug;

public class FileVideoFactory extends AbstractPluginFactory {
    public FileVideoFactory () {
        super("FileVideo");
    }
    
    public PluginRoot makePluginForUser (String userName) {
        Debug.println(1,"FileVideoFactory: about to create new root for user " + userName);
        try {
            return new FileVideoRoot(userName, Root.getRoot(), this);
        } catch (Exception e) {
            Debug.println(1,"FileVideoFactory: exception creating new root", e);
            return null;
        }
    }
}
