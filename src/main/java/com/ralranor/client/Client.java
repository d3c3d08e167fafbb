package com.ralranor.client;

import com.ralranor.client.api.event.EntityMenuEvent;
import com.ralranor.client.api.event.MenuOptionClickedEvent;
import com.ralranor.client.api.event.RenderEvent;
import com.ralranor.client.api.event.SceneOverlayEvent;
import com.ralranor.client.api.event.TileMarkerAddedEvent;
import com.ralranor.client.api.event.TileMarkerEditedEvent;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.client.api.ui.ErrorConsolePanel;
import com.ralranor.client.api.ui.PluginHubPanel;
import com.ralranor.client.errorlog.ErrorLog;
import com.ralranor.client.plugins.fade.RegionFade;
import com.ralranor.client.plugins.hd.HdPlugin;
import com.ralranor.client.plugins.hd.HdSettings;
import com.ralranor.client.plugins.loottracker.LootTrackerLink;
import com.ralranor.client.plugins.overlaymover.OverlayMoverPlugin;
import com.ralranor.client.plugins.viewdistance.ExtendedViewDistance;
import com.ralranor.client.plugins.viewdistance.ViewDistancePlugin;
import com.ralranor.content.CustomItemDefinition;
import com.ralranor.content.ItemHovers;
import com.ralranor.entity.NPC;
import com.ralranor.entity.Player;
import com.ralranor.entity.definitions.ItemDef;
import com.ralranor.entity.definitions.NPCDef;
import com.ralranor.entity.definitions.ObjectDef;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.RSImageProducer;
import com.ralranor.graphics.TextDrawingArea;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.bench.FrameBenchmark;
import com.ralranor.graphics.gpu.GpuScene;
import com.ralranor.graphics.sprite.ChatIcons;
import com.ralranor.graphics.sprite.ChatItemIcons;
import com.ralranor.graphics.sprite.FrameAssets;
import com.ralranor.graphics.sprite.RankIcons;
import com.ralranor.graphics.sprite.SettingsAssets;
import com.ralranor.graphics.sprite.Sprite;
import com.ralranor.graphics.sprite.SpriteLoader;
import com.ralranor.ui.Widget;
import com.ralranor.ui.widgets.GlobalBossAltarWidget;
import com.ralranor.ui.widgets.instances.InstanceQuickStartWidget;
import com.ralranor.graphics.model.Model;
import com.ralranor.net.CacheUpdateManager;
import com.ralranor.net.RSSocket;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.components.PotionTimerData;
import com.ralranor.ui.listener.LootboxJumpListener;
import com.ralranor.ui.listener.UpgradeSystemListener;
import com.ralranor.util.Deque;
import com.ralranor.util.Stream;
import com.ralranor.world.HighlightTile;
import com.ralranor.world.InteractableObject;
import com.ralranor.world.Tile;
import com.ralranor.world.WorldController;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The client's start and the glue between its parts: the plugin system, the window, and the frame
 * loop that draws the game view and chat and calls the hooks of the plugins, the GPU path and the
 * benchmark.
 */
public class Client extends RSApplet {

    /**
     * Start setting: the folder the plugin settings are kept in.
     */
    public static final String CONFIG_DIR_PROPERTY = "ralranor.config";
    static final int SIDE_WIDTH = 260;
    static final int CHAT_LINES = 100;
    static final int MENU_ROWS = 500;
    /** The packet that carries a typed command (and a custom request) to the server. */
    static final int COMMAND_PACKET = 103;
    /** The packet that carries a typed chat line. */
    static final int CHAT_PACKET = 4;
    /** The packets that carry the login name and a custom request. */
    static final int LOGIN_PACKET = 150;
    static final int CUSTOM_REQUEST_PACKET = 60;
    /** Start settings: connect to this machine, its port, and a name to log in with at start. */
    static final String LOCAL_PROPERTY = "ralranor.local";
    static final String PORT_PROPERTY = "ralranor.port";
    static final String LOGIN_PROPERTY = "ralranor.login";
    /** The fixed-mode game view, and the chat box below it, on the 765 x 503 canvas. */
    static final int VIEW_WIDTH = 512;
    static final int VIEW_HEIGHT = 334;
    static final int CHAT_Y = 342;
    static final int CHAT_HEIGHT = 157;
    /** The stand-in region's size in tiles, and how many of its ground rows a loading frame lays. */
    static final int REGION_TILES = 104;
    static final int LOAD_ROWS_PER_FRAME = 4;

    public static Client instance;

    private static PluginManager pluginManager;

    /** Window mode (0 fixed, 1 resizable, 2 fullscreen) and the canvas size. */
    public static int clientSize;
    public static int clientWidth = 765;
    public static int clientHeight = 503;
    public static int clientZoom = 600;
    /** The open side tab, and the open main interface (-1 for none). */
    public static int tabID = 3;
    public static int openInterfaceID = -1;
    public static AlertHandler alertHandler;
    public static Player myPlayer;
    public static boolean loggedIn;
    /** Options for this session by name, e.g. "hd_tex". */
    public static final Map<String, Boolean> options = new HashMap<>();
    /** World coordinates of the loaded region's corner. */
    static int baseX;
    static int baseY;

    JFrame frame;
    PluginHubPanel pluginHub;
    ErrorConsolePanel errorConsole;
    /** The game view (fixed size, or the canvas in the resizable modes) and the fixed-mode chat box. */
    RSImageProducer gameScreen;
    final RSImageProducer chatScreen = new RSImageProducer(VIEW_WIDTH, CHAT_HEIGHT);
    /** The chat line being typed. */
    String chatInput = "";
    /** The next ground row a region load lays; -1 while no load runs. */
    int loadRow = -1;

    public final TextDrawingArea smallText = new TextDrawingArea(11);
    public final TextDrawingArea newSmallFont = new TextDrawingArea(11);

    public int plane;
    public WorldController worldController;
    /** The config values the server sets, by id (the interfaces' configs reach 8570). */
    public final int[] variousSettings = new int[10000];
    /** NPCs and players by index, and the indices of those in view. */
    final NPC[] npcArray = new NPC[1 << Configuration.NPC_BITS];
    final int[] npcIndices = new int[16384];
    int npcCount;
    /** Where each shown NPC walks to, in scene units. */
    final int[] npcDestX = new int[npcArray.length];
    final int[] npcDestY = new int[npcArray.length];
    final Player[] playerArray = new Player[2048];
    final int[] playerIndices = new int[2048];
    int playerCount;
    final Deque projectiles = new Deque();
    final Deque stillGraphics = new Deque();
    /** The walk target in local tiles; 0 when not walking. */
    int destX;
    int destY;
    /** The camera in scene units and its angles (0..2047). */
    int cameraX;
    int cameraY;
    int cameraZ;
    int cameraYaw;
    int cameraPitch = 128;
    private int projectedX;
    private int projectedY;

    /** Chat lines, newest first: type, sender and text. */
    final int[] chatTypes = new int[CHAT_LINES];
    final String[] chatNames = new String[CHAT_LINES];
    final String[] chatMessages = new String[CHAT_LINES];
    /** Right-click menu rows: the text and {action id, four arguments}. */
    final String[] menuActionName = new String[MENU_ROWS];
    final int[][] menuActions = new int[MENU_ROWS][];
    int menuActionRow;

    /** The overlay widgets on screen, and the potion timers. */
    final Set<Integer> parallelWidgets = new HashSet<>();
    PotionTimerData potionTimers;
    /** Loading screen progress. */
    int loadingPercent;
    String loadingText = "";
    /** The cache update the start runs; null once it is over. */
    CacheUpdateManager.Check cacheCheck;
    /** Set when the whole canvas is to be drawn again. */
    boolean fullRedraw = true;

    /** The packet that carries a clicked interface button's id (an int) to the server. */
    static final int BUTTON_PACKET = 185;
    /** Pixels one wheel notch scrolls a scroll group. */
    static final int WHEEL_STEP = 30;
    /** The overlay widgets the server opens beside the main interface; the Overlay Mover places them. */
    static final Set<Integer> OVERLAY_WIDGETS = Set.of(GlobalBossAltarWidget.ID, InstanceQuickStartWidget.ID);
    /** Icon tags in chat text, e.g. {@code <img=1001>}, {@code <item=4151>}, {@code <npc=-50>}; each takes 15 px. */
    static final Pattern CHAT_TAG = Pattern.compile("<((?:item|npc)=-?\\d+|img=\\d{1,4})>");
    static final int CHAT_ICON_WIDTH = 15;
    /** The regular and bold interface fonts (the small one is smallText). */
    final TextDrawingArea regularText = new TextDrawingArea(12);
    final TextDrawingArea boldText = new TextDrawingArea(14);
    /** The fixed-mode canvas behind the view and chat: the game frame's art. */
    final RSImageProducer frameScreen = new RSImageProducer(765, 503);
    /** Set when the chat box's lines or input changed since it was last drawn. */
    boolean chatChanged = true;

    /** The server connection and the buffer packets are written into. */
    RSSocket socketStream;
    /**
     * One shared write buffer of 5000 bytes; every writer locks it, because mouse events on the
     * event thread write into it as well as the frame.
     */
    public static final Stream stream = new Stream(new byte[5000]);
    /** Packets the reader thread took off the connection, for the frame to run. */
    final Queue<Packet> incoming = new ConcurrentLinkedQueue<>();
    /** The name logged in with; null while logged out. */
    String playerName;
    /** The lootbox reel and the upgrade roll the server starts; the panels draw them. */
    public final LootboxJumpListener lootboxJump = new LootboxJumpListener();
    public final UpgradeSystemListener upgradeRoll = new UpgradeSystemListener();

