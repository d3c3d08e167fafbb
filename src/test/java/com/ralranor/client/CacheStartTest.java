/*
 * Drives whole client starts against a local update server and a temporary config folder, and
 * checks the results only through drawn pixels, the depth buffer, chat lines and files in the
 * cache directory. Each test launches the client and runs frames by hand with cycle, so each
 * assertion sees exactly the frames run so far. State shared across tests lasts beyond a single
 * test: the update URL property, the open interface, the interface cache, the item hover cache and
 * files in the real cache directory. cleanUp puts each of these back after every test.
 */
package com.ralranor.client;

import com.ralranor.content.ItemHovers;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.net.CacheUpdateManager;
import com.ralranor.server.UpdateServer;
import com.ralranor.ui.RSInterface;
import com.ralranor.util.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.MouseEvent;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client's start: the cache update on the loading screen, then the custom items and their tooltips. */
class CacheStartTest {

    /**
     * cleanUp clears the two interface slots and BLADE's hover entry, so a later test that reuses
     * these ids starts from empty.
     */
    private static final int ROOT = 159990, GRID = 159991, VERDANT = 12159, BLADE = 990101;

    /**
     * The test writes the latest-version answer and the patch zip under this folder before handing
     * it to the update server.
     */
    @TempDir
    Path served;
    @TempDir
    Path config;
    /**
     * This is the client's real cache directory, not a temporary one, which is why cleanUp deletes
     * by name what the tests put there.
     */
    private final Path cache = Path.of(CacheUpdateManager.CACHE_DIR);
    private UpdateServer server;
    private Client client;

    @AfterEach
    void cleanUp() throws Exception {
        // The first test closes the server and nulls it itself, so this close only runs when that
        // test stops partway.
        if (server != null) server.close();
        if (client != null) Client.getPluginManager().stopPlugins();
        // Later launches are pointed at a fixed loopback port instead of the port of the server
        // just closed.
        System.setProperty("ralranor.updates", "http://127.0.0.1:9");
        Client.openInterfaceID = -1;
        RSInterface.interfaceCache[ROOT] = RSInterface.interfaceCache[GRID] = null;
        ItemHovers.getCache().remove(BLADE);
        // data/a.dat comes before data in the array because deleteIfExists throws on a directory
        // that is not empty.
        for (String name : new String[] {"patches-manifest.json", "data/a.dat", "data", "items.json"}) {
            Files.deleteIfExists(cache.resolve(name));
        }
    }

    @Test
    void loadingScreenShowsTheUpdateThenTheGameAndTheNextStartIsUpToDate() throws Exception {
        // The latest answer names 2.0.0, and the zip's single entry is expected to end up at
        // data/a.dat in the cache.
        Files.createDirectories(served.resolve("api/cache/patches"));
        Files.writeString(served.resolve("api/cache/patches/latest"), "{\"latest_version\":\"2.0.0\",\"patches\":[]}");
        Files.createDirectories(served.resolve("patches"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(served.resolve("patches/combined-2.0.0.zip")))) {
            zip.putNextEntry(new ZipEntry("data/a.dat"));
            zip.write("new".getBytes());
        }
        // Bound but not yet answering: the check waits, so the first frames show the loading screen.
        server = new UpdateServer(served, 0);
        // The port is read only after binding, since port 0 lets the system pick a free one.
        System.setProperty("ralranor.updates", "http://127.0.0.1:" + server.getPort());
        start();
        // White text is looked for anywhere in the band y 150 to 190 across the full 512-wide
        // view.
        assertTrue(colourIn(0xFFFFFF, 0, 150, 512, 190), "the status and percent");
        // Index 256 + 300 * 512 is the pixel at (256, 300) in the 512-wide view, which stays black
        // while the check is waiting.
        assertEquals(0, client.gameScreen.myPixels[256 + 300 * 512] & 0xFFFFFF, "no game yet");
        // The server only starts answering now, which lets the pending check finish.
        server.start();
        loaded();
        // A positive depth at that same point shows that a scene was drawn there.
        assertTrue(DrawingArea.depthBuffer[256 + 300 * 512] > 0, "the game");
        assertEquals("new", Files.readString(cache.resolve("data/a.dat")));
        assertTrue(Files.readString(cache.resolve("patches-manifest.json")).contains("\"version\":\"2.0.0\""));
        assertFalse(chatHas("update server"));

        // Up to date: nothing is downloaded (the zip is gone, so a download would fail).
        Files.delete(served.resolve("patches/combined-2.0.0.zip"));
        // The first client's plugins are stopped before a second client is launched in the same
        // test.
        Client.getPluginManager().stopPlugins();
        start();
        loaded();
        // No line containing update means there was neither a download message nor an error.
        assertFalse(chatHas("update"));

        server.close();
        // Nulled so that cleanUp does not close the server a second time.
        server = null;
        Client.getPluginManager().stopPlugins();
        start();
        loaded();
        assertTrue(chatHas("Couldn't reach the update server. Check your internet connection."));
        assertTrue(DrawingArea.depthBuffer[256 + 300 * 512] > 0, "the game goes on");
    }

