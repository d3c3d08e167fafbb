/*
 * Launches a client and feeds packets straight into handlePacket to lay a region and add NPCs and
 * objects. It then clicks the projected screen points of scene spots and checks the menu, the
 * world's highlight state and the pixels drawn into the game view. start waits for the region load
 * and its fade-in, so every test begins with a fully drawn scene. Clicks go through press, which
 * sends a press and a release stamped with the when field and then runs a frame; choose finds a
 * row of the open menu by its text and clicks it. Only the click test starts a GameServer, so stop
 * tears one down only when it exists, and it always resets the held Shift and stops plugins.
 */
package com.ralranor.client;

import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.client.plugins.TileIndicator;
import com.ralranor.client.plugins.TileMarkerEditor;
import com.ralranor.client.plugins.entityhighlighter.EntityHighlighter;
import com.ralranor.client.plugins.fade.RegionFade;
import com.ralranor.server.GameServer;
import com.ralranor.util.Stream;
import com.ralranor.world.HighlightTile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The world the server's packets build, clicked and drawn, with the plugins that read it. */
class WorldTest {

    @TempDir
    Path config;
    Client client;
    GameServer server;
    /**
     * Event time used by press; it stays 0 except in the click test, which moves it forward to set
     * the gap between clicks.
     */
    long when;

    /** A started client with its region at (3200, 3200) and the player on local tile (50, 50). */
    private void start() throws Exception {
        // Clears OverlayLayout's static store through reflection so this launch does not see the
        // one an earlier test left.
        Field store = OverlayLayout.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        client = Client.launch(config.toString());
        packet(Client.REGION, 0x0C, 0x80, 0x0C, 0x80, 0, 0, 50, 0, 50);
        // Until the region is laid and the smooth loading's fade-in is over.
        do {
            client.cycle();
            Thread.sleep(5);
        } while (client.cacheCheck != null || client.loadRow >= 0);
        do {
            client.cycle();
            Thread.sleep(5);
        } while (RegionFade.currentFactor() < 1f);
    }

    @AfterEach
    void stop() throws Exception {
        // The Shift press in the marker test has no release and shifting is static, so it is reset
        // here to keep it from carrying into the next test.
        RSApplet.shifting = false;
        if (server != null) {
            client.logout();
            server.close();
            Configuration.LOCAL = false;
            System.clearProperty(Client.PORT_PROPERTY);
        }
        Client.getPluginManager().stopPlugins();
    }

    @Test
    void entityHighlighterMarksAnNpcTypeAndAnObjectAndKeepsItsMarksAfterARestart() throws Exception {
        start();
        Client.getPluginManager().setPluginEnabled(EntityHighlighter.class, true);
        // Two NPCs of the same id stand on tiles (48,54) and (52,54), one on each side of the
        // player, so a mark on their type shows in both halves of the view.
        npc(5, 14213, 48, 54);
        npc(6, 14213, 52, 54);
        // Adds the object that the menu names Object 1234, on tile (50,53).
        packet(Client.SHOW_OBJECT, 0, 0, 0x04, 0xD2, 0, 50, 0, 53, 10);
        client.cycle();
        // Right-clicks the point 40 units above the ground at NPC 5's position.
        press(at(client.getNpc(5).x, client.getNpc(5).y, 40), MouseEvent.BUTTON3);
        choose("Mark entity @yel@");
        assertTrue(client.chatMessages[0].startsWith("Marked "));
        press(at(50 * 128 + 64, 53 * 128 + 64, 0), MouseEvent.BUTTON3);
        choose("Mark entity @cya@Object 1234");
        assertEquals("Marked Object 1234. Use Edit mark to change its colour and style.", client.chatMessages[0]);
        client.cycle();
        // The mark colour must show in each half of the view, one half for each NPC of the marked
        // type.
        assertTrue(colourIn(0x00E5FF, 0, 256) && colourIn(0x00E5FF, 256, 512), "both spiders outlined");
        assertTrue(colourIn(0xFF4FD8, 0, 512), "the object outlined");
        // The marks are saved to entityHighlighterMarks.json at the top of the config folder.
        assertTrue(Files.readString(config.resolve("entityHighlighterMarks.json")).contains("Object 1234"));

        Client.getPluginManager().stopPlugins();
        // A second start in the same folder must load the saved marks; only NPC 5 is added again,
        // so the colour anywhere in the view comes from it.
        start();
        npc(5, 14213, 48, 54);
        client.cycle();
        client.cycle();
        assertTrue(colourIn(0x00E5FF, 0, 512), "the mark came back");
        press(at(client.getNpc(5).x, client.getNpc(5).y, 40), MouseEvent.BUTTON3);
        // Unmarking clears the colour from the whole view.
        choose("Unmark entity");
        client.cycle();
        assertFalse(colourIn(0x00E5FF, 0, 512));
    }