    /**
     * alertHandler is static, so the last Client built owns it.
     */
    Client() {
        alertHandler = new AlertHandler(this);
    }

    /**
     * LOCAL is set before ErrorLog.install reads the host, and the window is opened on the event
     * thread and waited for before any login message or the frame loop.
     */
    public static void main(String[] args) throws Exception {
        if (Boolean.getBoolean(LOCAL_PROPERTY)) {
            Configuration.LOCAL = true;
        }
        ErrorLog.install(Configuration.getHost());
        // Without the start setting, plugin settings live in a folder under the user's home
        // directory.
        Client client = launch(System.getProperty(CONFIG_DIR_PROPERTY,
                System.getProperty("user.home") + File.separator + ".aragon-client"));
        EventQueue.invokeAndWait(client::openWindow);
        if (System.getProperty(LOGIN_PROPERTY) != null) {
            client.login(System.getProperty(LOGIN_PROPERTY));
        }
        client.startLoop();
    }

    /** A client with its plugins started and the player in the scene, its region loading. */
    static Client launch(String configDirectory) {
        // The engine's tables load first; the boss definitions register into them.
        Animation.loadTables();
        Client client = new Client();
        // The cache check starts before the interfaces and plugins load, so it runs meanwhile; the
        // frame loop shows its loading screen until it is done.
        client.cacheCheck = CacheUpdateManager.startCheck();
        client.loadInterfaces();
        client.startPlugins(configDirectory);
        client.enterScene();
        return client;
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

    public static boolean getOption(String name) {
        return Boolean.TRUE.equals(options.get(name));
    }

    public static int getBaseX() {
        return baseX;
    }

    public static int getBaseY() {
        return baseY;
    }

    /** Top-left of the open 512 x 334 interface, centred in a resizable view. */
    static int interfaceX() {
        return (clientWidth - VIEW_WIDTH) / 2;
    }

    static int interfaceY() {
        return (clientHeight - VIEW_HEIGHT) / 2;
    }

    /** Adds a chat line for the game view to show. */
    public synchronized void pushMessage(String text, int type, String name) {
        chatChanged = true;
        System.arraycopy(chatTypes, 0, chatTypes, 1, CHAT_LINES - 1);
        System.arraycopy(chatNames, 0, chatNames, 1, CHAT_LINES - 1);
        System.arraycopy(chatMessages, 0, chatMessages, 1, CHAT_LINES - 1);
        chatTypes[0] = type;
        chatNames[0] = name;
        chatMessages[0] = text;
    }

    /** Adds a right-click menu row; choosing it posts its action and arguments to the plugins. */
    public void addMenuEntry(String text, int actionId, int arg1, int arg2, int arg3, int arg4) {
        // Rows past the 500th are dropped without notice.
        if (menuActionRow < MENU_ROWS) {
            menuActionName[menuActionRow] = text;
            menuActions[menuActionRow++] = new int[]{actionId, arg1, arg2, arg3, arg4};
        }
    }

    public NPC getNpc(int index) {
        // An index outside the array gives null rather than an exception, so animateNpc ignores
        // unknown indices.
        return index >= 0 && index < npcArray.length ? npcArray[index] : null;
    }

    public int getLocalNpcCount() {
        return npcCount;
    }

    public int getLocalNpcIndex(int n) {
        return npcIndices[n];
    }

    public int getLocalPlayerCount() {
        return playerCount;
    }

    public Player getLocalPlayer(int n) {
        return playerArray[playerIndices[n]];
    }

    public Deque projectiles() {
        return projectiles;
    }

    public Deque stillGraphics() {
        return stillGraphics;
    }

    public int getPlayerWorldX() {
        // Scene units are 128 per tile, so >> 7 is the local tile, and adding the region corner
        // gives the world tile.
        return (myPlayer.x >> 7) + baseX;
    }

    public int getPlayerWorldY() {
        return (myPlayer.y >> 7) + baseY;
    }

    public int getDestinationTileX() {
        return destX;
    }

    public int getDestinationTileY() {
        return destY;
    }

    /** The ground height under a scene point on the current level, between its tile's corners. */
    public int groundHeight(int x, int y) {
        int tileX = x >> 7;
        int tileY = y >> 7;
        if (worldController == null || tileX < 0 || tileY < 0
                || tileX >= worldController.xMapSize() || tileY >= worldController.yMapSize()) {
            return 0;
        }
        int[][] h = worldController.heightMap()[plane];
        int fx = x & 127;
        int fy = y & 127;
        // Bilinear blend of the four corner heights: fx = 32 weights the west corner 96/128 and
        // the east 32/128; + binds before >>, so the whole sum is shifted.
        int south = h[tileX][tileY] * (128 - fx) + h[tileX + 1][tileY] * fx >> 7;
        int north = h[tileX][tileY + 1] * (128 - fx) + h[tileX + 1][tileY + 1] * fx >> 7;
        return south * (128 - fy) + north * fy >> 7;
    }

    /**
     * Projects a scene point {@code height} above the ground through the camera; false when it is
     * outside the region or behind the camera, else the screen point is kept.
     */
    public boolean projectToScreen(int x, int y, int height) {
        // The point must lie between 128 and 13056 (tile 1 to tile 102) on each axis, which keeps
        // every corner groundHeight reads inside the 105 x 105 height map.
        if (x < 128 || y < 128 || x > 13056 || y > 13056
                || !WorldController.project(x - cameraX, y - cameraY, groundHeight(x, y) - height - cameraZ, cameraYaw, cameraPitch)) {
            return false;
        }
        projectedX = WorldController.projectedX;
        projectedY = WorldController.projectedY;
        return true;
    }

    public int getProjectedX() {
        return projectedX;
    }

    public int getProjectedY() {
        return projectedY;
    }

    public int getCameraYaw() {
        return cameraYaw;
    }

    public int getCameraPitch() {
        return cameraPitch;
    }

    public void setBenchmarkCamera(int yaw, int pitch, int zoom) {
        cameraYaw = yaw;
        cameraPitch = pitch;
        clientZoom = zoom;
    }

    /** Sends a {@code [Component=...;...]} request to the server, when connected. */
    public void sendCustomRequest(String request) {
        sendText(CUSTOM_REQUEST_PACKET, request);
    }

    /** Sends a server command such as {@code tele x y plane}, when connected. */
    public void sendServerCommand(String command) {
        sendText(COMMAND_PACKET, command);
    }

    /** Writes a text packet (length byte, text, 10) into {@link #stream}; the frame sends it. */
    private void sendText(int packet, String text) {
        // When not connected the text is dropped, not kept for later.
        if (socketStream == null) {
            return;
        }
        synchronized (stream) {
            stream.createFrame(packet);
            // The size byte counts the text plus its terminating 10.
            stream.writeByte(text.length() + 1);
            stream.writeString(text);
        }
    }

    /** Incoming packets (server to client), each framed by {@link Configuration#packetSizes}. */
    static final int CHAT_LINE = 253;        // string text
    static final int INTERFACE_TEXT = 126;   // string text, int interface id
    static final int LOOT = 34;              // LootTrackerLink.read's layout
    static final int ALERT = 187;            // string title, string message, string action
    static final int OPEN_INTERFACE = 205;   // int interface id, -1 closes
    static final int NPC_UPDATE = 65;        // index (NPC_BITS bits, to whole bytes), word npc id, word tileX, word tileY
    static final int REGION = 81;            // word baseX, word baseY, byte plane, word localX, word localY (the player)
    static final int SHOW_OBJECT = 62;       // int object id (-1 clears the tile), word localX, word localY, byte type | rotation << 6
    static final int LOOTBOX_SPIN = 214;     // word winning index, byte skip (1 lands at once)
    static final int UPGRADE_ROLL = 220;     // word winning index, byte skip (1 lands at once)
    static final int POTION_TIMERS = 193;    // string in PotionTimerData's format (empty: none)
    static final int INTERFACE_ITEMS = 53;   // int interface id, word count, count x (int item id, -1 none; int amount); the later slots empty
    static final int NPC_ANIMATION = 104;    // index (as NPC_UPDATE), word animation (65535 stops), byte delay, word graphic (65535 removes), word height, word delay

    /** One packet off a connection; a null payload tells that the connection ended. */
    record Packet(RSSocket connection, int opcode, byte[] payload) {
    }

    /**
     * Logs in as {@code name}: connects to the game server on this machine, sends the name, and
     * switches the plugin settings and the loot history to that player's profile.
     */
    void login(String name) {
        // The profile folder: the name LootTrackerLink.onLogin keeps the history under.
        String profile = name.trim().toLowerCase().replaceAll("[^a-z0-9_-]", "_");
        if (!Configuration.LOCAL || profile.isEmpty()) {
            pushMessage(profile.isEmpty() ? "Log in with a name." : "Logging in needs the start setting " + LOCAL_PROPERTY + "=true.", 0, "");
            return;
        }
        // The old connection is closed first, so its reader's leftover packets and end marker no
        // longer match socketStream and are skipped.
        logout();
        try {
            // The port start setting overrides Configuration.PORT.
            RSSocket connection = new RSSocket(this, new Socket(Configuration.getHost(), Integer.getInteger(PORT_PROPERTY, Configuration.PORT)));
            socketStream = connection;
            // The reader is tied to this connection object, which is how processPackets tells its
            // packets from those of earlier connections.
            startRunnable(() -> readPackets(connection), 3);
        } catch (IOException e) {
            pushMessage("Could not reach the game server: " + e.getMessage(), 0, "");
            return;
        }
        // The name and profile change only after the connection opened; a failed connect leaves
        // the client logged out.
        playerName = name.trim();
        sendText(LOGIN_PACKET, playerName);
        pluginManager.switchProfile(profile);
        LootTrackerLink.onLogin(playerName);
        pushMessage("Logged in as " + playerName + ".", 0, "");
    }

    /** Closes the connection, if there is one, and ends the session. */
    void logout() {
        if (socketStream == null) {
            return;
        }
        // Flushed before closing, so packets already written this frame still go out.
        flushStream();
        socketStream.close();
        socketStream = null;
        playerName = null;
        LootTrackerLink.onLogout();
        pushMessage("Logged out.", 0, "");
    }

    /** The reader thread: each packet's opcode, its size by the table (-1 a byte, -2 a word) and its payload. */
    private void readPackets(RSSocket connection) {
        try {
            for (int opcode = connection.read(); opcode != -1; opcode = connection.read()) {
                int size = Configuration.packetSizes[opcode];
                if (size == -1) {
                    size = connection.read();
                } else if (size == -2) {
                    // A two-byte size, high byte first.
                    size = connection.read() << 8 | connection.read();
                }
                // A negative size means the stream ended mid-header, or the table holds a value
                // below -2; either ends the reading.
                if (size < 0) {
                    break;
                }
                byte[] payload = new byte[size];
                // flushInputStream is relied on to fill the whole payload before it is queued for
                // the frame thread.
                connection.flushInputStream(payload, size);
                incoming.add(new Packet(connection, opcode, payload));
            }
        } catch (IOException e) {
            // the connection ended
        }
        // The end marker is always queued, even after a break or an IOException, so the logout
        // happens on the frame thread.
        incoming.add(new Packet(connection, -1, null));
    }

    /** Runs the packets that came in since the last frame; the end of this connection logs out. */
    private void processPackets() {
        for (Packet packet = incoming.poll(); packet != null; packet = incoming.poll()) {
            // Packets from an earlier connection, including its end marker, are skipped, so an old
            // reader ending does not log out a newer session.
            if (packet.connection != socketStream) {
                continue;
            }
            if (packet.payload == null) {
                pushMessage("The connection to the game server was lost.", 0, "");
                logout();
            } else {
                handlePacket(packet.opcode, new Stream(packet.payload));
            }
        }
    }

    /** Sends what was written into {@link #stream} since the last frame. */
    private void flushStream() {
        synchronized (stream) {
            if (socketStream != null && stream.currentOffset > 0) {
                try {
                    socketStream.queueBytes(stream.currentOffset, stream.buffer);
                } catch (IOException e) {
                    ErrorLog.report(e);
                }
            }
            // The buffer is reset even when nothing was sent, so writes made while logged out are
            // discarded.
            stream.currentOffset = 0;
        }
    }

    /** Runs one incoming packet on the client thread. */
    void handlePacket(int opcode, Stream in) {
        switch (opcode) {
            case CHAT_LINE -> pushMessage(in.readString(), 0, "");
            case INTERFACE_TEXT -> {
                String text = in.readString();
                // The text comes before the interface id in the payload, so it is read first.
                RSInterface.interfaceCache[in.readDWord()].message = text;
            }
            case LOOT -> LootTrackerLink.read(in);
            // Java evaluates arguments left to right, so the reads match the payload order: title,
            // message, action.
            case ALERT -> alertHandler.add(new Alert(in.readString(), in.readString(), in.readString()));
            case NPC_UPDATE -> showNpc(readNpcIndex(in), in.readUnsignedWord(), in.readUnsignedWord(), in.readUnsignedWord());
            case NPC_ANIMATION -> animateNpc(getNpc(readNpcIndex(in)), in.readUnsignedWord(), in.readUnsignedByte(),
                    in.readUnsignedWord(), in.readUnsignedWord(), in.readUnsignedWord());
            case REGION -> enterRegion(in.readUnsignedWord(), in.readUnsignedWord(), in.readUnsignedByte(), in.readUnsignedWord(), in.readUnsignedWord());
            case SHOW_OBJECT -> worldController.showObject(plane, in.readDWord(), in.readUnsignedWord(), in.readUnsignedWord(), in.readUnsignedByte());
            case OPEN_INTERFACE -> openInterface(in.readDWord());
            case POTION_TIMERS -> potionTimers = PotionTimerData.parse(in.readString());
            case LOOTBOX_SPIN -> lootboxJump.init(in.readUnsignedWord(), in.readUnsignedByte() == 1);
            case UPGRADE_ROLL -> upgradeRoll.init(in.readUnsignedWord(), in.readUnsignedByte() == 1);
            case INTERFACE_ITEMS -> {
                RSInterface grid = RSInterface.interfaceCache[in.readDWord()];
                // count is read once; slots past count are emptied, and entries beyond the grid's
                // length stay unread.
                for (int i = 0, count = in.readUnsignedWord(); grid != null && grid.inv != null && i < grid.inv.length; i++) {
                    // Item ids are kept as id + 1, so the server's -1 (none) becomes 0, an empty
                    // slot; itemAt subtracts the 1 again.
                    grid.inv[i] = i < count ? in.readDWord() + 1 : 0;
                    grid.invStackSizes[i] = i < count ? in.readDWord() : 0;
                }
            }
            default -> {
            }
        }
    }

    /** Opens an interface by its main id (an overlay widget beside it); -1 closes the interface and the overlays. */
    void openInterface(int id) {
        // -1 closes the main interface and every overlay widget together.
        if (id == -1) {
            openInterfaceID = -1;
            parallelWidgets.clear();
        } else if (OVERLAY_WIDGETS.contains(id)) {
            // An overlay widget opens beside the main interface without replacing it.
            parallelWidgets.add(id);
        } else {
            openInterfaceID = id;
        }
    }

    /** The open interface over the view, centred in the resizable modes, and the open overlays where the Overlay Mover put them. */
    private void drawInterfaces() {
        for (int id : parallelWidgets) {
            if (OVERLAY_WIDGETS.contains(id) && !OverlayLayout.isFolded(id)) {
                int[] at = overlayOrigin(id);
                RSInterface.draw(id, at[0], at[1]);
            }
        }
        if (potionTimersShowing() && !OverlayLayout.isFolded(OverlayLayout.POTION_WIDGET)) {
            drawPotionTimers();
        }
        if (openInterfaceID != -1) {
            // In fixed mode the game view is its own 512 x 334 area, so the interface sits at its
            // top-left.
            RSInterface.draw(openInterfaceID, clientSize == 0 ? 0 : interfaceX(), clientSize == 0 ? 0 : interfaceY());
        }
    }

    /**
     * The running potion timers row by row in the potion box, one 40 x 48 tile each: the potion's
     * picture over its time left; more than fit show as "+N" on the last tile.
     */
    private void drawPotionTimers() {
        int[] box = OverlayLayout.potionBox();
        box = box != null ? box : OverlayLayout.potionDefaultBox();
        int stepX = OverlayLayout.POTION_TILE_W + OverlayLayout.POTION_TILE_GAP;
        int stepY = OverlayLayout.POTION_TILE_H + OverlayLayout.POTION_TILE_GAP;
        // Adding one gap counts the last tile, which needs no gap after it: n tiles fit in n *
        // step - gap.
        int columns = (box[2] + OverlayLayout.POTION_TILE_GAP) / stepX;
        int tiles = columns * ((box[3] + OverlayLayout.POTION_TILE_GAP) / stepY);
        int running = potionTimerCount(), n = 0;
        long now = System.currentTimeMillis();
        for (PotionTimerData.Timer timer : potionTimers()) {
            int left = timer.secondsLeft(now);
            // Expired timers take no tile; once all tiles are used the rest are skipped.
            if (left <= 0 || n >= tiles) {
                continue;
            }
            int x = box[0] + n % columns * stepX, y = box[1] + n / columns * stepY;
            DrawingArea.drawTransparentBox(x, y, OverlayLayout.POTION_TILE_W, OverlayLayout.POTION_TILE_H, 0x2B2620, 180);
            // The last tile stands for itself and every running timer not drawn, e.g. 9 running
            // with 8 tiles shows "+2".
            if (++n == tiles && running > tiles) {
                smallText.drawCenteredText(0xFFFFFF, x + 20, "+" + (running - tiles + 1), y + 28, true);
                continue;
            }
            Sprite picture = ItemDef.getSprite(timer.itemId, 1, 0);
            if (picture != null) {
                picture.drawSprite(x + 4, y + 2);
            }
            smallText.drawCenteredText(0xFFFFFF, x + 20, PotionTimerData.format(left), y + 45, true);
        }
    }

    /** An overlay widget's top-left: its default (the quick start at the left, the altar centred at the top) or where it was moved. */
    private int[] overlayOrigin(int id) {
        boolean quick = id == InstanceQuickStartWidget.ID;
        // The altar's default centres on the 512 px view in fixed mode and on the canvas
        // otherwise.
        int width = clientSize == 0 ? VIEW_WIDTH : clientWidth;
        return new int[]{OverlayLayout.originX(id, quick ? 6 : width / 2 - GlobalBossAltarWidget.WIDTH / 2),
                OverlayLayout.originY(id, quick ? 152 : 8)};
    }

    /** The open interface, then each unfolded overlay, as {id, x, y}: where it is drawn in the view. */
    private List<int[]> shownInterfaces() {
        // The open interface comes first, so it has first claim on clicks and scrolling over the
        // overlays.
        List<int[]> shown = new ArrayList<>();
        if (openInterfaceID != -1) {
            shown.add(new int[]{openInterfaceID, clientSize == 0 ? 0 : interfaceX(), clientSize == 0 ? 0 : interfaceY()});
        }
        for (int id : parallelWidgets) {
            if (OVERLAY_WIDGETS.contains(id) && !OverlayLayout.isFolded(id)) {
                int[] at = overlayOrigin(id);
                shown.add(new int[]{id, at[0], at[1]});
            }
        }
        return shown;
    }

    /**
     * A click at a view point on the open interface, then the overlays: a button goes to the
     * server, a close button closes; true when one took the click or it fell on a shown interface,
     * whose area never walks.
     */
    private boolean clickInterfaces(int x, int y) {
        RSInterface.Click click = null;
        int root = -1;
        for (int[] shown : shownInterfaces()) {
            // Only the first interface that yields a click takes it; later ones are not asked.
            if (click == null) {
                click = RSInterface.click(shown[0], shown[1], shown[2], x, y);
                root = shown[0];
            }
        }
        if (click == null) {
            // A click on a shown interface that hit no button is still consumed, so the tile under
            // it is not walked to.
            return shownInterfaces().stream().anyMatch(shown -> RSInterface.covers(shown[0], shown[1], shown[2], x, y));
        }
        if (click.action() == RSInterface.Click.CLOSE) {
            // A close button in an overlay removes only that overlay; the main interface stays
            // open.
            if (root == openInterfaceID) {
                openInterfaceID = -1;
            } else {
                parallelWidgets.remove(root);
            }
        } else if (click.action() == RSInterface.Click.SEND) {
            synchronized (stream) {
                // The int id, high word first.
                stream.createFrame(BUTTON_PACKET);
                // The int id goes as two words, high word first.
                stream.writeWord(click.target().id >> 16);
                stream.writeWord(click.target().id);
                // The option a dropdown took; 0 for any other button.
                stream.writeByte(click.target().type == RSInterface.DROPDOWN ? click.target().value : 0);
            }
        }
        return true;
    }

    /** Sets the player's own view distance and redraws the area for it. */
    public void setViewDistance(int tiles) {
        ClientSettings.viewDistance = tiles;
        updateGameArea();
    }

    /** Builds the game area again for the distance now drawn: a region load. */
    public void updateGameArea() {
        WorldController.drawDistance = ClientSettings.drawDistance();
        rebuildRegion();
    }

    /** Builds the region again (after a change of the terrain look): a region load. */
    public void rebuildRegion() {
        if (worldController != null) {
            // Before enterScene there is no world to rebuild; otherwise the load starts next frame
            // at row 0.
            loadRow = 0;
        }
    }

    public void requestFullRedraw() {
        fullRedraw = true;
    }

    /** Switches the window mode: fixed is 765 x 503, the others take the canvas's size. */
    public void toggleSize(int size) {
        clientSize = size;
        if (size == 0) {
            clientWidth = 765;
            clientHeight = 503;
        } else if (canvas.getWidth() > 0) {
            clientWidth = canvas.getWidth();
            clientHeight = canvas.getHeight();
        }
        requestFullRedraw();
    }

    public Component gameCanvas() {
        return canvas;
    }

    /** The picture now in the drawing area, or null before anything was drawn. */
    public BufferedImage captureGameScreen() {
        // pixels stays null until a drawing area was first set up.
        if (DrawingArea.pixels == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(DrawingArea.width, DrawingArea.height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, DrawingArea.width, DrawingArea.height, DrawingArea.pixels, 0, DrawingArea.width);
        return image;
    }

    public void setLoadingText(int percent, String text) {
        loadingPercent = percent;
        loadingText = text;
    }

    public void clearTopInterfaces() {
        openInterfaceID = -1;
    }

    /** Top of the side panel in the resizable modes: it fills the bottom 336 px. */
    public int sidePanelTop() {
        // On the 503 px canvas this is 167.
        return clientHeight - 336;
    }

    /** An item tooltip's x: the cursor, kept at or past {@code edge} when {@code clamp}, from the edge when {@code relative}. */
    public int getItemHoverX(boolean clamp, int edge, boolean relative) {
        return hoverAnchor(mouseX, clamp, edge, relative);
    }

    public int getItemHoverY(boolean clamp, int edge, boolean relative) {
        return hoverAnchor(mouseY, clamp, edge, relative);
    }

    private static int hoverAnchor(int at, boolean clamp, int edge, boolean relative) {
        // With mouse 10, edge 20, clamp and relative, the anchor is 20 and the result 0.
        int anchor = clamp ? Math.max(at, edge) : at;
        return relative ? anchor - edge : anchor;
    }

    public boolean isParallelWidgetShown(int widgetId) {
        return parallelWidgets.contains(widgetId);
    }

    public boolean potionTimersShowing() {
        return potionTimerCount() > 0;
    }

    /** The potion timers still running. */
    public int potionTimerCount() {
        int count = 0;
        long now = System.currentTimeMillis();
        for (PotionTimerData.Timer timer : potionTimers()) {
            count += timer.secondsLeft(now) > 0 ? 1 : 0;
        }
        return count;
    }

    /** Seconds left on the timer ending first, -1 when none runs. */
    public int potionSoonestSeconds() {
        int soonest = -1;
        long now = System.currentTimeMillis();
        for (PotionTimerData.Timer timer : potionTimers()) {
            int left = timer.secondsLeft(now);
            if (left > 0 && (soonest < 0 || left < soonest)) {
                soonest = left;
            }
        }
        return soonest;
    }

    private PotionTimerData.Timer[] potionTimers() {
        // An empty array when no timers came, so callers loop without a null check.
        return potionTimers == null ? new PotionTimerData.Timer[0] : potionTimers.timers;
    }

    /** The art, then the fonts the interfaces use, then every interface (the plugins' start may reword them). */
    void loadInterfaces() {
        SettingsAssets.available();
        RankIcons.init(SpriteLoader.sprites[685]);
        // The fonts must be set before the interfaces load.
        RSInterface.fonts = new TextDrawingArea[]{smallText, regularText, boldText};
        SettingsInterface.load();
        Widget.init();
    }

    void startPlugins(String configDirectory) {
        // instance is set before the plugins load, so getClient works in their start.
        instance = this;
        pluginManager = new PluginManager(configDirectory);
        pluginManager.loadPlugins("com.ralranor.client.plugins");
        pluginManager.startPlugins();
    }

    /** Puts the player in the middle of the plain stand-in region and starts its load. */
    void enterScene() {
        worldController = new WorldController(new int[4][REGION_TILES + 1][REGION_TILES + 1]);
        baseX = 3136;
        baseY = 3136;
        myPlayer = new Player();
        // 104 / 2 * 128 + 64 = 6720: the centre of tile 52.
        myPlayer.x = myPlayer.y = REGION_TILES / 2 * 128 + 64;
        myPlayer.visible = true;
        loggedIn = true;
        updateGameArea();
    }

    /** One frame: the typed keys and the click, the queued settings, then the region load or the game view. */
    @Override
    void processFrame() {
        processChatInput();
        // Packets run after the typed keys and before the reels, the settings and the view, so
        // their changes show in this frame.
        processPackets();
        // A landing reel or roll sends the pick (239) in this frame's flush.
        lootboxJump.jump();
        upgradeRoll.jump();
        if (LootTrackerLink.work) {
            LootTrackerLink.process(this);
        }
        HdSettings.applyPending();
        ExtendedViewDistance.applyPending();
        // In the resizable modes the client size follows the canvas every frame.
        if (clientSize != 0 && canvas.getWidth() > 0
                && (canvas.getWidth() != clientWidth || canvas.getHeight() != clientHeight)) {
            clientWidth = canvas.getWidth();
            clientHeight = canvas.getHeight();
        }
        int width = clientSize == 0 ? VIEW_WIDTH : clientWidth;
        int height = clientSize == 0 ? VIEW_HEIGHT : clientHeight;
        // A new view buffer is made when the size changes, and the whole canvas is drawn again.
        if (gameScreen == null || gameScreen.width != width || gameScreen.height != height) {
            gameScreen = new RSImageProducer(width, height);
            fullRedraw = true;
        }
        GpuScene.beginFrame();
        FrameBenchmark.frameStart();
        // The fixed frame art is drawn only on a full redraw; the edges that reach into the chat
        // box and the view are drawn into those areas too.
        if (clientSize == 0 && fullRedraw) {
            frameScreen.initDrawingArea();
            Arrays.fill(frameScreen.myPixels, 0);
            drawFrameArt();
        }
        if (clientSize == 0 && (fullRedraw || chatChanged || RankIcons.chatNeedsRedraw() || ChatItemIcons.chatNeedsRedraw())) {
            chatChanged = false;
            chatScreen.initDrawingArea();
            drawChat(0, 0, VIEW_WIDTH, CHAT_HEIGHT);
            drawFixedEdges(4, CHAT_Y);
        }
        gameScreen.initDrawingArea();
        // While the cache update runs only the loading screen is drawn; cacheUpdated loads the
        // custom items once, the frame it ends.
        if (cacheCheck != null && !cacheUpdated()) {
            drawLoadingScreen();
        } else if (loadRow >= 0) {
            // During a region load clicks are not handled, so nothing is walked to or opened on
            // half-laid ground.
            loadRegion();
        } else {
            processClicks();
            drawGame();
        }
        if (clientSize == 0) {
            drawFixedEdges(4, 4);
        }
        // With the GPU path active, present is not called here.
        if (!GpuScene.active) {
            present();
        }
        GpuScene.endFrame();
        FrameBenchmark.frameEnd();
        // The flush comes last, so everything written this frame goes out in one send.
        flushStream();
    }

    /** Typed keys build the chat input; Enter sends it. */
    private void processChatInput() {
        for (int c = readChar(); c != -1; c = readChar()) {
            chatChanged = true;
            // Backspace on empty input is ignored.
            if (c == '\b' && !chatInput.isEmpty()) {
                chatInput = chatInput.substring(0, chatInput.length() - 1);
            } else if (c == '\n' || c == '\r') {
                String line = chatInput.trim();
                chatInput = "";
                if (!line.isEmpty()) {
                    sendChat(line);
                }
            } else if (c >= ' ' && c != 127 && chatInput.length() < 80) {
                chatInput += (char) c;
            }
        }
    }

    /** A {@code ::} command goes to the first part that takes it, else to the server; other lines are chat. */
    void sendChat(String line) {
        if (!line.startsWith("::")) {
            sendText(CHAT_PACKET, line);
        } else if ((line + " ").startsWith("::login ")) {
            login(line.substring(7));
        } else if (line.equals("::logout")) {
            logout();
        } else if (!HdPlugin.handleCommand(line) && !ViewDistancePlugin.handleCommand(line)
                && !OverlayMoverPlugin.handleCommand(line) && !GpuScene.handleCommand(line)
                && !FrameBenchmark.handleCommand(line)) {
            // The two colons are stripped before sending.
            sendServerCommand(line.substring(2));
        }
    }

    /** The click of this frame: the overlay edit session, the menu, a folded overlay's tab, the alert card, the open interface (a held slider is dragged) or a tile to walk to. */
    private void processClicks() {
        OverlayLayout.process(this, true);
        // A held slider follows the mouse until the button comes up.
        int offset = clientSize == 0 ? 4 : 0;
        RSInterface.drag(mouseX - offset);
        if (clickMode2 == 0) {
            RSInterface.release();
        }
        // The wheel scrolls the scroll group under the mouse, WHEEL_STEP pixels a notch.
        for (int[] shown : shownInterfaces()) {
            if (mouseWheel != 0) {
                RSInterface.scroll(shown[0], shown[1], shown[2], mouseX - offset, mouseY - offset, mouseWheel * WHEEL_STEP);
            }
        }
        // The saved click is handled only when clickMode3 is 1; it stays set when nothing takes
        // it.
        if (clickMode3 != 1) {
            return;
        }
        if (clickMenu(saveClickX - offset, saveClickY - offset)) {
            clickMode3 = 0;
            return;
        }
        // tabAt and the alert card get canvas coordinates, since they apply their own offset; the
        // menu, the interfaces and walking get view coordinates.
        int tab = OverlayLayout.tabAt(this, saveClickX, saveClickY);
        if (tab >= 0) {
            OverlayLayout.setFolded(tab, false);
        } else if (alertHandler.canClick(saveClickX, saveClickY)) {
            if (alertHandler.overClose(saveClickX, saveClickY)) {
                alertHandler.close();
            } else {
                alertHandler.teleport();
            }
        } else if (!clickInterfaces(saveClickX - offset, saveClickY - offset) && !walkHere(saveClickX - offset, saveClickY - offset)) {
            return;
        }
        clickMode3 = 0;
    }

    /** Lays the next rows of the region's ground; meanwhile the view shows what the smooth loading gives. */
    private void loadRegion() {
        // 4 rows a frame, so a 104-row region takes 26 frames.
        worldController.buildGround(loadRow, loadRow + LOAD_ROWS_PER_FRAME);
        loadRow += LOAD_ROWS_PER_FRAME;
        if (RegionFade.duringLoad(gameScreen)) {
            int x = gameScreen.width / 2;
            int y = gameScreen.height / 2;
            DrawingArea.drawPixels(24, y - 18, x - 80, 0, 160);
            DrawingArea.drawRectangle(y - 18, 24, 256, 0xFFFFFF, 160, x - 80);
            smallText.drawCenteredText(0xFFFFFF, x, "Loading - please wait", y - 2, true);
        }
        // loadRow -1 ends the load; the next frame draws the game.
        if (loadRow >= worldController.yMapSize()) {
            loadRow = -1;
        }
    }

    /** The scene, faded in after a load, then the overlays over it. */
    private void drawGame() {
        // The sine and cosine tables are scaled by 65536, so >> 16 turns the products back into
        // scene units.
        int ground = clientZoom * Model.COSINE[cameraPitch] >> 16;
        cameraX = myPlayer.x + (ground * Model.SINE[cameraYaw] >> 16);
        cameraY = myPlayer.y - (ground * Model.COSINE[cameraYaw] >> 16);
        cameraZ = groundHeight(myPlayer.x, myPlayer.y) - (clientZoom * Model.SINE[cameraPitch] >> 16);
        FrameBenchmark.sceneStart();
        if (!GpuScene.beginScene(worldController, cameraX, cameraY, cameraYaw, cameraZ, plane, cameraPitch, getPlayerWorldY())) {
            // When the GPU does not take the scene, the software buffers are cleared, to the fog
            // colour when fog is on.
            Arrays.fill(DrawingArea.pixels, HdSettings.fog ? HdSettings.fogColourAt(getPlayerWorldY()) : 0);
            Arrays.fill(DrawingArea.depthBuffer, 0f);
        }
        worldController.drawGround(cameraX, cameraY, cameraYaw, cameraZ, plane, cameraPitch, myPlayer.x >> 7, myPlayer.y >> 7);
        drawWorld();
        drawNpcs();
        if (HdSettings.fog && !GpuScene.inScene) {
            HdSettings.drawFog(getPlayerWorldY(), WorldController.drawDistance);
        }
        GpuScene.endScene();
        FrameBenchmark.sceneEnd();
        float fade = RegionFade.sceneFactor();
        if (!GpuScene.active) {
            // Dimming is applied only to the software picture.
            RegionFade.dim(DrawingArea.pixels, gameScreen.myPixels.length, fade);
        }
        // Draw order sets what lies on top: scene, plugin overlays, interfaces, overlay tabs,
        // alert card, overlay editor, resizable frame and chat, plugin render, item tooltip and,
        // last, the menu.
        pluginManager.triggerEvent(new SceneOverlayEvent(smallText));
        drawInterfaces();
        OverlayLayout.drawTabs(this, true);
        alertHandler.draw(false);
        OverlayLayout.draw(this, true);
        if (clientSize != 0) {
            drawFrameArt();
            drawChat(0, clientHeight - 165, 519, 165);
        }
        pluginManager.triggerEvent(new RenderEvent(smallText));
        int hovered = itemUnderMouse();
        if (hovered >= 0) {
            drawItemHover(hovered, false);
        }
        drawMenu();
    }

    /** Whether the cache update is over; when it ends, a failure is told in the chat and the custom items load. */
    private boolean cacheUpdated() {
        if (!cacheCheck.isDone()) {
            return false;
        }
        if (!cacheCheck.succeeded()) {
            pushMessage(cacheCheck.error(), 0, "");
        }
        cacheCheck = null;
        CustomItemDefinition.init();
        return true;
    }

    /** The update's loading screen: its status over a bar filled to its percent. */
    private void drawLoadingScreen() {
        int x = gameScreen.width / 2 - 150;
        int y = gameScreen.height / 2;
        Arrays.fill(DrawingArea.pixels, 0);
        smallText.drawCenteredText(0xFFFFFF, x + 150, cacheCheck.status(), y - 8, true);
        DrawingArea.drawRectangle(y, 20, 256, 0x8C1111, 300, x);
        // The bar fills 298 px inside the 300 px border, e.g. 50 percent gives 149 px.
        DrawingArea.drawPixels(18, y + 1, x + 1, 0x8C1111, cacheCheck.percent() * 298 / 100);
        smallText.drawCenteredText(0xFFFFFF, x + 150, cacheCheck.percent() + "%", y + 15, true);
    }

    /** The item in the open interface's item slot under the mouse, or -1. */
    private int itemUnderMouse() {
        if (openInterfaceID == -1) {
            return -1;
        }
        boolean fixed = clientSize == 0;
        // In fixed mode the view starts 4 px into the canvas; otherwise the interface is centred.
        return itemAt(RSInterface.interfaceCache[openInterfaceID], fixed ? 0 : interfaceX(), fixed ? 0 : interfaceY(),
                fixed ? mouseX - 4 : mouseX, fixed ? mouseY - 4 : mouseY);
    }

    /** The item under (mx, my) in the item grids of the tree drawn from rsi at (x, y), or -1. */
    private static int itemAt(RSInterface rsi, int x, int y, int mx, int my) {
        if (rsi == null || rsi.doNotDraw) {
            return -1;
        }
        if (rsi.type == RSInterface.ITEM_GRID && mx >= x && my >= y) {
            // Each slot is 32 px plus its padding, e.g. padding 10 gives a 42 px step: 50 px in is
            // column 1, 8 px into the picture.
            int stepX = 32 + rsi.invSpritePadX, stepY = 32 + rsi.invSpritePadY;
            int col = (mx - x) / stepX, row = (my - y) / stepY;
            // Clicks in the padding between pictures and on empty slots (0) give no item.
            if (col < rsi.width && row < rsi.height && (mx - x) % stepX < 32 && (my - y) % stepY < 32
                    && rsi.inv[row * rsi.width + col] > 0) {
                return rsi.inv[row * rsi.width + col] - 1;
            }
        }
        // Children move against the scroll position, along x when sideScroll is set, else along y.
        int dx = rsi.sideScroll ? rsi.scrollPosition : 0, dy = rsi.sideScroll ? 0 : rsi.scrollPosition;
        // The last child is tested first, since it is drawn on top.
        for (int i = rsi.children == null ? -1 : rsi.children.length - 1; i >= 0; i--) {
            int item = itemAt(RSInterface.interfaceCache[rsi.children[i]], x + rsi.childX[i] - dx, y + rsi.childY[i] - dy, mx, my);
            if (item >= 0) {
                return item;
            }
        }
        return -1;
    }

    /** An item's tooltip: its custom stats in the box drawHoverBoxItemDef places, else its ItemHovers name and text. */
    void drawItemHover(int itemId, boolean inTabs) {
        CustomItemDefinition custom = ItemHovers.getCustomDefinition(itemId);
        String stats = custom == null ? "" : custom.getFormattedBonuses() + custom.getCustomStats();
        int[] at = stats.isEmpty() ? null : ItemHovers.drawHoverBoxItemDef();
        ItemHovers item = ItemHovers.forId(itemId);
        if (at != null) {
            DrawingArea.fillRectangle(0x3D3630, at[1], 145, 185, 171, at[0]);
            DrawingArea.drawRectangle(at[1], 185, 171, 0xFFFF, 145, at[0]);
            int y = at[1] + 16;
            newSmallFont.drawBasicString(custom.name, at[0] + 5, y, 0xF0AE1B, -1);
            for (String line : stats.split("\n")) {
                // Lines past the box's 185 px height are skipped, though y keeps growing.
                if ((y += 13) < at[1] + 185) {
                    newSmallFont.drawBasicString(line, at[0] + 5, y, 0xFFFFFF, -1);
                }
            }
        } else if (item != null && inTabs) {
            ItemHovers.drawHoverBoxInTabs(item.getName(), item.getDescription());
        } else if (item != null) {
            ItemHovers.drawHoverBox(item.getName(), item.getDescription());
        }
    }

    /**
     * Shows NPC {@code index} as NPC {@code id} on a local tile: a new NPC stands there, a shown one
     * walks there; id 65535 removes it.
     */
    void showNpc(int index, int id, int tileX, int tileY) {
        NPC npc = npcArray[index];
        if (id == 65535) {
            // Removal swaps the last shown index into the gap, so the order of shown NPCs changes.
            for (int n = 0; npc != null && n < npcCount; n++) {
                if (npcIndices[n] == index) {
                    npcIndices[n] = npcIndices[--npcCount];
                }
            }
            npcArray[index] = null;
            return;
        }
        NPCDef def = NPCDef.forID(id);
        if (def == null) {
            return;
        }
        // The destination is set for a known NPC too, so a shown NPC with the same id walks there.
        npcDestX[index] = tileX * 128 + 64;
        npcDestY[index] = tileY * 128 + 64;
        if (npc != null && npc.desc.id == id) {
            return;
        }
        // A new index is added to the shown list; a different id at a shown index replaces the
        // NPC, standing on the new tile at once.
        if (npc == null) {
            npcIndices[npcCount++] = index;
        }
        npc = npcArray[index] = new NPC();
        npc.desc = def;
        npc.boundDim = def.squaresNeeded;
        npc.x = npcDestX[index];
        npc.y = npcDestY[index];
        npc.idleAnim = playable(def.standAnim);
    }

    /**
     * Starts an animation after {@code delay} frames on a shown NPC (65535 stops it) and a graphic
     * {@code height} above it after {@code graphicDelay} frames (65535 removes it); an id that is
     * not loaded is ignored.
     */
    void animateNpc(NPC npc, int anim, int delay, int graphic, int height, int graphicDelay) {
        if (npc == null) {
            return;
        }
        // An animation that is not loaded is ignored and leaves any running one alone.
        if (anim == 65535 || playable(anim) >= 0) {
            npc.anim = anim == 65535 ? -1 : anim;
            npc.animationDelay = delay;
            npc.currentAnimFrame = npc.animCycle = 0;
            npc.nextAnimationFrame = 1;
        }
        // graphic comes from an unsigned word, so only the upper bound needs a check.
        if (graphic == 65535 || graphic < SpotAnim.cache.length && SpotAnim.cache[graphic] != null
                && SpotAnim.cache[graphic].animation != null) {
            npc.graphic = graphic == 65535 ? -1 : graphic;
            npc.graphicHeight = height;
            npc.graphicDelay = graphicDelay;
            // currentAnim -1 makes playEffects start the graphic at frame 0 once its delay has run
            // out.
            npc.currentAnim = -1;
        }
    }

    /**
     * One frame of an NPC's started animation and graphic: each waits out its delay, then steps by
     * its delays and ends after its last step.
     */
    private static void playEffects(NPC npc) {
        if (npc.anim >= 0 && npc.animationDelay > 0) {
            npc.animationDelay--;
        } else if (npc.anim >= 0 && ++npc.animCycle > Animation.anims[npc.anim].delays[npc.currentAnimFrame]) {
            npc.animCycle = 0;
            // nextAnimationFrame is always one past the current step.
            npc.nextAnimationFrame = ++npc.currentAnimFrame + 1;
            if (npc.currentAnimFrame >= Animation.anims[npc.anim].frameIDs.length) {
                npc.anim = -1;
            }
        }
        if (npc.graphic < 0) {
            return;
        }
        Animation g = SpotAnim.cache[npc.graphic].animation;
        if (npc.graphicDelay > 0) {
            npc.graphicDelay--;
        } else if (npc.currentAnim < 0) {
            npc.currentAnim = npc.graphicCycle = 0;
        } else if (++npc.graphicCycle > g.delays[npc.currentAnim]) {
            npc.graphicCycle = 0;
            if (++npc.currentAnim >= g.frameIDs.length) {
                npc.graphic = npc.currentAnim = -1;
            }
        }
    }

    /** The animation id when it is loaded, else -1. */
    private static int playable(int id) {
        return id >= 0 && id < Animation.anims.length && Animation.anims[id] != null ? id : -1;
    }

    /** One frame of an NPC: a step toward its tile, walking or standing, and its animation advanced. */
    private void moveNpc(NPC npc, int index) {
        int dx = npcDestX[index] - npc.x;
        int dy = npcDestY[index] - npc.y;
        // Each axis moves at most 4 scene units a frame, so a tile takes 32 frames.
        npc.x += Math.max(-4, Math.min(4, dx));
        npc.y += Math.max(-4, Math.min(4, dy));
        // The walk animation plays while moving; otherwise the stand animation, or none when it is
        // not loaded.
        int want = dx != 0 || dy != 0 ? playable(npc.desc.walkAnim) : npc.idleAnim;
        if (npc.forcedAnim != want) {
            npc.forcedAnim = want;
            // A change of animation starts the new one from step 0.
            npc.currentForcedAnimFrame = npc.idleCycle = 0;
        }
        if (want < 0) {
            return;
        }
        Animation a = Animation.anims[want];
        if (++npc.idleCycle > a.delays[npc.currentForcedAnimFrame]) {
            npc.idleCycle = 0;
            npc.currentForcedAnimFrame = nextStep(a, npc.currentForcedAnimFrame);
        }
        npc.nextIdleAnimationFrame = nextStep(a, npc.currentForcedAnimFrame);
    }

    /** The step after {@code step}; past the last one the animation repeats {@code loop} steps from its end. */
    private static int nextStep(Animation a, int step) {
        int count = a.frameIDs.length;
        // With 10 steps and loop 3, the step after the last is 7; a loop of 0 or more than the
        // step count restarts at 0.
        return step + 1 < count ? step + 1 : a.loop > 0 && a.loop <= count ? count - a.loop : 0;
    }

    /** Moves the shown NPCs and draws each one's model on the ground, its name and level above it. */
    private void drawNpcs() {
        int sin = Model.SINE[cameraYaw];
        int cos = Model.COSINE[cameraYaw];
        for (int n = 0; n < npcCount; n++) {
            int index = npcIndices[n];
            NPC npc = npcArray[index];
            moveNpc(npc, index);
            playEffects(npc);
            Model model = npc.getRotatedModel();
            if (model == null || !projectToScreen(npc.x, npc.y, model.modelHeight + 12)) {
                continue;
            }
            int dx = npc.x - cameraX;
            int dy = npc.y - cameraY;
            int dz = groundHeight(npc.x, npc.y) - cameraZ;
            // Rotates the offset from the camera by the yaw into view space.
            model.renderSingle(cameraYaw, 0, cameraPitch, dy * sin + dx * cos >> 16, dz, dy * cos - dx * sin >> 16);
            if (Model.projectionListener != null) {
                int[] sx = new int[model.anInt1626];
                int[] sy = new int[model.anInt1626];
                for (int v = 0; v < model.anInt1626; v++) {
                    WorldController.project(dx + model.anIntArray1627[v], dy + model.anIntArray1629[v],
                            dz + model.anIntArray1628[v], cameraYaw, cameraPitch);
                    sx[v] = WorldController.projectedX;
                    sy[v] = WorldController.projectedY;
                }
                // The key packs a 1 at bit 29, the index from bit 14 and the tile y and x in 7
                // bits each; it holds only for indices below 32768 and tiles below 128.
                Model.projectionListener.modelProjected(1 << 29 | index << 14 | (npc.y >> 7) << 7 | npc.x >> 7,
                        -1, sx, sy, model.anInt1626);
            }
            String level = npc.desc.combatLevel > 0 ? " (level-" + npc.desc.combatLevel + ")" : "";
            if (npc.desc.name != null) {
                smallText.drawCenteredText(0xFFFF00, projectedX, npc.desc.name + level, projectedY, true);
            }
        }
    }

    /** The client's own menu actions; the plugins' rows carry their own ids. */
    static final int WALK_HERE = 1;
    static final int MARK_TILE = 2;
    static final int EDIT_MARK = 3;
    static final int UNMARK_TILE = 4;
    /** The packet that asks to walk to a world tile (word x, word y). */
    static final int WALK_PACKET = 36;
    /** The menu's title bar and row heights, where it is open and how wide. */
    static final int MENU_TOP = 19;
    static final int MENU_ROW = 15;
    boolean menuOpen;
    int menuX;
    int menuY;
    int menuWidth;
    /** The button of the last press; the id the next tile marker takes. */
    volatile int pressButton;
    int nextMarkerId = 1;
    /** Times every press; set while it finds an auto-clicker. */
    final ClickAntiCheat clickCheck = new ClickAntiCheat();
    boolean autoClicker;
    /** The player as drawn while it has no model of its own: a plain box. */
    final Model playerBox = WorldController.box(32, 32, 128, 43 << 10 | 5 << 7 | 60);

    /** An NPC index: the top {@link Configuration#NPC_BITS} bits of the whole bytes that hold them. */
    static int readNpcIndex(Stream in) {
        // The index fills whole bytes, e.g. 14 bits take 2 bytes and are shifted right by 2.
        int bytes = (Configuration.NPC_BITS + 7) / 8;
        int bits = 0;
        for (int i = 0; i < bytes; i++) {
            bits = bits << 8 | in.readUnsignedByte();
        }
        return bits >>> bytes * 8 - Configuration.NPC_BITS;
    }

    /** The player's region corner (a new one is laid afresh), level and tile; a walk ends. */
    void enterRegion(int regionX, int regionY, int level, int x, int y) {
        // Only a new corner gets a new world and a reload; the same corner keeps the shown
        // objects.
        if (regionX != baseX || regionY != baseY) {
            baseX = regionX;
            baseY = regionY;
            worldController = new WorldController(new int[4][REGION_TILES + 1][REGION_TILES + 1]);
            rebuildRegion();
        }
        plane = level;
        myPlayer.x = x * 128 + 64;
        myPlayer.y = y * 128 + 64;
        // Entering a region ends any walk.
        destX = destY = 0;
    }

    /**
     * A press: its button is kept for the frame, and its time goes to the click check; when that
     * finds an auto-clicker, the server is told once (the click still counts).
     */
    @Override
    public void mousePressed(MouseEvent e) {
        pressButton = e.getButton();
        // getWhen is in milliseconds; the check takes nanoseconds.
        clickCheck.recordClick(TimeUnit.MILLISECONDS.toNanos(e.getWhen()));
        boolean found = clickCheck.analyze();
        if (found && !autoClicker) {
            sendCustomRequest("[Component=Click-Check;Suspicion=" + clickCheck.getSuspicionLevel() + "]");
        }
        // Kept until the report could be sent, so a detection before login is told once connected.
        autoClicker = found && socketStream != null;
        super.mousePressed(e);
    }

    /** The world over the ground: the player's step, the highlights and objects, and the player. */
    private void drawWorld() {
        if (destX != 0) {
            int x = destX * 128 + 64, y = destY * 128 + 64;
            // The player moves up to 32 units a frame on each axis, 4 frames a tile, and lands
            // exactly on the tile's centre.
            myPlayer.x += Math.max(-32, Math.min(32, x - myPlayer.x));
            myPlayer.y += Math.max(-32, Math.min(32, y - myPlayer.y));
            if (myPlayer.x == x && myPlayer.y == y) {
                destX = destY = 0;
            }
        }
        worldController.drawOverGround(smallText);
        Model model = myPlayer.getRotatedModel();
        worldController.drawModel(model != null ? model : playerBox, myPlayer.x, myPlayer.y,
                groundHeight(myPlayer.x, myPlayer.y), 0, -1);
    }

    /** The local tile under view point (x, y) as x << 8 | y, or -1. */
    int tileAt(int x, int y) {
        int px = myPlayer.x >> 7, py = myPlayer.y >> 7, d = WorldController.drawDistance;
        int[] sx = new int[4], sy = new int[4];
        // Tiles within the draw distance of the player, keeping a one-tile margin at the region's
        // edges.
        for (int tx = Math.max(1, px - d); tx < Math.min(REGION_TILES - 1, px + d); tx++) {
            for (int ty = Math.max(1, py - d); ty < Math.min(REGION_TILES - 1, py + d); ty++) {
                boolean seen = true;
                for (int c = 0; c < 4 && seen; c++) {
                    // The corners go (0,0), (1,0), (1,1), (0,1), around the tile, for the inside
                    // test; + binds before <<.
                    seen = projectToScreen(tx + (c == 1 || c == 2 ? 1 : 0) << 7, ty + (c >> 1) << 7, 0);
                    sx[c] = projectedX;
                    sy[c] = projectedY;
                }
                if (seen && WorldController.inside(sx, sy, x, y)) {
                    // Both coordinates are below 256, so x << 8 | y keeps them apart.
                    return tx << 8 | ty;
                }
            }
        }
        return -1;
    }

    /** A left click on a tile in the view walks there; false when no tile is under it. */
    private boolean walkHere(int x, int y) {
        int tile = x < gameScreen.width && y < gameScreen.height ? tileAt(x, y) : -1;
        if (tile >= 0) {
            walkTo(tile >> 8, tile & 0xFF);
        }
        return tile >= 0;
    }

    /** Sets the walk target (a local tile) and asks the server to walk to its world tile. */
    void walkTo(int x, int y) {
        destX = x;
        destY = y;
        synchronized (stream) {
            stream.createFrame(WALK_PACKET);
            stream.writeWord(baseX + x);
            stream.writeWord(baseY + y);
        }
    }

    /** With the menu open a click chooses a row (or closes it); a right click in the view opens it; false for neither. */
    private boolean clickMenu(int x, int y) {
        if (menuOpen) {
            menuOpen = false;
            // row is used only after the y test, since integer division rounds toward zero above
            // the first row.
            int row = (y - menuY - MENU_TOP) / MENU_ROW;
            if (x >= menuX && x < menuX + menuWidth && y >= menuY + MENU_TOP && row < menuActionRow) {
                int[] a = menuActions[row];
                runMenuAction(a[0], a[1], a[2]);
                pluginManager.triggerEvent(new MenuOptionClickedEvent(a[0], a[1], a[2], a[3], a[4]));
            }
            // With the menu open any click is taken, inside it or not.
            return true;
        }
        // Only a right press inside the view opens the menu.
        if (pressButton != MouseEvent.BUTTON3 || x < 0 || y < 0 || x >= gameScreen.width || y >= gameScreen.height) {
            return false;
        }
        openMenu(x, y);
        return true;
    }

    /**
     * Builds the menu for view point (x, y): walking to the tile and its marker actions, then each
     * object on the tile and each NPC under the point, whose menus the plugins are told of.
     */
    private void openMenu(int x, int y) {
        menuActionRow = 0;
        int tile = tileAt(x, y);
        // With no tile, tx and ty are meaningless; they are used only when tile >= 0.
        int tx = tile >> 8, ty = tile & 0xFF;
        if (tile >= 0) {
            addMenuEntry("Walk here", WALK_HERE, tx, ty, 0, 0);
            int marker = markerAt(tx, ty);
            if (marker >= 0) {
                addMenuEntry("Edit Mark", EDIT_MARK, marker, 0, 0, 0);
                addMenuEntry("Unmark tile", UNMARK_TILE, marker, 0, 0, 0);
            } else if (shifting) {
                // Marking an unmarked tile is offered only with shift held.
                addMenuEntry("Mark tile", MARK_TILE, tx, ty, 0, 0);
            }
            Tile on = worldController.tileArray[plane][tx][ty];
            for (int i = 0; on != null && i < on.entityCount; i++) {
                InteractableObject o = on.interactableObjects[i];
                pluginManager.triggerEvent(new EntityMenuEvent(EntityMenuEvent.Kind.OBJECT, o.uid, baseX + tx, baseY + ty,
                        plane, o.interactiveObjUID, ObjectDef.forID(o.interactiveObjUID).name));
            }
        }
        for (int n = 0; n < npcCount; n++) {
            NPC npc = npcArray[npcIndices[n]];
            if (npcUnder(npc, x, y)) {
                pluginManager.triggerEvent(new EntityMenuEvent(EntityMenuEvent.Kind.NPC, npcIndices[n], baseX + (npc.x >> 7),
                        baseY + (npc.y >> 7), plane, npc.desc.id, npc.desc.name));
            }
        }
        menuWidth = boldText.getTextWidth("Choose Option") + 8;
        for (int row = 0; row < menuActionRow; row++) {
            menuWidth = Math.max(menuWidth, boldText.getTextWidth(menuActionName[row]) + 8);
        }
        // Centred on the click and kept inside the view.
        menuX = Math.max(0, Math.min(x - menuWidth / 2, gameScreen.width - menuWidth));
        menuY = Math.max(0, Math.min(y, gameScreen.height - MENU_TOP - menuActionRow * MENU_ROW));
        // A menu without rows stays closed.
        menuOpen = menuActionRow > 0;
    }

    /** The id of the player's marker on a local tile of this level, or -1. */
    private int markerAt(int x, int y) {
        for (Map.Entry<Integer, HighlightTile> marker : worldController.userMarkers.entrySet()) {
            HighlightTile t = marker.getValue();
            if (t.plane == plane && t.localX == x && t.localY == y) {
                return marker.getKey();
            }
        }
        return -1;
    }

    /** Whether view point (x, y) is in the screen box of an NPC's footprint up to its height. */
    private boolean npcUnder(NPC npc, int x, int y) {
        // Half the footprint in scene units: boundDim tiles of 128, halved.
        int half = npc.boundDim * 64;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int c = 0; c < 8; c++) {
            // All 8 corners of the footprint's box must project; if one cannot, the NPC is not
            // under the point.
            if (!projectToScreen(npc.x + ((c & 1) == 0 ? -half : half), npc.y + ((c & 2) == 0 ? -half : half), (c & 4) == 0 ? 0 : npc.height)) {
                return false;
            }
            minX = Math.min(minX, projectedX);
            maxX = Math.max(maxX, projectedX);
            minY = Math.min(minY, projectedY);
            maxY = Math.max(maxY, projectedY);
        }
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /** Runs a chosen row of the client's own: walk, or mark, edit or unmark a tile. */
    private void runMenuAction(int action, int arg1, int arg2) {
        if (action == WALK_HERE) {
            walkTo(arg1, arg2);
        } else if (action == MARK_TILE) {
            // Marker ids start at 1 and are never reused in a session.
            int id = nextMarkerId++;
            worldController.userMarkers.put(id, new HighlightTile(plane, arg1, arg2, 0xFFFFFF, 64, 1, HighlightTile.HighlightType.USER_MARKER));
            pluginManager.triggerEvent(new TileMarkerAddedEvent(id));
        } else if (action == EDIT_MARK) {
            HighlightTile t = worldController.userMarkers.get(arg1);
            pluginManager.triggerEvent(new TileMarkerEditedEvent(arg1, t.color, t.alpha, t.borderSize, t.markerLabel));
        } else if (action == UNMARK_TILE) {
            worldController.userMarkers.remove(arg1);
        }
    }

    /** The open menu: its title bar over its rows, the row under the mouse in yellow. */
    private void drawMenu() {
        if (!menuOpen) {
            return;
        }
        int offset = clientSize == 0 ? 4 : 0;
        // 2 px more for the bottom border below the last row.
        int height = MENU_TOP + menuActionRow * MENU_ROW + 2;
        DrawingArea.drawPixels(height, menuY, menuX, 0x5D5447, menuWidth);
        DrawingArea.drawPixels(height - MENU_TOP - 1, menuY + MENU_TOP, menuX + 1, 0, menuWidth - 2);
        boldText.drawBasicString("Choose Option", menuX + 3, menuY + 14, 0, -1);
        for (int row = 0; row < menuActionRow; row++) {
            int top = menuY + MENU_TOP + row * MENU_ROW;
            boolean over = mouseX - offset >= menuX && mouseX - offset < menuX + menuWidth && mouseY - offset >= top && mouseY - offset < top + MENU_ROW;
            boldText.drawBasicString(menuActionName[row], menuX + 3, top + 12, over ? 0xFFFF00 : 0xFFFFFF, 0);
        }
    }

    /**
     * The game frame's art: in fixed mode the edges and shadow around the view and chat on the
     * canvas behind them, in the resizable modes the side panel's edges and the chat box's shadow;
     * the minimap frame and the pouch orb beside it.
     */
    private void drawFrameArt() {
        if (!FrameAssets.available()) {
            return;
        }
        int width = clientWidth, height = clientHeight;
        if (clientSize == 0) {
            drawFixedEdges(0, 0);
            FrameAssets.shadowTopRight(4 + VIEW_WIDTH, 4, CHAT_Y + CHAT_HEIGHT);
        } else {
            int panelX = width - 246, panelY = sidePanelTop();
            FrameAssets.shadowTopRight(519, height - 165, height);
            FrameAssets.leftEdge(panelX, panelY, height);
            FrameAssets.topEdge(panelY, panelX, width);
            FrameAssets.topLeftCorner(panelX, panelY);
        }
        int mapX = clientSize == 0 ? 595 : width - 170;
        FrameAssets.mapFrame(mapX);
        FrameAssets.pouchOrb().drawAdvancedSprite(mapX - 44, 130);
    }

    /**
     * The fixed frame's left and top edges and their corner, into a drawing area whose top-left is
     * canvas point (dx, dy): they reach into the view and the chat box, so those draw them too.
     */
    private static void drawFixedEdges(int dx, int dy) {
        if (FrameAssets.available()) {
            // Into the chat box (dx 4, dy 342) the edges come out at negative y, above its top.
            FrameAssets.leftEdge(4 - dx, 4 - dy, clientHeight - dy);
            FrameAssets.topEdge(4 - dy, 4 - dx, 4 + VIEW_WIDTH - dx);
            FrameAssets.topLeftCorner(4 - dx, 4 - dy);
        }
    }

    /** The chat box at (x, y): the newest lines at the bottom, wrapped to its width, over the input line. */
    private synchronized void drawChat(int x, int y, int width, int height) {
        RankIcons.beginChatDraw();
        // In fixed mode alpha 256 makes the box opaque.
        DrawingArea.drawTransparentBox(x, y, width, height, 0x2B2620, clientSize == 0 ? 256 : 180);
        int line = y + height - 6;
        smallText.drawChatInput(0xFFFFFF, x + 6, chatInput + "*", line, true);
        DrawingArea.drawPixels(1, line - 15, x, 0x807660, width);
        // Lines are drawn upward until they come within 30 px of the top.
        for (int i = 0; i < CHAT_LINES && chatMessages[i] != null && line > y + 30; i++) {
            String name = chatNames[i] == null || chatNames[i].isEmpty() ? "" : chatNames[i] + ": ";
            List<String> parts = wrap(name + chatMessages[i], width - 12);
            // A wrapped line's parts are drawn last part first, so they read downward.
            for (int p = parts.size() - 1; p >= 0 && line > y + 30; p--) {
                line -= 14;
                chatLine(parts.get(p), x + 6, line - 6, true);
            }
        }
        RankIcons.endChatDraw();
    }

    /** Draws a chat line from x when asked and gives its width: its text, and for each icon tag its icon in 15 px. */
    private int chatLine(String text, int x, int baseline, boolean draw) {
        Matcher tag = CHAT_TAG.matcher(text);
        int start = x;
        // Alternates the text before a tag with the tag's 15 px icon, until no tag is left.
        for (int from = 0; ; from = tag.end()) {
            boolean found = tag.find();
            String part = text.substring(from, found ? tag.start() : text.length());
            if (draw) {
                smallText.drawChatInput(0xE8DCC0, x, part, baseline, true);
            }
            x += smallText.getTextWidth(part);
            if (!found) {
                return x - start;
            }
            // When only measuring, no icon is looked up.
            Sprite icon = draw ? chatIcon(tag.group(1)) : null;
            if (icon != null) {
                icon.drawSprite(x, baseline - 12);
            }
            x += CHAT_ICON_WIDTH;
        }
    }

    /** The icon a chat tag names: an item or npc picture, a chat icon, or a sprite such as a rank icon (animated). */
    private static Sprite chatIcon(String tag) {
        if (ChatItemIcons.isTag(tag)) {
            return ChatItemIcons.forTag(tag);
        }
        // The pattern's only other form is img= with 1 to 4 digits, so after the first four
        // characters come only digits.
        int id = Integer.parseInt(tag.substring(4));
        Sprite icon = ChatIcons.get(id);
        // An id past the sprite table gives null, and the 15 px is still kept.
        return icon != null || id >= SpriteLoader.sprites.length ? icon : RankIcons.animate(SpriteLoader.sprites[id]);
    }

    /** The text cut at spaces into lines no wider than {@code width}. */
    private List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            // Widths are measured with chatLine, so each tag counts 15 px; a single word wider
            // than width stays whole.
            if (!line.isEmpty() && chatLine(line + " " + word, 0, 0, false) > width) {
                lines.add(line);
                line = word;
            } else {
                line = line.isEmpty() ? word : line + " " + word;
            }
        }
        lines.add(line);
        return lines;
    }

