package com.torvatro.plugin;

/**
 * The root of what a plug-in shares for one user.
 */
public interface PluginRoot {
}
