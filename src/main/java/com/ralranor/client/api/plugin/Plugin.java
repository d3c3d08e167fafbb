/*
 * PluginManager calls onStart to run a plugin, and onStop to stop it or to undo a failed start.
 */
package com.ralranor.client.api.plugin;

public interface Plugin {
    void onStart();

    void onStop();
}