    @Test
    void tileIndicatorFollowsThePlayerAndItsWalkUntilSwitchedOff() throws Exception {
        start();
        Client.getPluginManager().setPluginEnabled(TileIndicator.class, true);
        client.cycle();
        // Left-clicks the centre of tile (50,54): tile times 128 plus 64, with 128 scene units to
        // a tile.
        press(at(50 * 128 + 64, 54 * 128 + 64, 0), MouseEvent.BUTTON1);
        client.cycle();
        assertEquals(54, client.getDestinationTileY());
        HighlightTile target = client.worldController.getWalkDestinationHighlight();
        assertEquals(54, target.localY);
        assertEquals(Color.CYAN.getRGB(), target.color);
        // While the walk is under way, both the cyan destination tile and the yellow standing tile
        // are drawn.
        assertTrue(colourIn(0x00FFFF, 0, 512) && colourIn(0xFFFF00, 0, 512));
        // Twenty frames are enough for the walk to tile 54 to finish, after which the destination
        // highlight is gone and only the standing one is left.
        for (int i = 0; i < 20; i++) {
            client.cycle();
        }
        assertEquals(54, client.worldController.playerStandingHighlight.localY);
        assertNull(client.worldController.getWalkDestinationHighlight());
        assertFalse(colourIn(0x00FFFF, 0, 512));

        // Switching the plugin off removes the standing highlight and its colour.
        Client.getPluginManager().setPluginEnabled(TileIndicator.class, false);
        client.cycle();
        assertNull(client.worldController.playerStandingHighlight);
        assertFalse(colourIn(0xFFFF00, 0, 512));
    }

    @Test
    void tileMarkersTakeTheEditorsStyleAndAreRestyledFromIt() throws Exception {
        start();
        Client.getPluginManager().setPluginEnabled(TileMarkerEditor.class, true);
        // Shift is pressed and left down for the rest of the test; the Mark tile rows below are
        // chosen while it is held.
        client.keyPressed(new KeyEvent(client.canvas, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        press(at(49 * 128 + 64, 53 * 128 + 64, 0), MouseEvent.BUTTON3);
        choose("Mark tile");
        // The first marker is stored under key 1 and takes the default red and the label Marker
        // #1.
        HighlightTile first = client.worldController.userMarkers.get(1);
        assertEquals(0xFF0000, first.color & 0xFFFFFF);
        assertEquals("Marker #1", first.markerLabel);
        set("markerColor", Color.GREEN);
        set("borderSize", 4);
        press(at(51 * 128 + 64, 53 * 128 + 64, 0), MouseEvent.BUTTON3);
        choose("Mark tile");
        set("markerColor", Color.BLUE);
        client.cycle();
        // Setting green restyled the first marker. The blue set after the second marker was placed
        // went to the second one only, so each keeps its own colour.
        assertEquals(0x00FF00, first.color & 0xFFFFFF);
        assertTrue(colourIn(0x00FF00, 0, 256) && colourIn(0x0000FF, 256, 512), "each marker in its colour");

        // Edit Mark on the first marker loads its colour and label back into the editor's config,
        // and the next settings change applies to that marker.
        press(at(49 * 128 + 64, 53 * 128 + 64, 0), MouseEvent.BUTTON3);
        choose("Edit Mark");
        TileMarkerEditor.TileMarkerEditorConfig style = (TileMarkerEditor.TileMarkerEditorConfig) Client.getPluginManager()
                .getEntry(TileMarkerEditor.class).getConfig();
        assertEquals(Color.GREEN, style.getMarkerColor());
        assertEquals("Marker #1", style.getMarkerLabel());
        set("markerAlpha", 255);
        assertEquals(255, first.alpha);
    }

    @Test
    void aRunOfPerfectlyRegularClicksIsReportedAndOrdinaryClickingIsNot() throws Exception {
        // The server prints whatever the client sends, and this output is searched for a
        // Click-Check report.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        server = new GameServer(0, new StringReader(""), new PrintStream(printed, true));
        server.start();
        System.setProperty(Client.PORT_PROPERTY, String.valueOf(server.getPort()));
        Configuration.LOCAL = true;
        // The port and LOCAL are set before start so that the launch uses this server.
        start();
        client.sendChat("::login alice");
        // A fixed seed makes the irregular gaps, 150 to 649 ms, the same on every run.
        Random random = new Random(6);
        for (int i = 0; i < 100; i++) {
            when += 150 + random.nextInt(500);
            press(new int[]{100, 400}, MouseEvent.BUTTON1);
        }
        // Gives any report time to reach the server before the check that none came.
        Thread.sleep(300);
        assertFalse(printed.toString().contains("Click-Check"), "ordinary clicking was reported");
        // Sixty clicks at the same point, exactly 100 ms apart.
        for (int i = 0; i < 60; i++) {
            when += 100;
            press(new int[]{100, 400}, MouseEvent.BUTTON1);
        }
        // The report can arrive after the clicks, so the output is polled for up to five seconds.
        for (long end = System.currentTimeMillis() + 5000; !printed.toString().contains("Click-Check"); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, printed.toString());
        }
        assertTrue(printed.toString().contains("client 60 [Component=Click-Check;Suspicion=7]"), printed.toString());
    }

    private void packet(int opcode, int... bytes) {
        byte[] payload = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            payload[i] = (byte) bytes[i];
        }
        // Each int is cut to its low 8 bits, so values such as 0x80 fit in a byte.
        client.handlePacket(opcode, new Stream(payload));
    }