    @Test
    void hoveredItemSlotShowsItsTooltipOrItsCustomStats() throws Exception {
        // The real cache directory may not exist yet on a fresh checkout.
        Files.createDirectories(cache);
        // These values, strength 15 and critical strike chance 7, are what the stats-box assertion
        // looks for.
        Files.writeString(cache.resolve("items.json"), "[{\"id\":" + BLADE + ",\"name\":\"Test blade\","
                + "\"bonus\":{\"strength\":15},\"criticalStrikeChance\":7}]");
        System.setProperty("ralranor.updates", "http://127.0.0.1:9");
        start();
        loaded();
        // A 512 by 334 root with one child, the grid, placed at (40, 40) in the game view.
        RSInterface.addInterface(ROOT, 512, 334).totalChildren(1);
        RSInterface.interfaceCache[ROOT].child(0, GRID, 40, 40);
        RSInterface grid = RSInterface.addToItemGroupWidget(GRID, 4, 1, 8, 0, false, null, null, null);
        // Slot 3 is filled before the packet so the check after it can show that slots past the
        // packet's count are emptied.
        grid.inv[3] = 996;
        // Packet 53: the grid, three items, each its id and amount.
        ByteBuffer items = ByteBuffer.allocate(30).putInt(GRID).putShort((short) 3).putInt(VERDANT).putInt(1).putInt(BLADE).putInt(1).putInt(995).putInt(5);
        // The 30-byte buffer is exactly 4 bytes for the grid id, 2 for the count and 8 for each of
        // the three items.
        client.handlePacket(Client.INTERFACE_ITEMS, new Stream(items.array()));
        assertEquals(0, grid.inv[3], "the slots after the count are emptied");
        // Opening the root makes frames draw it and lets the hovers land on its grid.
        Client.openInterfaceID = ROOT;

        // (10, 10) is outside the grid, so this frame is the baseline the next hover is compared
        // against.
        hover(10, 10);
        int[] plain = client.gameScreen.myPixels.clone();
        // At (50, 50) the pointer is 10 px into the grid, over the slot the packet filled with
        // VERDANT.
        hover(50, 50);
        assertTrue(differs(plain, 30, 70, 200, 140), "the Verdant Attachment box");
        assertTrue(colourIn(0xF0AE1B, 30, 74, 200, 92), "its orange title");
        hover(90, 50);
        assertTrue(colourIn(0xF0AE1B, 75, 72, 215, 90), "the stats box title");
        assertTrue(colourIn(0xFFFFFF, 75, 90, 215, 120), "Strength: 15, Crit Chance: 7%");
        hover(130, 50);
        assertFalse(colourIn(0xF0AE1B, 115, 70, 300, 140), "a plain item has no box");
    }

    /**
     * The single cycle draws the first frame, which is the one the loading-screen assertions read.
     */
    private void start() {
        client = Client.launch(config.toString());
        client.cycle();
    }

    /**
     * The loop runs until the cache check is cleared and no region row is loading; the extra cycle
     * afterwards makes sure assertions read a frame drawn after both have finished.
     */
    private void loaded() {
        do {
            client.cycle();
        } while (client.cacheCheck != null || client.loadRow >= 0);
        client.cycle();
    }

    /** Moves the mouse to a game-view point (4 px into the fixed-mode canvas) and runs a frame. */
    private void hover(int x, int y) {
        client.mouseMoved(new MouseEvent(client.canvas, MouseEvent.MOUSE_MOVED, 0, 0, x + 4, y + 4, 0, false));
        client.cycle();
    }

    private boolean chatHas(String text) {
        // Null lines are skipped because empty chat slots are null.
        return Arrays.stream(client.chatMessages).anyMatch(line -> line != null && line.contains(text));
    }

    /**
     * Indexes with the fixed 512-pixel row width of the game view.
     */
    private boolean differs(int[] before, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (before[x + y * 512] != client.gameScreen.myPixels[x + y * 512]) return true;
            }
        }
        return false;
    }

    /**
     * The mask drops the top byte, so only the RGB part is compared.
     */
    private boolean colourIn(int rgb, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((client.gameScreen.myPixels[x + y * 512] & 0xFFFFFF) == rgb) return true;
            }
        }
        return false;
    }
}
