package com.ralranor.client;

import com.ralranor.client.api.event.RenderEvent;
import com.ralranor.client.api.event.SceneOverlayEvent;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.client.api.ui.ErrorConsolePanel;
import com.ralranor.client.api.ui.PluginHubPanel;
import com.ralranor.client.errorlog.ErrorLog;
import com.ralranor.client.plugins.fade.RegionFade;
import com.ralranor.client.plugins.hd.HdPlugin;
import com.ralranor.client.plugins.hd.HdSettings;
import com.ralranor.client.plugins.overlaymover.OverlayMoverPlugin;
import com.ralranor.client.plugins.viewdistance.ExtendedViewDistance;
import com.ralranor.client.plugins.viewdistance.ViewDistancePlugin;
import com.ralranor.entity.NPC;
import com.ralranor.entity.Player;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.RSImageProducer;
import com.ralranor.graphics.TextDrawingArea;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.bench.FrameBenchmark;
import com.ralranor.graphics.gpu.GpuScene;
import com.ralranor.graphics.model.Model;
import com.ralranor.net.RSSocket;
import com.ralranor.ui.components.PotionTimerData;
import com.ralranor.util.Deque;
import com.ralranor.util.Stream;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    /** The config values the server sets, by id. */
    public final int[] variousSettings = new int[5000];
    /** NPCs and players by index, and the indices of those in view. */
    final NPC[] npcArray = new NPC[16384];
    final int[] npcIndices = new int[16384];
    int npcCount;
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
    /** Set when the whole canvas is to be drawn again. */
    boolean fullRedraw = true;

    /** The server connection and the buffer packets are written into. */
    RSSocket socketStream;
    final Stream stream = new Stream(new byte[5000]);

    Client() {
        alertHandler = new AlertHandler(this);
    }

    public static void main(String[] args) throws Exception {
        ErrorLog.install(Configuration.getHost());
        Client client = launch(System.getProperty(CONFIG_DIR_PROPERTY,
                System.getProperty("user.home") + File.separator + ".aragon-client"));
        EventQueue.invokeAndWait(client::openWindow);
        client.startLoop();
    }

    /** A client with its plugins started and the player in the scene, its region loading. */
    static Client launch(String configDirectory) {
        // The engine's tables load first; the boss definitions register into them.
        Animation.loadTables();
        Client client = new Client();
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
        return (clientWidth - 512) / 2;
    }

    static int interfaceY() {
        return (clientHeight - 334) / 2;
    }

    /** Adds a chat line for the game view to show. */
    public synchronized void pushMessage(String text, int type, String name) {
        System.arraycopy(chatTypes, 0, chatTypes, 1, CHAT_LINES - 1);
        System.arraycopy(chatNames, 0, chatNames, 1, CHAT_LINES - 1);
        System.arraycopy(chatMessages, 0, chatMessages, 1, CHAT_LINES - 1);
        chatTypes[0] = type;
        chatNames[0] = name;
        chatMessages[0] = text;
    }

    /** Adds a right-click menu row; choosing it posts its action and arguments to the plugins. */
    public void addMenuEntry(String text, int actionId, int arg1, int arg2, int arg3, int arg4) {
        if (menuActionRow < MENU_ROWS) {
            menuActionName[menuActionRow] = text;
            menuActions[menuActionRow++] = new int[]{actionId, arg1, arg2, arg3, arg4};
        }
    }

    public NPC getNpc(int index) {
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
        int south = h[tileX][tileY] * (128 - fx) + h[tileX + 1][tileY] * fx >> 7;
        int north = h[tileX][tileY + 1] * (128 - fx) + h[tileX + 1][tileY + 1] * fx >> 7;
        return south * (128 - fy) + north * fy >> 7;
    }

    /**
     * Projects a scene point {@code height} above the ground through the camera; false when it is
     * outside the region or behind the camera, else the screen point is kept.
     */
    public boolean projectToScreen(int x, int y, int height) {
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
        sendText(COMMAND_PACKET, request);
    }

    /** Sends a server command such as {@code tele x y plane}, when connected. */
    public void sendServerCommand(String command) {
        sendText(COMMAND_PACKET, command);
    }

    private synchronized void sendText(int packet, String text) {
        if (socketStream == null) {
            return;
        }
        stream.currentOffset = 0;
        stream.writeByte(packet);
        stream.writeByte(text.length() + 1);
        stream.writeString(text);
        try {
            socketStream.queueBytes(stream.currentOffset, stream.buffer);
        } catch (IOException e) {
            ErrorLog.report(e);
            socketStream.close();
            socketStream = null;
        }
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
        return potionTimers == null ? new PotionTimerData.Timer[0] : potionTimers.timers;
    }

    void startPlugins(String configDirectory) {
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
        myPlayer.x = myPlayer.y = REGION_TILES / 2 * 128 + 64;
        myPlayer.visible = true;
        loggedIn = true;
        updateGameArea();
    }

    /** One frame: the typed keys and the click, the queued settings, then the region load or the game view. */
    @Override
    void processFrame() {
        processChatInput();
        HdSettings.applyPending();
        ExtendedViewDistance.applyPending();
        if (clientSize != 0 && canvas.getWidth() > 0
                && (canvas.getWidth() != clientWidth || canvas.getHeight() != clientHeight)) {
            clientWidth = canvas.getWidth();
            clientHeight = canvas.getHeight();
        }
        int width = clientSize == 0 ? VIEW_WIDTH : clientWidth;
        int height = clientSize == 0 ? VIEW_HEIGHT : clientHeight;
        if (gameScreen == null || gameScreen.width != width || gameScreen.height != height) {
            gameScreen = new RSImageProducer(width, height);
            fullRedraw = true;
        }
        GpuScene.beginFrame();
        FrameBenchmark.frameStart();
        if (clientSize == 0) {
            chatScreen.initDrawingArea();
            drawChat(0, 0, VIEW_WIDTH, CHAT_HEIGHT);
        }
        gameScreen.initDrawingArea();
        if (loadRow >= 0) {
            loadRegion();
        } else {
            processClicks();
            drawGame();
        }
        if (!GpuScene.active) {
            present();
        }
        GpuScene.endFrame();
        FrameBenchmark.frameEnd();
    }

    /** Typed keys build the chat input; Enter sends it. */
    private void processChatInput() {
        for (int c = readChar(); c != -1; c = readChar()) {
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
        } else if (!HdPlugin.handleCommand(line) && !ViewDistancePlugin.handleCommand(line)
                && !OverlayMoverPlugin.handleCommand(line) && !GpuScene.handleCommand(line)
                && !FrameBenchmark.handleCommand(line)) {
            sendServerCommand(line.substring(2));
        }
    }

    /** The click of this frame: the overlay edit session, a folded overlay's tab, or the alert card. */
    private void processClicks() {
        OverlayLayout.process(this, true);
        if (clickMode3 != 1) {
            return;
        }
        int tab = OverlayLayout.tabAt(this, saveClickX, saveClickY);
        if (tab >= 0) {
            OverlayLayout.setFolded(tab, false);
        } else if (alertHandler.canClick(saveClickX, saveClickY)) {
            if (alertHandler.overClose(saveClickX, saveClickY)) {
                alertHandler.close();
            } else {
                alertHandler.teleport();
            }
        } else {
            return;
        }
        clickMode3 = 0;
    }

    /** Lays the next rows of the region's ground; meanwhile the view shows what the smooth loading gives. */
    private void loadRegion() {
        worldController.buildGround(loadRow, loadRow + LOAD_ROWS_PER_FRAME);
        loadRow += LOAD_ROWS_PER_FRAME;
        if (RegionFade.duringLoad(gameScreen)) {
            int x = gameScreen.width / 2;
            int y = gameScreen.height / 2;
            DrawingArea.drawPixels(24, y - 18, x - 80, 0, 160);
            DrawingArea.drawRectangle(y - 18, 24, 256, 0xFFFFFF, 160, x - 80);
            smallText.drawCenteredText(0xFFFFFF, x, "Loading - please wait", y - 2, true);
        }
        if (loadRow >= worldController.yMapSize()) {
            loadRow = -1;
        }
    }

    /** The scene, faded in after a load, then the overlays over it. */
    private void drawGame() {
        int ground = clientZoom * Model.COSINE[cameraPitch] >> 16;
        cameraX = myPlayer.x + (ground * Model.SINE[cameraYaw] >> 16);
        cameraY = myPlayer.y - (ground * Model.COSINE[cameraYaw] >> 16);
        cameraZ = groundHeight(myPlayer.x, myPlayer.y) - (clientZoom * Model.SINE[cameraPitch] >> 16);
        FrameBenchmark.sceneStart();
        if (!GpuScene.beginScene(worldController, cameraX, cameraY, cameraYaw, cameraZ, plane, cameraPitch, getPlayerWorldY())) {
            Arrays.fill(DrawingArea.pixels, HdSettings.fog ? HdSettings.fogColourAt(getPlayerWorldY()) : 0);
            Arrays.fill(DrawingArea.depthBuffer, 0f);
        }
        worldController.drawGround(cameraX, cameraY, cameraYaw, cameraZ, plane, cameraPitch, myPlayer.x >> 7, myPlayer.y >> 7);
        if (HdSettings.fog && !GpuScene.inScene) {
            HdSettings.drawFog(getPlayerWorldY(), WorldController.drawDistance);
        }
        GpuScene.endScene();
        FrameBenchmark.sceneEnd();
        float fade = RegionFade.sceneFactor();
        if (!GpuScene.active) {
            RegionFade.dim(DrawingArea.pixels, gameScreen.myPixels.length, fade);
        }
        pluginManager.triggerEvent(new SceneOverlayEvent(smallText));
        OverlayLayout.drawTabs(this, true);
        alertHandler.draw(false);
        OverlayLayout.draw(this, true);
        if (clientSize != 0) {
            drawChat(0, clientHeight - 165, 519, 165);
        }
        pluginManager.triggerEvent(new RenderEvent(smallText));
    }

    /** The chat box at (x, y): the newest lines at the bottom, wrapped to its width, over the input line. */
    private synchronized void drawChat(int x, int y, int width, int height) {
        DrawingArea.drawTransparentBox(x, y, width, height, 0x2B2620, clientSize == 0 ? 256 : 180);
        int line = y + height - 6;
        smallText.drawChatInput(0xFFFFFF, x + 6, chatInput + "*", line, true);
        DrawingArea.drawPixels(1, line - 15, x, 0x807660, width);
        for (int i = 0; i < CHAT_LINES && chatMessages[i] != null && line > y + 30; i++) {
            String name = chatNames[i] == null || chatNames[i].isEmpty() ? "" : chatNames[i] + ": ";
            List<String> parts = wrap(name + chatMessages[i], width - 12);
            for (int p = parts.size() - 1; p >= 0 && line > y + 30; p--) {
                line -= 14;
                smallText.drawChatInput(0xE8DCC0, x + 6, parts.get(p), line - 6, true);
            }
        }
    }

    /** The text cut at spaces into lines no wider than {@code width}. */
    private List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            if (!line.isEmpty() && smallText.getTextWidth(line + " " + word) > width) {
                lines.add(line);
                line = word;
            } else {
                line = line.isEmpty() ? word : line + " " + word;
            }
        }
        lines.add(line);
        return lines;
    }

    /** Copies the game view (and in fixed mode the chat box) onto the canvas, once it is shown. */
    private void present() {
        Graphics g = canvas.getGraphics();
        if (g == null) {
            return;
        }
        if (fullRedraw) {
            fullRedraw = false;
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        if (clientSize == 0) {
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
