/*
 * Tests the frame loop end to end, with each test starting from a fresh Client.launch in a
 * temporary config folder. The tests feed in typed commands, packets and mouse events, then run
 * frames by hand with cycle. Outcomes are checked through game-view pixels, chat lines, private
 * plugin fields, static settings and written files. Typed lines go through keyTyped with a
 * trailing newline, and the frame that follows reads them. After commands that switch rendering
 * modes, tests flush the AWT event queue with an empty invokeAndWait before the next frame. Plugin
 * settings are changed by key through PluginManager.setConfigValue.
 */
package com.ralranor.client;

import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.client.plugins.FPSCounterPlugin;
import com.ralranor.client.plugins.fade.RegionFadePlugin;
import com.ralranor.client.plugins.hd.HdSettings;
import com.ralranor.client.plugins.overlaymover.OverlayMoverPlugin;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.Rasterizer;
import com.ralranor.graphics.gpu.GpuScene;
import com.ralranor.graphics.model.Model;
import com.ralranor.util.Stream;
import com.ralranor.world.PlainTile;
import com.ralranor.world.WorldController;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the frame loop, each from the client's start: typed commands, clicks and drawn frames. */
class GameFrameTest {

    /**
     * overlayPositions.json is written here, and it is read back when a test restarts the client.
     */
    @TempDir
    Path config;
    Client client;

    /**
     * Also called partway through a test to restart the client, after which JUnit still calls stop
     * at the end.
     */
    @BeforeEach
    void start() throws Exception {
        // A fresh run: the overlay layout loads its store once per run.
        Field store = OverlayLayout.class.getDeclaredField("store");
        store.setAccessible(true);
        // Nulled by reflection so that this launch reads the layout from this test's folder rather
        // than keeping the one an earlier launch loaded.
        store.set(null, null);
        client = Client.launch(config.toString());
        loaded();
    }

    @AfterEach
    void stop() {
        // A test that has already called stop gets stopPlugins a second time here.
        Client.getPluginManager().stopPlugins();
        // One more frame is run after the plugins are stopped.
        client.cycle();
    }

    @Test
    void fpsCounterDrawsTheMeasuredRateAtItsPlaceInItsColour() throws Exception {
        PluginManager plugins = Client.getPluginManager();
        plugins.setPluginEnabled(FPSCounterPlugin.class, true);
        // Frames run for 1.1 s, just over a second, so the counter has had at least one full
        // second to measure before its text is checked.
        for (long end = System.nanoTime() + 1_100_000_000L; System.nanoTime() < end; ) {
            client.cycle();
        }
        Field text = FPSCounterPlugin.class.getDeclaredField("text");
        text.setAccessible(true);
        // The text must be "FPS: " followed by a positive whole number with no leading zero.
        assertTrue(((String) text.get(plugins.getEntry(FPSCounterPlugin.class).getPlugin())).matches("FPS: [1-9]\\d*"));
        // Yellow is expected in the band x 10 to 80, y 18 to 32, which is the counter's default
        // place.
        assertTrue(colourIn(0xFFFF00, 10, 18, 80, 32));

        set(FPSCounterPlugin.class, "xPosition", 300);
        client.cycle();
        assertTrue(colourIn(0xFFFF00, 300, 18, 370, 32));
        // After moving the counter, its old place must no longer have any yellow.
        assertFalse(colourIn(0xFFFF00, 10, 18, 80, 32));
    }

