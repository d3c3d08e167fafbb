/*
 * Runs a real client against a GameServer on a free local port. The server plays a script of
 * packets to the client and prints each message it gets into the printed buffer, which the tests
 * search. start points the client at that port through a system property and Configuration.LOCAL,
 * launches it and logs in by typing a chat command. stop logs out, stops plugins, closes the
 * server and clears both settings. The client works frame by frame, so every wait goes through
 * until, which runs frames until a check holds or five seconds pass.
 */
package com.ralranor.client;

import com.ralranor.client.plugins.loottracker.LootTracker;
import com.ralranor.server.GameServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the server connection, each through the server stand-in on this machine: login, loot, alerts, chat. */
class ServerConnectionTest {

    @TempDir
    Path config;
    Client client;
    GameServer server;
    /**
     * The PrintStream wrapping this buffer flushes on each line, so whatever the server prints can
     * be seen here at once.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** A client logged in as {@code name} through its chat command, with the server sending {@code script}. */
    private void start(String script, String name) throws Exception {
        Field store = OverlayLayout.class.getDeclaredField("store");
        store.setAccessible(true);
        // Clears OverlayLayout's static store so this launch does not see the one an earlier test
        // left.
        store.set(null, null);
        // Port 0 lets the system pick a free port, which is read back with getPort.
        server = new GameServer(0, new StringReader(script), new PrintStream(printed, true));
        server.start();
        System.setProperty(Client.PORT_PROPERTY, String.valueOf(server.getPort()));
        Configuration.LOCAL = true;
        client = Client.launch(config.toString());
        type("::login " + name);
        // The login counts as done once the server has printed the name it received.
        until(() -> printed().contains("client 150 " + name));
    }

    @AfterEach
    void stop() throws Exception {
        // Logout runs before the server closes, while the connection is still open.
        client.logout();
        Client.getPluginManager().stopPlugins();
        server.close();
        Configuration.LOCAL = false;
        System.clearProperty(Client.PORT_PROPERTY);
    }

    @Test
    void loginSendsTheNameAndUsesThePlayersProfile() throws Exception {
        start("", "Alice");
        // The profile folder uses the name in lower case: "Alice" gives profiles/alice.
        assertTrue(Files.isDirectory(config.resolve("profiles/alice")));
        assertTrue(chatHas("Logged in as Alice."));
        // A bare login command with no name is refused in chat and sends nothing to the server;
        // the next typed line goes out as plain chat.
        type("::login");
        type("hello");
        until(() -> printed().contains("client 4 hello"));
        assertTrue(chatHas("Log in with a name."));
        assertFalse(printed().contains("client 103"), "nothing goes to the server");
    }

    @Test
    void lootFromTwoSourcesIsKeptPerPlayerAndTrackingIsToldToTheServer() throws Exception {
        start("34 b0 \"Goblin\" d-1 d3029 d1 w2 d995 q100 q100 d526 q1 q50 q150\n"
                + "34 b1 \"Crystal chest\" d989 d-1 d1 w2 d1631 q1 q9000 d985 q2 q300 q9300\n"
                + "253 \"Loot sent.\"\n", "alice");
        // Two loot packets from two sources come in; the check also waits for the chat line the
        // script sends after them.
        until(() -> printed().contains("client 60 [Component=Loot-Track;Entry=1]") && chatHas("Loot sent."));
        Path alice = config.resolve("profiles/alice/loottracker-history.json");
        // The history file is read after a logout on each pass, so the loop runs until the saved
        // history holds both sources.
        until(() -> {
            client.logout();
            return read(alice).contains("Goblin") && read(alice).contains("Crystal chest");
        });
        type("::login bob");
        // Switching the loot tracker off is reported to the server, and Bob's history holds none
        // of Alice's loot.
        Client.getPluginManager().setPluginEnabled(LootTracker.class, false);
        until(() -> printed().contains("client 60 [Component=Loot-Track;Entry=0]"));
        assertFalse(read(config.resolve("profiles/bob/loottracker-history.json")).contains("Goblin"));
    }

    @Test
    void aBossAlertShowsItsCardAndAClickAsksToGoThere() throws Exception {
        start("187 \"Infernal Overlord\" \"has spawned\" \"go:overlord\"\n", "alice");
        // The wait also needs loadRow below zero, so the click below lands on the card once
        // loading has ended.
        until(() -> Client.alertHandler.showing() && client.loadRow < 0);
        assertEquals(Alert.Kind.BOSS, Client.alertHandler.current().kind);
        // The point is 40 and 30 pixels into the alert card; the event adds 4 more for the canvas
        // offset.
        int x = OverlayLayout.alertX() + 40;
        int y = OverlayLayout.alertY() + 30;
        client.mousePressed(new MouseEvent(client.canvas, MouseEvent.MOUSE_PRESSED, 0, 0, x + 4, y + 4, 1, false, MouseEvent.BUTTON1));
        // The click sends the name from the alert's third field and closes the card.
        until(() -> printed().contains("client 60 [Component=Alert-Go;Name=overlord]"));
        assertFalse(Client.alertHandler.showing());
    }

    @Test
    void aChatPacketShowsItsLine() throws Exception {
        start("253 \"Welcome to Aragon.\"\n", "alice");
        until(() -> chatHas("Welcome to Aragon."));
    }

    private void type(String line) {
        // A newline is appended so the line is sent, and one frame then handles the typed keys.
        for (char c : (line + "\n").toCharArray()) {
            client.keyTyped(new KeyEvent(client.canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        }
        client.cycle();
    }

    /** Runs frames until {@code done}, for at most five seconds. */
    private void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            // On a timeout the test fails with everything the server printed, to show what did
            // arrive.
            assertTrue(System.currentTimeMillis() < end, "timed out; the server printed:\n" + printed());
            client.cycle();
            Thread.sleep(10);
        }
    }

    private boolean chatHas(String line) {
        return java.util.Arrays.asList(client.chatMessages).contains(line);
    }

    private String printed() {
        return printed.toString();
    }

    private static String read(Path file) {
        try {
            // A missing file reads as empty, so polls can run before the file is first written.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
