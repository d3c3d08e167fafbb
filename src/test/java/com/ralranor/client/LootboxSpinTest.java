/*
 * Starts a local game server that plays a script, launches a client against it, logs in and
 * watches one panel inside the opened interface frame by frame until the reel or roll reports that
 * it has landed. The number of frames on which the panel's pixels changed shows motion; the test
 * then checks the landed result and waits for the server to print the client's reply. There is no
 * per-test setup: each test sets panel, then calls run, which does the whole launch, so stop can
 * clear that panel's text.
 */
package com.ralranor.client;

import com.ralranor.server.GameServer;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.components.LootboxData;
import com.ralranor.ui.listener.LootboxJumpListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The lootbox reel and the upgrade roll the server starts: drawn in their panels, landed on the winning index, the pick sent back. */
class LootboxSpinTest {

    /**
     * VIEW is the row width of gameScreen's pixel array, used to copy the panel's rows.
     */
    private static final int LOOTBOX = 90478, UPGRADE = 64401, VIEW = 512;

    @TempDir
    Path config;
    Client client;
    GameServer server;
    /**
     * The component the script fills with text and whose pixels are watched; set before run so
     * stop can clear it.
     */
    int panel;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @AfterEach
    void stop() throws Exception {
        // interfaceCache is static, so the scripted text is removed here and does not reach the
        // next test.
        RSInterface.interfaceCache[panel].message = null;
        client.openInterface(-1);
        client.logout();
        Client.getPluginManager().stopPlugins();
        server.close();
        Configuration.LOCAL = false;
        System.clearProperty(Client.PORT_PROPERTY);
    }

    @Test
    void theReelSpinsInTheLootboxPanelLandsOnTheWinningEntryAndSendsThePick() throws Exception {
        panel = LootboxData.DATA_ID;
        // Script lines are separated by newlines; the spin ends when the reel reports that it has
        // landed at 5.
        int moving = run("126 \"5|Box|0|Rare^255^10~Common^1^90|4151~1~3~Rare~16711680;995~100~7~Common~8421504;526~1~5~Common~8421504\" d"
                + panel + "\n205 d" + LOOTBOX + "\n214 w2 b0\n", LOOTBOX, () -> client.lootboxJump.hasLanded(5));
        assertTrue(moving > 5, "the reel moves in the panel on " + moving + " frames");
        LootboxJumpListener reel = client.lootboxJump;
        // The rounded offset divided by PITCH gives the strip position under the mark (offset 250
        // with a PITCH of 50 is position 5); stripEntry maps that to an entry index, expected 2.
        assertEquals(2, reel.stripEntry(Math.round(reel.offset()) / LootboxJumpListener.PITCH), "the entry under the mark");
        until(() -> printed.toString().contains("client 239 2"));
    }

    @Test
    void theUpgradeRollFillsItsBarInTheUpgradePanelAndSendsThePick() throws Exception {
        panel = UPGRADE + 9; // the id after the window's 8, as with the lootbox panel's DATA_ID
        // A negative last result means no roll has finished yet, so the first non-negative result
        // ends the run.
        int moving = run("126 \"0|0|4151~50~10~0~0~995:100:0,4151:1:1\" d" + panel + "\n205 d" + UPGRADE + "\n220 w3 b0\n",
                UPGRADE, () -> client.upgradeRoll.getLastResult() >= 0);
        assertTrue(moving > 2, "the bar fills on " + moving + " frames");
        assertEquals(3, client.upgradeRoll.getLastResult());
        until(() -> printed.toString().contains("client 239 3"));
    }

    /**
     * Logs in to a server sending script and runs frames until landed (at most 8 s); returns on how
     * many frames the panel's pixels changed from the frame before.
     */
    private int run(String script, int root, BooleanSupplier landed) throws Exception {
        // The same reset of the static overlay store as in the interface tests, done before this
        // launch.
        Field store = OverlayLayout.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        server = new GameServer(0, new StringReader(script), new PrintStream(printed, true));
        server.start();
        System.setProperty(Client.PORT_PROPERTY, String.valueOf(server.getPort()));
        Configuration.LOCAL = true;
        client = Client.launch(config.toString());
        do {
            client.cycle();
        } while (client.loadRow >= 0);
        // No cycle follows the typing; until's cycles send the login and handle the script's
        // replies.
        for (char c : "::login alice\n".toCharArray()) {
            client.keyTyped(new KeyEvent(client.canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        }
        until(() -> Client.openInterfaceID == root);
        // The panel's position is taken once, after the root interface is open.
        int[] at = at(root, panel);
        RSInterface rsi = RSInterface.interfaceCache[panel];
        int[] last = null;
        int moving = 0;
        for (long end = System.currentTimeMillis() + 8000; !landed.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "timed out; the server printed:\n" + printed);
            client.cycle();
            // Copies the panel's width x height block out of gameScreen, one row of rsi.width
            // pixels per row of VIEW.
            int[] shown = new int[rsi.width * rsi.height];
            for (int y = 0; y < rsi.height; y++) {
                System.arraycopy(client.gameScreen.myPixels, at[0] + (at[1] + y) * VIEW, shown, y * rsi.width, rsi.width);
            }
            // The first frame has nothing before it, so it is never counted.
            moving += last != null && !Arrays.equals(last, shown) ? 1 : 0;
            last = shown;
        }
        return moving;
    }

    /** Runs frames until done, for at most five seconds. */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "timed out; the server printed:\n" + printed);
            client.cycle();
        }
    }

    /** Where id is drawn inside root's tree, root at 0, 0; null when it is not in it. */
    private static int[] at(int root, int id) {
        RSInterface rsi = RSInterface.interfaceCache[root];
        // Unlike the interface tests' helper, this walks hidden children too and ignores
        // scrollPosition, giving the laid-out position.
        for (int i = 0; root != id && rsi.children != null && i < rsi.children.length; i++) {
            int[] in = at(rsi.children[i], id);
            if (in != null) {
                return new int[]{in[0] + rsi.childX[i], in[1] + rsi.childY[i]};
            }
        }
        return root == id ? new int[2] : null;
    }
}
