package com.torvatro.plugin;

/**
 * Makes a plug-in's root for a user.
 */
public interface PluginFactory {
    public String     getPluginName();
    /**
     * Returns null when the user cannot be served; HTTPServer.main then exits.
     */
    public PluginRoot makePluginForUser(String userName);
}