    @Test
    void overlaysAreDraggedSavedFoldedAndSwitchedOff() throws Exception {
        // The index is read up front so the same overlay is addressed after the restart.
        int alert = OverlayLayout.alertIndex();
        Client.alertHandler.add(new Alert("Boss", "The boss has spawned", "go:boss"));
        type("::overlays");
        assertTrue(OverlayLayout.isEditing());

        // Dropping at (400, 10) is refused, and the refusal's reason is drawn in the band checked
        // next.
        drag(OverlayLayout.alertX() + 10, OverlayLayout.alertY() + 10, 400, 10);
        assertTrue(colourIn(0xE0705E, 116, 46, 396, 64), "the refused drop's reason");
        // The pointer grabs the card 10 px in, so a drop at (165, 90) puts its corner at 155, 80;
        // x is checked now and y after the restart.
        drag(OverlayLayout.alertX() + 10, OverlayLayout.alertY() + 10, 165, 90);
        assertEquals(155, OverlayLayout.alertX());
        // A press and release at (340, 30) with no movement ends edit mode.
        drag(340, 30, 340, 30);
        assertFalse(OverlayLayout.isEditing());
        assertTrue(Files.readString(config.resolve("overlayPositions.json")).contains("\"alert\""));

        stop();
        start();
        // 80 is the y that was saved before the restart, read back from this folder.
        assertEquals(80, OverlayLayout.alertY());
        Client.alertHandler.add(new Alert("Boss", "The boss has spawned", "go:boss"));
        OverlayLayout.setFolded(alert, true);
        client.cycle();
        assertTrue(colourIn(0xFFD060, 347, 80, 419, 98), "the folded tab");
        // A click on the folded tab unfolds the overlay, and the saved fold state becomes false.
        drag(357, 85, 357, 85);
        assertFalse(OverlayLayout.isFoldedSaved(alert));
        // x 155 is the card's left edge after the earlier drag.
        assertTrue(colourIn(0xE0523F, 155, 90, 158, 110), "the card");

        OverlayLayout.setDisabled(alert, true);
        client.cycle();
        assertFalse(colourIn(0xE0523F, 155, 90, 158, 110));

        set(OverlayMoverPlugin.class, "potionLayout", "5 columns, 1 row");
        // Entry 2 of the box is its width: five 40 px tiles with four 4 px gaps, 200 + 16 = 216.
        assertEquals(5 * 40 + 4 * 4, OverlayLayout.potionBox()[2]);
    }

    @Test
    void potionTimersShowAsTilesInTheirBoxWhichMovesAndFolds() throws Exception {
        // Two timers in one line, entries split by '~' and fields by '^'. The second starts at 1
        // where the first starts at 300, and it is the one gone after the 1.1 s sleep.
        client.handlePacket(Client.POTION_TIMERS, new Stream("2434^300^300^Attack~2440^1^300^Strength\n".getBytes()));
        client.cycle();
        assertTrue(colourIn(0xFFFFFF, 424, 100, 464, 118), "the first tile's time, in the default box");
        assertTrue(colourIn(0xFFFFFF, 468, 100, 508, 118), "the second tile's time");
        type("::overlays");
        // Dragging the box 60 px up moves its top to 10 and moves the tiles from y 100 to y 40.
        drag(470, 300, 470, 240);
        drag(340, 30, 340, 30);
        assertEquals(10, OverlayLayout.potionBox()[1]);
        assertTrue(colourIn(0xFFFFFF, 424, 40, 464, 58), "the tiles move with the box");
        assertFalse(colourIn(0xFFFFFF, 424, 100, 464, 118));
        // The sleep is longer than the second timer has left.
        Thread.sleep(1100);
        client.cycle();
        assertTrue(colourIn(0xFFFFFF, 424, 40, 464, 58));
        assertFalse(colourIn(0xFFFFFF, 468, 40, 508, 58), "the timer that ran out is gone");
        OverlayLayout.setFolded(OverlayLayout.potionIndex(), true);
        client.cycle();
        assertFalse(colourIn(0xFFFFFF, 424, 40, 464, 58), "no tiles while folded");
        assertTrue(colourIn(0xFFD060, 300, 10, 512, 30), "its tab");
    }

    @Test
    void lookCommandChangesTheHdSettingsTheFrameApplies() throws Exception {
        // A packed colour index with 21 shifted left by 10, 4 shifted left by 7, and 44 in the low
        // bits; its table entry read now is the baseline.
        int grass = 21 << 10 | 4 << 7 | 44;
        int plain = Rasterizer.hslToRgb[grass];
        type("::look on");
        // The empty task waits until every event queued before it has been handled.
        EventQueue.invokeAndWait(() -> { });
        client.cycle();
        assertTrue(HdSettings.smoothColours && HdSettings.fog);
        // A non-negative loadRow shows that the region rebuild has started.
        assertTrue(client.loadRow >= 0, "the region is rebuilt");
        loaded();
        assertTrue(blended());

        type("::look saturation 150");
        client.cycle();
        // Changing saturation rewrites this palette entry.
        assertNotEquals(plain, Rasterizer.hslToRgb[grass]);
        type("::look preset low");
        client.cycle();
        assertFalse(HdSettings.fog);
        assertTrue(chat(0).contains("preset Low"));
        type("::look fog maybe");
        // A value that is neither on nor off gets this exact reply.
        assertEquals("Use on or off.", chat(0));

        type("::look off");
        EventQueue.invokeAndWait(() -> { });
        client.cycle();
        loaded();
        // Switching off restores the exact palette entry read before any look change.
        assertEquals(plain, Rasterizer.hslToRgb[grass]);
        assertFalse(blended());
    }

