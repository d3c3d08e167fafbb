/*
 * Drives a launched client through its interfaces by handing it server packets, mouse, wheel and
 * key events directly, then compares copies of its screen buffers. Each test gets a new client
 * from start, which clears the overlay store, captures the launch output in log, cycles until
 * loading ends and waits for a still, faded-in frame. The helpers below find components in the
 * interface tree, work out where they are drawn, build packets and mouse events, and count or
 * search pixels. stop closes what the tests opened, and undoes the local-server settings only when
 * a test started a server.
 */
package com.ralranor.client;

import com.ralranor.client.plugins.fade.RegionFade;
import com.ralranor.entity.definitions.ItemDef;
import com.ralranor.entity.definitions.OrcHorde;
import com.ralranor.graphics.sprite.ChatIcons;
import com.ralranor.graphics.sprite.Sprite;
import com.ralranor.server.GameServer;
import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.Widget;
import com.ralranor.ui.widgets.GlobalBossAltarWidget;
import com.ralranor.ui.widgets.instances.InstanceQuickStartWidget;
import com.ralranor.util.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The interfaces and the art the client joins: built at start, opened by the server, drawn, clicked; chat icons and the frame. */
class InterfacesTest {

    /** The Settings tab, Settings, Event Chest, Perk Manager, Wanderer Merchant, the League three, the two overlays, Collection Log. */
    private static final int[] LISTED = {26253, 55562, 123710, 123742, 95_075, 81_450, 72_287, 66_106, GlobalBossAltarWidget.ID, InstanceQuickStartWidget.ID, 132000};
    /**
     * VIEW is the row width used to index the gameScreen and chatScreen pixel arrays.
     */
    private static final int SETTINGS = 55562, VIEW = Client.VIEW_WIDTH;

