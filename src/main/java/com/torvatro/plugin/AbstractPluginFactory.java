/*
 * Holds the plug-in name that roots read through getPluginName; subclasses supply
 * makePluginForUser.
 */
package com.torvatro.plugin;

public abstract class AbstractPluginFactory implements PluginFactory {
    private String pluginName;

    public AbstractPluginFactory(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginName() {
        return pluginName;
    }
}