    /** Copies the game view (and in fixed mode the chat box, over the frame art) onto the canvas, once it is shown. */
    private void present() {
        Graphics g = canvas.getGraphics();
        if (g == null) {
            return;
        }
        if (fullRedraw) {
            fullRedraw = false;
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            if (clientSize == 0) {
                frameScreen.drawGraphics(0, g, 0);
            }
        }
        if (clientSize == 0) {
            // drawGraphics takes y first: the view at (4, 4) and the chat box at (4, 342).
            gameScreen.drawGraphics(4, g, 4);
            chatScreen.drawGraphics(CHAT_Y, g, 4);
        } else {
            gameScreen.drawGraphics(0, g, 0);
        }
        g.dispose();
    }

    void openWindow() {
        pluginHub = new PluginHubPanel(pluginManager, SIDE_WIDTH);
        pluginManager.setSettingsOpener(pluginHub::showSettings);
        errorConsole = new ErrorConsolePanel(SIDE_WIDTH);
        JTabbedPane pages = new JTabbedPane();
        pages.addTab("Plugins", pluginHub);
        pages.addTab("Errors", errorConsole);

        frame = new JFrame(Configuration.CLIENT_NAME + " " + Configuration.CLIENT_VERSION);
        // Disposing the frame fires windowClosed, which shuts the client down.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        canvas.setPreferredSize(new Dimension(765, 503));
        frame.getContentPane().add(canvas, BorderLayout.CENTER);
        frame.getContentPane().add(pages, BorderLayout.EAST);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                shutdown();
            }
        });
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    void shutdown() {
        stopLoop();
        pluginManager.stopPlugins();
        pluginHub.dispose();
        errorConsole.dispose();
    }
}