    /**
     * A fresh directory per test, so whatever the client writes to its config does not carry over
     * between tests.
     */
    @TempDir
    Path config;
    Client client;
    GameServer server;
    /**
     * Holds System.out only while the client launches; the first test reads the widget lines from
     * it.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Collects what the local server prints; until and the assertions poll it for the client's
     * replies.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws Exception {
        // Clears the static store field before each launch, so the new client starts with no
        // stored overlay layout left by an earlier one in the same JVM.
        Field store = OverlayLayout.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        // System.out is swapped only around launch and restored in finally, so even a failing
        // launch leaves normal output in place.
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            client = Client.launch(config.toString());
        } finally {
            System.setOut(out);
        }
        // Runs at least one cycle, then repeats until loadRow is negative and cacheCheck is null,
        // which is the loaded state the tests expect.
        do {
            client.cycle();
        } while (client.loadRow >= 0 || client.cacheCheck != null);
        // Each round takes two frames, and each runs a cycle; it stops once two frames in a row
        // match and the fade factor has reached 1, or after 3 s with no failure, so pixel
        // comparisons do not catch the scene still changing.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                && (!Arrays.equals(frame(), frame()) || RegionFade.currentFactor() < 1f); Thread.sleep(50)) {
            // until the scene has faded in and stands still
        }
    }

    @AfterEach
    void stop() throws Exception {
        // openInterfaceID is static, so closing here and returning to size 0 keeps the next test
        // from starting inside an interface or in resizable mode.
        client.openInterface(-1);
        client.toggleSize(0);
        // Only the click test sets server; it alone changed LOCAL and the port property, so only
        // then are they restored.
        if (server != null) {
            client.logout();
            server.close();
            Configuration.LOCAL = false;
            System.clearProperty(Client.PORT_PROPERTY);
        }
        Client.getPluginManager().stopPlugins();
    }

    @Test
    void startLogsEveryWidgetWithItsIdRangeAndComponentCount() {
        String text = log.toString();
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts every marker, even
        // one at the very end of the text.
        assertEquals(33, text.split("CustomWidget: ", -1).length - 1, "one line for each of Widget.init's 33 registrations");
        for (CustomWidget widget : Widget.widgets.values()) {
            // (?s) lets . match newlines, so each widget's line may sit anywhere in the captured
            // output.
            assertTrue(text.matches("(?s).*CustomWidget: " + widget.getName() + " id: " + widget.mainId
                    + " to \\d+ .* with " + widget.components.size() + " components\\..*"), widget.getName());
        }
    }

    @Test
    void theServerOpensEachListedInterfaceAndTheFiveSettingsTabsAndCloses() throws Exception {
        // The quick-start widget's first PANEL gets its text before the loop, so that interface
        // has content when it is opened.
        int quick = find(InstanceQuickStartWidget.ID, r -> r.type == RSInterface.PANEL).id;
        send(Client.INTERFACE_TEXT, "Ancient Cave|-1|Kills^10|1|4|2|1|10||||0|Ready|0|Start|1|Back|Replay", quick);
        // The baseline with nothing open: each listed interface must change more than 300 pixels
        // of it, and closing must bring it back exactly.
        int[] closed = frame();
        for (int id : LISTED) {
            open(id);
            assertTrue(differing(closed, frame()) > 300, "interface " + id + " is drawn");
            open(-1);
            assertEquals(0, differing(closed, frame()), "interface " + id + " is closed");
        }
        open(SETTINGS);
        RSInterface tabs = find(SETTINGS, r -> r.type == RSInterface.TABS);
        int[] at = at(SETTINGS, tabs.id), before = frame();
        // Tabs 1 to 4 are clicked 10 px into the strip's left column, one leftTabStep down per tab
        // (with a step of 30, tab 3 is at the strip's y + 100); each tab is compared with the one
        // before it.
        for (int tab = 1; tab < 5; tab++) {
            click(at[0] + 10, at[1] + tab * tabs.tabbedWidget.leftTabStep() + 10);
            assertEquals(tab, tabs.tabbedWidget.getSelectedIndex());
            int[] shown = frame();
            assertTrue(differing(before, shown) > 300, "tab " + tab);
            before = shown;
        }
    }

    @Test
    void theWheelScrollsTheGroupUnderItAndAClickOnAnInterfaceNeverWalks() throws Exception {
        open(SETTINGS);
        // The first child of the TABS component is the scrolling group the wheel is aimed at.
        RSInterface display = RSInterface.interfaceCache[find(SETTINGS, r -> r.type == RSInterface.TABS).children[0]];
        int[] group = at(SETTINGS, display.id);
        // Ten wheel events of 3 units each, with a cycle after each, are enough to reach the
        // bottom, where the position must be clamped at scrollMax - height.
        for (int i = 0; i < 10; i++) {
            client.mouseWheelMoved(new MouseWheelEvent(client.canvas, MouseEvent.MOUSE_WHEEL, 0, 0, group[0] + 54, group[1] + 54, 0,
                    false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
            client.cycle();
        }
        assertEquals(display.scrollMax - display.height, display.scrollPosition);
        // Found after scrolling; at subtracts scrollPosition, so the click follows the row up the
        // screen.
        int[] last = at(SETTINGS, 35616);
        // Clicks 14 px in from the row's right edge, where its check box lies, as the message
        // says.
        click(last[0] + RSInterface.interfaceCache[35616].width - 14, last[1] + 10);
        assertEquals(1, client.variousSettings[1211], "the last row's check box");
        // The blank-space check comes before the ground click, because after a walk the
        // destination is no longer 0.
        click(200, 30);
        assertEquals(0, client.getDestinationTileX(), "a click on blank space inside Settings does not walk");
        click(500, 326);
        assertNotEquals(0, client.getDestinationTileX(), "a click on the ground walks");
    }

    @Test
    void clicksSendButtonsToggleConfigRowsMoveSlidersAndDropdownsAndClose() throws Exception {
        // The script is read by the server; getPort gives the port it is listening on, which
        // reaches the client through PORT_PROPERTY.
        server = new GameServer(0, new StringReader("205 d26253\n"), new PrintStream(printed, true));
        server.start();
        System.setProperty(Client.PORT_PROPERTY, String.valueOf(server.getPort()));
        Configuration.LOCAL = true;
        type("::login alice");
        // The server script opens 26253 after the login typed above, so this waits for it.
        until(() -> Client.openInterfaceID == 26253);
        int[] button = at(26253, SettingsInterface.ALL_SETTINGS_BUTTON);
        click(button[0] + 20, button[1] + 10);
        // The server prints each client packet it receives; the button's id on such a line shows
        // that the click was sent.
        until(() -> printed.toString().contains("client 185 " + SettingsInterface.ALL_SETTINGS_BUTTON));
        int[] sound = at(26253, SettingsInterface.SOUND_SLIDER);
        // Drags from 110 px into the slider to 20 px left of its start, past the left end, so the
        // value is clamped at 0.
        drag(sound[0] + 110, sound[1] + 7, sound[0] - 20);
        assertEquals(0, RSInterface.interfaceCache[SettingsInterface.SOUND_SLIDER].value);

        open(SETTINGS);
        int[] fog = at(SETTINGS, 26268);
        // The same point is clicked twice: the first click sets variousSettings[1713] to 1, the
        // second puts it back to 0.
        click(fog[0] + 5, fog[1] + 5);
        assertEquals(1, client.variousSettings[1713]);
        click(fog[0] + 5, fog[1] + 5);
        assertEquals(0, client.variousSettings[1713]);

        RSInterface tabs = find(SETTINGS, r -> r.type == RSInterface.TABS);
        int[] strip = at(SETTINGS, tabs.id);
        // The fourth tab (index 3) holds the dropdown 55595.
        click(strip[0] + 10, strip[1] + 3 * tabs.tabbedWidget.leftTabStep() + 10);
        RSInterface players = RSInterface.interfaceCache[55595];
        int[] menu = at(SETTINGS, 55595);
        // The first click opens the dropdown; the second, two component heights below its top,
        // picks the option that gives value 1.
        click(menu[0] + 5, menu[1] + 5);
        click(menu[0] + 5, menu[1] + 2 * players.height + 5);
        assertEquals(1, players.value);
        until(() -> printed.toString().contains("client 185 55595 1"));

        // The first shown component whose action closes the interface; clicking it must leave
        // openInterfaceID at -1.
        int[] close = at(SETTINGS, find(SETTINGS, r -> r.atActionType == RSInterface.ACTION_CLOSE).id);
        click(close[0] + 5, close[1] + 5);
        assertEquals(-1, Client.openInterfaceID);
    }

    @Test
    void chatIconsRankIconAnimationFrameArtSettingsArtAndAlertIcon() throws Exception {
        // An item with a one-colour 32 x 32 sprite is put in the cache under 99001 for the item
        // tag, and removed in finally so the cache does not keep it.
        ItemDef item = new ItemDef();
        item.sprite = new Sprite(32, 32);
        Arrays.fill(item.sprite.myPixels, 0xC03020);
        ItemDef.cache.put(99_001, item);
        try {
            // Seven tags fill chat icon slots 0 to 6; each slot must have more than 10 pixels that
            // are not the chat box's colour.
            client.pushMessage("<img=1001><img=1002><img=1003><img=682><item=99001><npc=" + OrcHorde.WARRIOR
                    + "><npc=-" + OrcHorde.WARRIOR + ">", 0, "");
            client.cycle();
            client.cycle();
            for (int i = 0; i < 7; i++) {
                assertTrue(chatIconPixels(i) > 10, "chat icon " + i);
            }
        } finally {
            ItemDef.cache.remove(99_001);
        }
        // The VOTE sprite's centre pixel (row 7, column 7 of 14) must appear in slot 0's box, x 6
        // to 20 and y 119 to 133.
        assertTrue(has(client.chatScreen.myPixels, VIEW, ChatIcons.get(ChatIcons.VOTE).myPixels[7 * 14 + 7], 6, 119, 20, 133));
        // Slot 3 holds the img=682 icon; the test cycles for up to 3 s until its pixels change.
        int[] rank = chatIconSlot(3);
        boolean animated = false;
        for (long end = System.currentTimeMillis() + 3000; !animated && System.currentTimeMillis() < end; Thread.sleep(20)) {
            client.cycle();
            animated = !Arrays.equals(rank, chatIconSlot(3));
        }
        assertTrue(animated, "the rank icon takes its next frame");

        int bevel = 0x5A5245, orb = 0x6A4A22;
        // frameScreen rows are 765 wide; the bevel and orb colours are looked for in fixed regions
        // of the frame.
        assertTrue(has(client.frameScreen.myPixels, 765, bevel, 0, 100, 8, 200), "fixed: the view's left edge");
        assertTrue(has(client.frameScreen.myPixels, 765, bevel, 585, 0, 765, 170), "fixed: the map frame");
        assertTrue(has(client.frameScreen.myPixels, 765, orb, 551, 130, 585, 164), "fixed: the pouch orb");
        // Size 1 draws the same art into gameScreen; one cycle redraws it, and size 0 restores the
        // fixed frame for the checks that follow.
        client.toggleSize(1);
        client.cycle();
        assertTrue(has(client.gameScreen.myPixels, 765, bevel, 509, 200, 522, 300), "resizable: the side panel's edge");
        assertTrue(has(client.gameScreen.myPixels, 765, orb, 551, 130, 585, 164), "resizable: the pouch orb");
        client.toggleSize(0);

        open(SETTINGS);
        client.cycle();
        int[] tabs = at(SETTINGS, find(SETTINGS, r -> r.type == RSInterface.TABS).id), slider = at(SETTINGS, 26288);
        assertTrue(has(client.gameScreen.myPixels, VIEW, 0x3A332A, tabs[0], tabs[1] + 30, tabs[0] + 100, tabs[1] + 50), "the settings tab art");
        assertTrue(has(client.gameScreen.myPixels, VIEW, 0xA89C84, slider[0], slider[1], slider[0] + 120, slider[1] + 14), "the slider knob art");
        open(-1);

        Client.alertHandler.add(new Alert("Boss", "The boss has spawned", "go:boss"));
        Thread.sleep(200);
        client.cycle();
        Sprite icon = ChatIcons.overlayIcon("alert_boss");
        // The card's icon is drawn 9, 11 into the alert card; its centre pixel (row 10, column 10
        // of a 20-wide icon) is looked for in the 20 x 20 box from there.
        int x = OverlayLayout.alertX() + 9, y = OverlayLayout.alertY() + 11;
        assertTrue(has(client.gameScreen.myPixels, VIEW, icon.myPixels[10 * 20 + 10], x, y, x + 20, y + 20), "the alert card's icon");
        // alertHandler is static, so the alert is cleared for later tests.
        Client.alertHandler.clear();
    }

    /** The pixels of chat icon slot i on the newest line that are not the chat box's colour. */
    private int chatIconPixels(int i) {
        int[] slot = chatIconSlot(i);
        return (int) Arrays.stream(slot).filter(p -> p != 0x2B2620).count();
    }