    @Test
    void viewDistanceCommandChangesTheDrawnDistanceAndGivesItBack() throws Exception {
        type("::vd on");
        assertEquals("Increased View Distance on.", chat(0));
        EventQueue.invokeAndWait(() -> { });
        client.cycle();
        // 70 tiles gives a far clip of 70 * 140 = 9800.
        assertEquals(70, ClientSettings.drawDistance());
        assertEquals(70, WorldController.drawDistance);
        assertEquals(70 * 140, Model.farClip);

        type("::vd 80");
        client.cycle();
        // 80 tiles gives 11200.
        assertEquals(80 * 140, Model.farClip);
        assertTrue(chat(0).startsWith("Increased View Distance on: 80 tiles"));
        assertTrue(chat(0).endsWith("drawing 80 tiles now."), chat(0));
        // 30 is below the allowed 50 to 90, so only the usage line comes back.
        type("::vd 30");
        assertEquals("Use ::viewdistance on, off or a number from 50 to 90.", chat(0));

        type("::vd off");
        EventQueue.invokeAndWait(() -> { });
        client.cycle();
        // Switching off gives back the distance saved in ClientSettings.
        assertEquals(ClientSettings.viewDistance, WorldController.drawDistance);
        assertEquals(ClientSettings.viewDistance * 140, Model.farClip);
    }

    @Test
    void regionLoadDimsTheLastFrameAndFadesTheNewSceneIn() throws Exception {
        set(RegionFadePlugin.class, "fadeSpeed", "Slow");
        set(RegionFadePlugin.class, "loadingBox", "Always");
        // A frame, a 1 s sleep and another frame let the picture settle before the ground pixel is
        // taken as the reference.
        client.cycle();
        Thread.sleep(1000);
        client.cycle();
        int ground = pixel(256, 300);
        client.rebuildRegion();
        // The first frame after the rebuild still shows the last frame unchanged, with the loading
        // box drawn over it.
        client.cycle();
        assertEquals(ground, pixel(256, 300), "the frozen frame");
        assertTrue(colourIn(0xFFFFFF, 180, 150, 330, 170), "the loading box");
        Thread.sleep(250);
        client.cycle();
        // After 250 ms at the Slow speed, the point has dimmed to black.
        assertEquals(0, pixel(256, 300), "dimmed to black");
        loaded();
        client.cycle();
        // Compares only the green byte, which must still be below the reference while the scene
        // fades in.
        assertTrue(Integer.compare(pixel(256, 300) & 0xFF00, ground & 0xFF00) < 0, "fading in");
        // After another 1.5 s the point is back to exactly the reference colour.
        Thread.sleep(1500);
        client.cycle();
        assertEquals(ground, pixel(256, 300));
    }

    @Test
    void gpuSwitchFallsBackToTheSoftwareCanvas() throws Exception {
        // The look settings are switched on first, and the queue is flushed before the GPU switch
        // is typed.
        type("::look on");
        EventQueue.invokeAndWait(() -> { });
        type("::gpu on");
        client.cycle();
        assertTrue(HdSettings.gpu);
        // GpuScene being inactive shows the fallback, and either of the two chat replies counts.
        assertFalse(GpuScene.active);
        assertTrue(Arrays.stream(client.chatMessages).anyMatch(line -> line != null
                && (line.startsWith("@red@GPU renderer switched off") || line.contains("failed earlier"))));
        loaded();
        // The software path has drawn the scene, so depth is set at (256, 300).
        assertTrue(DrawingArea.depthBuffer[256 + 300 * 512] > 0, "the software scene");
        type("::gpu");
        // After the fallback, asking for the state reports the failure.
        assertTrue(chat(0).startsWith("GPU renderer: failed ("));
    }

