package com.ralranor.client;

import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.client.api.ui.ErrorConsolePanel;
import com.ralranor.client.api.ui.PluginHubPanel;
import com.ralranor.client.errorlog.ErrorLog;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

/**
 * The client's start and the glue between its parts: the plugin system and the window.
 */
public class Client {

    /**
     * Start setting: the folder the plugin settings are kept in.
     */
    public static final String CONFIG_DIR_PROPERTY = "ralranor.config";
    static final int SIDE_WIDTH = 260;

    public static Client instance;

    private static PluginManager pluginManager;

    JFrame frame;
    PluginHubPanel pluginHub;
    ErrorConsolePanel errorConsole;

    public static void main(String[] args) throws Exception {
        ErrorLog.install(Configuration.getHost());
        Client client = new Client();
        client.startPlugins(System.getProperty(CONFIG_DIR_PROPERTY,
                System.getProperty("user.home") + File.separator + ".aragon-client"));
        EventQueue.invokeAndWait(client::openWindow);
    }

    public static Client getClient() {
        return instance;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static boolean isPluginActive(Class<? extends Plugin> plugin) {
        return pluginManager != null && pluginManager.isPluginActive(plugin);
    }

    void startPlugins(String configDirectory) {
        instance = this;
        pluginManager = new PluginManager(configDirectory);
        pluginManager.loadPlugins("com.ralranor.client.plugins");
        pluginManager.startPlugins();
    }

    void openWindow() {
        pluginHub = new PluginHubPanel(pluginManager, SIDE_WIDTH);
        pluginManager.setSettingsOpener(pluginHub::showSettings);
        errorConsole = new ErrorConsolePanel(SIDE_WIDTH);
        JTabbedPane pages = new JTabbedPane();
        pages.addTab("Plugins", pluginHub);
        pages.addTab("Errors", errorConsole);

        frame = new JFrame(Configuration.CLIENT_NAME + " " + Configuration.CLIENT_VERSION);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(pages, BorderLayout.EAST);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                shutdown();
            }
        });
        frame.setSize(800, 560);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    void shutdown() {
        pluginManager.stopPlugins();
        pluginHub.dispose();
        errorConsole.dispose();
    }
}