    /** Chat icon slot i of the newest line: 14 x 14 from x 6 + CHAT_ICON_WIDTH i, y 119. */
    private int[] chatIconSlot(int i) {
        int[] slot = new int[14 * 14];
        for (int y = 0; y < 14; y++) {
            // Row y of slot i starts at 6 + CHAT_ICON_WIDTH * i + (119 + y) * VIEW; for i = 2 and
            // y = 0 that is 6 + 2 * CHAT_ICON_WIDTH + 119 * VIEW.
            System.arraycopy(client.chatScreen.myPixels, 6 + Client.CHAT_ICON_WIDTH * i + (119 + y) * VIEW, slot, y * 14, 14);
        }
        return slot;
    }

    private void open(int id) {
        // An id of -1 closes the open interface, as the loops above rely on.
        send(Client.OPEN_INTERFACE, "", id);
    }

    /** Runs a server packet: its text when not empty (ended by 10), then the int id. */
    private void send(int opcode, String text, int id) {
        // ISO-8859-1 gives one byte per char; empty text adds no newline, so the packet is then
        // only the four id bytes.
        byte[] data = (text.isEmpty() ? "" : text + "\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] payload = Arrays.copyOf(data, data.length + 4);
        for (int i = 0; i < 4; i++) {
            // Appends the id big-endian; shifts are 24, 16, 8 and 0 because - binds tighter than
            // >>, so 55562 (0xD90A) gives 00 00 D9 0A and -1 gives four FF bytes.
            payload[data.length + i] = (byte) (id >> 24 - 8 * i);
        }
        client.handlePacket(opcode, new Stream(payload));
    }

    private int[] frame() {
        // Cycles first so the copy shows the current state; the clone keeps later cycles from
        // changing it.
        client.cycle();
        return client.gameScreen.myPixels.clone();
    }

    /** The first part of root's shown tree that matches. */
    private static RSInterface find(int root, Predicate<RSInterface> wants) {
        // Depth-first, testing a node before its children; root is tested even when hidden, but a
        // child with doNotDraw is skipped with its whole subtree.
        RSInterface rsi = RSInterface.interfaceCache[root];
        if (wants.test(rsi)) {
            return rsi;
        }
        for (int i = 0; rsi.children != null && i < rsi.children.length; i++) {
            RSInterface hit = RSInterface.interfaceCache[rsi.children[i]].doNotDraw ? null : find(rsi.children[i], wants);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** Where id is drawn inside root's shown tree, root at 0, 0; null when it is not shown. */
    private static int[] at(int root, int id) {
        // Adds childX and childY along the path and subtracts each parent's scrollPosition; a
        // child at 10, 20 in a parent scrolled by 15 comes out at 10, 5.
        if (root == id) {
            return new int[2];
        }
        RSInterface rsi = RSInterface.interfaceCache[root];
        for (int i = 0; rsi.children != null && i < rsi.children.length; i++) {
            int[] in = RSInterface.interfaceCache[rsi.children[i]].doNotDraw ? null : at(rsi.children[i], id);
            if (in != null) {
                return new int[]{in[0] + rsi.childX[i], in[1] + rsi.childY[i] - rsi.scrollPosition};
            }
        }
        return null;
    }

    private static int differing(int[] a, int[] b) {
        int n = 0;
        // Counts positions that differ, using a's length, so b must be at least as long.
        for (int i = 0; i < a.length; i++) {
            n += a[i] != b[i] ? 1 : 0;
        }
        return n;
    }

    /** Whether [x0, x1) x [y0, y1) of the pixels has this colour. */
    private static boolean has(int[] pixels, int width, int rgb, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // The top byte is masked off both sides, so only the RGB has to match; the first
                // matching pixel ends the search.
                if ((pixels[x + y * width] & 0xFFFFFF) == (rgb & 0xFFFFFF)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Presses and releases at a view point (4 px into the fixed canvas) and runs the frame. */
    private void click(int x, int y) {
        drag(x, y, x);
    }

    private void drag(int x, int y, int toX) {
        // The press gets its own cycle before the drag and release, so it is handled first; the
        // second cycle handles the release.
        client.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x, y));
        client.cycle();
        client.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, toX, y));
        client.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, toX, y));
        client.cycle();
    }

    private MouseEvent mouse(int id, int x, int y) {
        return new MouseEvent(client.canvas, id, 0, 0, x + 4, y + 4, 1, false, MouseEvent.BUTTON1);
    }

    private void type(String line) {
        // The appended newline ends the line, so the typed command is submitted.
        for (char c : (line + "\n").toCharArray()) {
            client.keyTyped(new KeyEvent(client.canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        }
        client.cycle();
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Cycles until done holds, failing after 5 s with everything the server printed.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "timed out; the server printed:\n" + printed);
            client.cycle();
        }
    }
}