    @Test
    void benchmarkRecordsFramesAndCameraScenesAreKept() throws Exception {
        // Relative to the working directory; whether it existed is kept so that cleanup removes
        // the folder only if this test made it.
        File bench = new File("bench");
        boolean existed = bench.exists();
        try {
            type("::bench 1 junit");
            // Frames keep running while the newest chat line still says Recording.
            while (chat(0).startsWith("Recording")) {
                client.cycle();
            }
            assertTrue(chat(0).matches("junit: \\d+\\.\\d FPS .*"), chat(0));
            File summary = new File(bench, "summary.csv");
            // Polls for up to 5 s, because the summary row may appear after the result line.
            for (long end = System.currentTimeMillis() + 5000; !summary.exists()
                    || !Files.readString(summary.toPath()).contains(",junit,"); ) {
                assertTrue(System.currentTimeMillis() < end, "no summary row");
                Thread.sleep(50);
            }
            // The recording leaves two files whose names start with junit-.
            assertEquals(2, bench.listFiles((dir, name) -> name.startsWith("junit-")).length);

            type("::camscene save a");
            assertTrue(chat(0).startsWith("Saved scene a"));
            assertTrue(Files.readString(new File(bench, "scenes.properties").toPath()).contains("a="));
            type("::camscene list");
            assertTrue(Arrays.stream(client.chatMessages).anyMatch(line -> line != null && line.startsWith("  a (")));
            type("::camscene delete a");
            assertEquals("Deleted scene a.", chat(0));
        } finally {
            // If the folder already existed, only the junit- files are deleted; otherwise every
            // file in it is deleted.
            File[] made = bench.listFiles((dir, name) -> name.startsWith("junit-") || !existed);
            for (int i = 0; made != null && i < made.length; i++) {
                made[i].delete();
            }
            if (!existed) {
                // File.delete removes a directory only when it is empty, so this follows the file
                // deletions.
                bench.delete();
            }
        }
    }

    /** Whether a row of the ground has tiles whose corners differ: smooth colours. */
    private boolean blended() {
        for (int x = 0; x < Client.REGION_TILES; x++) {
            // Reads row 52 on plane 0 of the region's tiles.
            PlainTile ground = client.worldController.tileArray[0][x][52].plainTile;
            if (ground.colourSW != ground.colourNE || ground.colourSW != ground.colourSE) {
                return true;
            }
        }
        return false;
    }

    /** Runs frames until the region load is done. */
    private void loaded() {
        do {
            client.cycle();
        } while (client.loadRow >= 0);
    }

    /** Types a line into the canvas, Enter included, and runs the frame that reads it. */
    private void type(String line) {
        // The trailing newline acts as Enter and submits the line.
        for (char c : (line + "\n").toCharArray()) {
            client.keyTyped(new KeyEvent(client.canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        }
        client.cycle();
    }

    /** Presses at a game-view point, runs a frame, moves to another, releases there and runs a frame. */
    private void drag(int x, int y, int toX, int toY) {
        // The press gets a frame of its own before the drag and release are both handled in the
        // next frame.
        client.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x, y));
        client.cycle();
        client.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, toX, toY));
        client.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, toX, toY));
        client.cycle();
    }

    /** A mouse event at a game-view point, which is 4 px into the fixed-mode canvas. */
    private MouseEvent mouse(int id, int x, int y) {
        // A single-click BUTTON1 event with no modifiers.
        return new MouseEvent(client.canvas, id, 0, 0, x + 4, y + 4, 1, false, MouseEvent.BUTTON1);
    }

    private static void set(Class<? extends Plugin> plugin, String key, Object value) {
        PluginManager plugins = Client.getPluginManager();
        PluginEntry entry = plugins.getEntry(plugin);
        // orElseThrow fails the test when the plugin has no setting with this key.
        plugins.setConfigValue(entry, entry.getSettings().stream()
                .filter(i -> i.getKey().equals(key)).findFirst().orElseThrow(), value, true);
    }

    private String chat(int line) {
        return client.chatMessages[line];
    }

    private int pixel(int x, int y) {
        // Uses the game screen's own width, where colourIn in CacheStartTest assumes 512.
        return client.gameScreen.myPixels[x + y * client.gameScreen.width] & 0xFFFFFF;
    }

    /** Whether any pixel of the game view in [x0, x1) x [y0, y1) has this colour. */
    private boolean colourIn(int rgb, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Stops at the first match, so a single pixel is enough to pass.
                if (pixel(x, y) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }
}