    /** NPC {@code index} (in the top 18 of three bytes) as {@code id} on a local tile. */
    private void npc(int index, int id, int x, int y) {
        // For index 5 the three bytes are 0, 1 and 64 (5 << 6 = 320, cut to 64 by the byte cast),
        // which read back as 0x000140, that is 5 << 6. The id goes as a high and then a low byte,
        // so 14213 is sent as 55 and 133.
        packet(Client.NPC_UPDATE, index >> 10, index >> 2, index << 6, id >> 8, id, 0, x, 0, y);
    }

    /** The view point a scene point {@code height} above the ground is drawn at. */
    private int[] at(int x, int y, int height) {
        // Fails the test if the point does not project into the view.
        assertTrue(client.projectToScreen(x, y, height));
        return new int[]{client.getProjectedX(), client.getProjectedY()};
    }

    /** A press of {@code button} at a view point (4 px into the fixed canvas), then a frame. */
    private void press(int[] point, int button) throws InterruptedException {
        // The 4 pixels move from view coordinates to canvas coordinates; the press and the release
        // share the same when time.
        client.mousePressed(new MouseEvent(client.canvas, MouseEvent.MOUSE_PRESSED, when, 0, point[0] + 4, point[1] + 4, 1, false, button));
        client.mouseReleased(new MouseEvent(client.canvas, MouseEvent.MOUSE_RELEASED, when, 0, point[0] + 4, point[1] + 4, 1, false, button));
        client.cycle();
    }

    /** Left-clicks the open menu's row starting with {@code text}. */
    private void choose(String text) throws InterruptedException {
        int row = 0;
        while (!client.menuActionName[row].startsWith(text)) {
            // Stops at menuActionRow, the count of rows in use, and fails with those rows listed
            // if none starts with the text.
            assertTrue(++row < client.menuActionRow, text + " not in " + Arrays.asList(client.menuActionName).subList(0, client.menuActionRow));
        }
        // The y is the menu's top plus its header height plus row times row height, 5 pixels in so
        // the click lands inside the row.
        press(new int[]{client.menuX + 4, client.menuY + Client.MENU_TOP + row * Client.MENU_ROW + 5}, MouseEvent.BUTTON1);
    }

    private static void set(String key, Object value) {
        PluginManager plugins = Client.getPluginManager();
        PluginEntry entry = plugins.getEntry(TileMarkerEditor.class);
        plugins.setConfigValue(entry, entry.getSettings().stream()
                .filter(i -> i.getKey().equals(key)).findFirst().orElseThrow(), value, true);
    }

    /** Whether any pixel of the game view between columns x0 and x1 has this colour. */
    private boolean colourIn(int rgb, int x0, int x1) {
        for (int y = 0; y < 334; y++) {
            for (int x = x0; x < x1; x++) {
                // The view has 512 pixels to a row and 334 rows are scanned; the top byte is
                // masked off so only the RGB value is compared.
                if ((client.gameScreen.myPixels[x + y * 512] & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }
}
