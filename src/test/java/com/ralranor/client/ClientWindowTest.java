/*
 * Starts the client once, with its config directory set to a temporary folder, and checks the
 * window that all three tests share through Client.instance: the Plugins and Errors tabs, the
 * pixels of the canvas edges, and the stderr text the Errors page shows. find walks the Swing
 * component tree to reach widgets. shown and click touch components only on the event thread, and
 * waitFor polls because the window updates after the test's own actions return.
 */
package com.ralranor.client;

import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.ui.ErrorConsolePanel;
import com.ralranor.client.api.ui.PluginHubPanel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client's start: its window and the fixed frame's edges on its canvas, the Plugins page and the Errors page. */
class ClientWindowTest {

    @TempDir
    static Path config;

    @BeforeAll
    static void start() throws Exception {
        // The property is set before main runs, so the client starts with the temporary folder as
        // its config directory.
        System.setProperty(Client.CONFIG_DIR_PROPERTY, config.toString());
        Client.main(new String[0]);
    }

    @AfterAll
    static void close() throws Exception {
        // Disposes the frame on the event thread and blocks until that is done.
        EventQueue.invokeAndWait(() -> Client.instance.frame.dispose());
    }

    @Test
    void windowShowsPluginsAndErrorsPagesListingEveryPlugin() throws Exception {
        // Takes the first tabbed pane in find's depth-first order.
        JTabbedPane pages = find(Client.instance.frame, JTabbedPane.class).get(0);
        assertEquals("Plugins", pages.getTitleAt(0));
        assertEquals("Errors", pages.getTitleAt(1));
        assertTrue(pages.getComponentAt(0) instanceof PluginHubPanel);
        assertTrue(pages.getComponentAt(1) instanceof ErrorConsolePanel);

        List<String> listed = new ArrayList<>();
        // Each plugin toggle on the Plugins page is found only by its tooltip text, so the walk
        // covers every descendant component.
        for (JComponent c : find(pages.getComponentAt(0), JComponent.class)) {
            String tip = c.getToolTipText();
            if (tip != null && tip.startsWith("Turn ") && tip.endsWith(" on or off")) {
                // Cuts the 5 characters of "Turn " and the 10 of " on or off", so "Turn Foo on or
                // off" gives "Foo".
                listed.add(tip.substring(5, tip.length() - 10));
            }
        }
        List<String> loaded = Client.getPluginManager().getPlugins().stream()
                .map(PluginEntry::getName).collect(Collectors.toList());
        // The lists are compared element by element, so the page must show the plugins in the same
        // order the manager returns them.
        assertEquals(loaded, listed);
    }

    @Test
    void fixedFrameLeftAndTopEdgesShowOnTheCanvas() throws Exception {
        Point at = Client.instance.gameCanvas().getLocationOnScreen();
        // The capture is a fixed 765 by 503 pixel area taken from the canvas's top-left corner on
        // screen.
        Rectangle canvas = new Rectangle(at.x, at.y, 765, 503);
        Robot robot = new Robot();
        BufferedImage shot = robot.createScreenCapture(canvas);
        // A slow machine may not show its first frames at once: wait up to 10 s for the edge.
        for (long end = System.currentTimeMillis() + 10000; (shot.getRGB(5, 4) & 0xFFFFFF) != 0x5A5245
                && System.currentTimeMillis() < end; shot = robot.createScreenCapture(canvas)) {
            Thread.sleep(100);
        }
        // Checks column x 5 for rows 4 through 502; the mask drops the alpha byte so only the RGB
        // value is compared.
        for (int y = 4; y < 503; y++) {
            assertEquals(0x5A5245, shot.getRGB(5, y) & 0xFFFFFF, "the left edge at y " + y);
        }
        // Checks row y 5 for columns 4 through 515.
        for (int x = 4; x < 516; x++) {
            assertEquals(0x5A5245, shot.getRGB(x, 5) & 0xFFFFFF, "the top edge at x " + x);
        }
    }

    @Test
    void errorPrintedToStandardErrorShowsOnErrorsPageAndCanBeCopiedAndCleared() throws Exception {
        // printStackTrace writes to System.err, and the test expects the Errors page to pick that
        // text up.
        new IllegalStateException("broken on purpose").printStackTrace();
        Component errors = find(Client.instance.frame, ErrorConsolePanel.class).get(0);
        JTextComponent text = find(errors, JTextComponent.class).get(0);
        // The page may fill in later than the print, so the test polls instead of reading once.
        waitFor(() -> shown(text).contains("broken on purpose"));

        click(errors, "Copy log");
        // click returns only after doClick has run on the event thread, so the copy has already
        // been made when the clipboard is read here.
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.stringFlavor);
        assertTrue(copied.contains("IllegalStateException: broken on purpose"));

        click(errors, "Clear");
        waitFor(() -> !shown(text).contains("broken on purpose"));
    }

    /** The text as the page shows it, read on the event thread that sets it. */
    private static String shown(JTextComponent text) {
        // The one-element array lets the lambda hand its result back out.
        String[] value = new String[1];
        try {
            EventQueue.invokeAndWait(() -> value[0] = text.getText());
        } catch (Exception e) {
            // Wraps the checked exceptions so shown can be called inside a BooleanSupplier.
            throw new AssertionError(e);
        }
        return value[0];
    }

    /**
     * Clicks the first button in find's order whose text equals the label exactly, and fails if
     * there is none.
     */
    private static void click(Component root, String label) throws Exception {
        for (AbstractButton button : find(root, AbstractButton.class)) {
            if (label.equals(button.getText())) {
                EventQueue.invokeAndWait(button::doClick);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Polls every 50 ms for up to 5 s; if the condition is true on the first check, it returns at
     * once.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Returns matches in pre-order, including the root itself, with children visited in
     * getComponents order.
     */
    static <T> List<T> find(Component root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                out.addAll(find(child, type));
            }
        }
        return out;
    }
}
