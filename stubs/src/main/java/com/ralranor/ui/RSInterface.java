package com.ralranor.ui;

import com.ralranor.graphics.TextDrawingArea;
import com.ralranor.graphics.sprite.SettingsAssets;
import com.ralranor.graphics.sprite.Sprite;
import com.ralranor.ui.components.SetEffectData;
import com.ralranor.ui.components.dropdown.Dropdown;
import com.ralranor.ui.widgets.tabbed.TabbedWidget;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the game engine's interface tree (not part of this project): every interface is
 * registered in {@link #interfaceCache} under its id and keeps what its factory was given, so a
 * drawer can walk a tree from its root through {@link #children}.
 */
public class RSInterface {

    /** Room for every id the custom widgets hand out (the highest is just above 154000). */
    public static RSInterface[] interfaceCache = new RSInterface[160_000];
    /** The small, regular and bold fonts, set by the client before interfaces are built. */
    public static TextDrawingArea[] fonts = new TextDrawingArea[3];

    /** Kinds of interface ({@link #type}); 498 is the themed button SettingsInterface sets. */
    public static final int CONTAINER = 0, TEXT = 1, WRAPPED_TEXT = 2, SPRITE = 3, BOX = 4,
            THEMED_BOX = 5, SEPARATOR = 6, ITEM_GRID = 7, PROGRESS_BAR = 8, CHECK_BOX = 9,
            DROPDOWN = 10, SLIDER = 11, RGB_PICKER = 12, CONFIG_BUTTON = 13, NPC_MODEL = 14,
            PLAYER_MODEL = 15, HEADER = 16, TABS = 17, PANEL = 18, THEMED_BUTTON = 498;
    /** Click actions ({@link #atActionType}): send the id, close the window, toggle or set a config. */
    public static final int ACTION_BUTTON = 1, ACTION_CLOSE = 3, ACTION_TOGGLE = 4, ACTION_SELECT = 5;

    /** The data panels; each is drawn from its message (the set-effect panel from setEffectData). */
    public enum Panel {
        DROP_EDITOR, DROP_EDITOR_LIST, DROP_EDITOR_ROWS, DROP_RATE, DROP_RATE_ROWS,
        DROP_TABLE, DROP_TABLE_LIST, DROP_TABLE_ROWS, LEADERBOARD, LEADERBOARD_LIST,
        LEADERBOARD_ROWS, LOOTBOX_EDITOR, LOOTBOX_EDITOR_LIST, LOOTBOX_EDITOR_ROWS,
        LOOTBOX_EDITOR_OVERLAY, LOOTBOX, LOOTBOX_GRID, MILESTONE, MILESTONE_GRID, QUEST_TAB,
        QUEST_TAB_ROWS, SLAYER_INSTANCE, SLAYER_INSTANCE_LIST, WELL_OF_GOODWILL, TELEPORT,
        TELEPORT_LIST, INSTANCE, INSTANCE_QUICK, UPGRADE, UPGRADE_LIST, UPGRADE_INGREDIENTS,
        COLLECTION_LOG, COLLECTION_LOG_LIST, COLLECTION_LOG_ITEMS, BEST_IN_SLOT, BEST_IN_SLOT_LIST,
        BREAK, BREAK_RAIL, BREAK_GRID, CAMPAIGN, ISLE_SEASONS, RANK_BENEFITS, STREAK, TROPHY_TRACK,
        SET_EFFECT
    }

    private static final Map<String, Sprite> LOADED_SPRITES = new HashMap<>();

    public int id;
    public int type;
    /** Pixels; for an item grid, the columns and rows of slots. */
    public int width, height;
    public int[] children, childX, childY;
    /** Content height of a scrolling container (content width when it scrolls sideways). */
    public int scrollMax;
    public boolean sideScroll;
    /** Text, title or label; a data panel's payload from the server. */
    public String message;
    public TextDrawingArea textDrawingAreas;
    public boolean centerText, rightText, textShadow;
    /** Wrapped text: pixels per line, or -1 for the font's own height. */
    public int lineHeight;
    /** Text colour, or a box's fill colour; enabledColor is the fill while hovered. */
    public int disabledColor, enabledColor;
    /** Fill alpha 0-255, plain and hovered. */
    public int opacity = 255, hoverOpacity = 255;
    public int borderWidth, borderColor;
    /** Themed shades (outer, mid, inner ...); a progress bar's fill shades and backColours its track. */
    public int[] colours, backColours;
    public boolean filled, diagonal, hovers, doNotDraw;
    public String tooltip;
    public int atActionType;
    public int[][] valueIndexArray;
    public int[] valueCompareType, requiredValues;
    public Sprite[] buttonSprites;
    /** Sprite ids, plain and active; spriteArchive names an image archive, null the sprite table. */
    public int spriteId = -1, activeSpriteId = -1;
    public String spriteArchive;
    /** Item ids plus one (0 is an empty slot) and amounts; the gaps between slots. */
    public int[] inv, invStackSizes;
    public int invSpritePadX, invSpritePadY;
    public String[] actions;
    public boolean checkBoxRow;
    public String checkBoxDescription;
    /** Slider range and value; a bar's amount of maxValue; a dropdown's chosen option; 1 for a ticked box. */
    public int minValue, maxValue, value;
    public String[] options;
    public Dropdown dropdown;
    /** Colour picker: the preview swatch, the channel bars' height and the gap between them. */
    public int swatchSize, barHeight, barGap;
    public int npcId = -1;
    public boolean previewFit;
    /** Another interface this one drives, such as a panel's preview or a list's panel. */
    public int linkedId = -1;
    public Panel panel;
    public CustomWidget.HeaderStyle headerStyle;
    public TabbedWidget tabbedWidget;
    public SetEffectData setEffectData;

    /** Creates an interface of the given kind and size and registers it under id. */
    static RSInterface register(int id, int type, int width, int height) {
        RSInterface rsi = new RSInterface();
        rsi.id = id;
        rsi.type = type;
        rsi.width = width;
        rsi.height = height;
        interfaceCache[id] = rsi;
        return rsi;
    }

    public static RSInterface addInterface(int id) {
        return register(id, CONTAINER, 0, 0);
    }

    public static RSInterface addInterface(int id, int width, int height) {
        return register(id, CONTAINER, width, height);
    }

    /** The root of one custom widget. */
    public static RSInterface addTabInterface(int id) {
        return addInterface(id);
    }

    public void totalChildren(int count) {
        children = new int[count];
        childX = new int[count];
        childY = new int[count];
    }

    public void child(int frame, int childId, int x, int y) {
        children[frame] = childId;
        childX[frame] = x;
        childY[frame] = y;
    }

    public static void setBounds(int childId, int x, int y, int frame, RSInterface parent) {
        parent.child(frame, childId, x, y);
    }

    /** A text; centred and right-aligned texts are anchored at their x. */
    static RSInterface addText(int id, String text, TextDrawingArea font, int colour) {
        RSInterface rsi = register(id, TEXT, 0, 0);
        rsi.message = text;
        rsi.textDrawingAreas = font;
        rsi.disabledColor = colour;
        rsi.textShadow = true;
        return rsi;
    }

    public static void addTextComponent(int id, String text, TextDrawingArea[] fonts, int font, int colour,
            boolean centred, boolean shadow, int width, int height) {
        RSInterface rsi = addText(id, text, fonts[font], colour);
        rsi.centerText = centred;
        rsi.textShadow = shadow;
        rsi.width = width;
        rsi.height = height;
    }

    public static void addSpriteLoader(int id, int sprite) {
        register(id, SPRITE, 0, 0).spriteId = sprite;
    }

    /** A button shown active while config holds value; a click sets it to value. */
    public static RSInterface addProperConfigButton(int id, int spriteOff, int spriteOn, String tooltip, int value, int config) {
        RSInterface rsi = register(id, CONFIG_BUTTON, 0, 0);
        rsi.spriteId = spriteOff;
        rsi.activeSpriteId = spriteOn;
        rsi.tooltip = tooltip;
        rsi.atActionType = ACTION_SELECT;
        rsi.valueIndexArray = new int[][]{{5, config, 0}};
        rsi.valueCompareType = new int[]{1};
        rsi.requiredValues = new int[]{value};
        return rsi;
    }

    /** A slider on the settings artwork's track, as wide as the track and as tall as the knob. */
    public static void addThemedSlider(int id, int min, int max, int value, String tooltip) {
        RSInterface rsi = register(id, SLIDER, SettingsAssets.TRACK_W, SettingsAssets.KNOB);
        rsi.minValue = min;
        rsi.maxValue = max;
        rsi.value = value;
        rsi.tooltip = tooltip;
    }

    public static void addRGBPicker(int id, int width, int height, int swatchSize, int barHeight, int barGap, String tooltip) {
        RSInterface rsi = register(id, RGB_PICKER, width, height);
        rsi.swatchSize = swatchSize;
        rsi.barHeight = barHeight;
        rsi.barGap = barGap;
        rsi.tooltip = tooltip;
    }

    /** An item grid of width x height slots with padX/padY between them; the three strings are its actions. */
    public static RSInterface addToItemGroupWidget(int id, int width, int height, int padX, int padY,
            boolean hasActions, String action1, String action2, String action3) {
        RSInterface rsi = register(id, ITEM_GRID, width, height);
        rsi.inv = new int[width * height];
        rsi.invStackSizes = new int[width * height];
        rsi.invSpritePadX = padX;
        rsi.invSpritePadY = padY;
        rsi.actions = hasActions ? new String[]{action1, action2, action3} : null;
        return rsi;
    }

    /** Puts one coin (item 995, kept as 996) in every slot of the item grid at id. */
    public static void fill(int id) {
        RSInterface rsi = interfaceCache[id];
        for (int i = 0; i < rsi.inv.length; i++) {
            rsi.inv[i] = 996;
            rsi.invStackSizes[i] = 1;
        }
    }

    /** The logged-in player's model. */
    public static RSInterface addCharWidget(int id) {
        return register(id, PLAYER_MODEL, 0, 0);
    }

    /**
     * Image index of an archive, read from the class path as {@code /<archive><index>.png};
     * null when there is no such image. A present image is read once.
     */
    public static Sprite imageLoader(int index, String archive) {
        return LOADED_SPRITES.computeIfAbsent(archive + index, name -> {
            try (InputStream in = RSInterface.class.getResourceAsStream("/" + name + ".png")) {
                if (in == null) {
                    return null;
                }
                BufferedImage image = ImageIO.read(in);
                Sprite sprite = new Sprite(image.getWidth(), image.getHeight());
                image.getRGB(0, 0, sprite.myWidth, sprite.myHeight, sprite.myPixels, 0, sprite.myWidth);
                for (int i = 0; i < sprite.myPixels.length; i++) {
                    // Clear pixels become 0, the value sprites skip; opaque black is kept as 1.
                    int argb = sprite.myPixels[i];
                    sprite.myPixels[i] = (argb >>> 24) == 0 ? 0 : Math.max(1, argb & 0xFFFFFF);
                }
                return sprite;
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** A data panel; its message is filled by the server and read by the panel's parser. */
    static RSInterface addPanel(int id, Panel panel, int width, int height) {
        RSInterface rsi = register(id, PANEL, width, height);
        rsi.panel = panel;
        return rsi;
    }

    public static RSInterface dropEditorPanel(int id, int width, int height) {
        return addPanel(id, Panel.DROP_EDITOR, width, height);
    }

    public static RSInterface dropEditorList(int id, int width, int height) {
        return addPanel(id, Panel.DROP_EDITOR_LIST, width, height);
    }

    public static RSInterface dropEditorRows(int id, int width, int height) {
        return addPanel(id, Panel.DROP_EDITOR_ROWS, width, height);
    }

    public static RSInterface dropRatePanel(int id, int width, int height) {
        return addPanel(id, Panel.DROP_RATE, width, height);
    }

    public static RSInterface dropRateRows(int id, int width, int height) {
        return addPanel(id, Panel.DROP_RATE_ROWS, width, height);
    }

    public static RSInterface dropTablePanel(int id, int width, int height) {
        return addPanel(id, Panel.DROP_TABLE, width, height);
    }

    public static RSInterface dropTableList(int id, int width, int height) {
        return addPanel(id, Panel.DROP_TABLE_LIST, width, height);
    }

    public static RSInterface dropTableRows(int id, int width, int height) {
        return addPanel(id, Panel.DROP_TABLE_ROWS, width, height);
    }

    public static RSInterface leaderboardPanel(int id, int width, int height) {
        return addPanel(id, Panel.LEADERBOARD, width, height);
    }

    public static RSInterface leaderboardList(int id, int width, int height) {
        return addPanel(id, Panel.LEADERBOARD_LIST, width, height);
    }

    public static RSInterface leaderboardRows(int id, int width, int height) {
        return addPanel(id, Panel.LEADERBOARD_ROWS, width, height);
    }

    public static RSInterface lootboxEditorPanel(int id, int width, int height) {
        return addPanel(id, Panel.LOOTBOX_EDITOR, width, height);
    }

    public static RSInterface lootboxEditorList(int id, int width, int height) {
        return addPanel(id, Panel.LOOTBOX_EDITOR_LIST, width, height);
    }

    public static RSInterface lootboxEditorRows(int id, int width, int height) {
        return addPanel(id, Panel.LOOTBOX_EDITOR_ROWS, width, height);
    }

    public static RSInterface lootboxEditorOverlay(int id, int width, int height) {
        return addPanel(id, Panel.LOOTBOX_EDITOR_OVERLAY, width, height);
    }

    public static RSInterface lootboxPanel(int id, int width, int height) {
        return addPanel(id, Panel.LOOTBOX, width, height);
    }

    public static RSInterface lootboxGrid(int id, int width, int height) {
        return addPanel(id, Panel.LOOTBOX_GRID, width, height);
    }

    public static RSInterface milestonePanel(int id, int width, int height) {
        return addPanel(id, Panel.MILESTONE, width, height);
    }

    public static RSInterface milestoneGrid(int id, int width, int height) {
        return addPanel(id, Panel.MILESTONE_GRID, width, height);
    }

    public static RSInterface questTabPanel(int id, int width, int height) {
        return addPanel(id, Panel.QUEST_TAB, width, height);
    }

    public static RSInterface questTabRows(int id, int width, int height) {
        return addPanel(id, Panel.QUEST_TAB_ROWS, width, height);
    }

    public static RSInterface slayerInstancePanel(int id, int width, int height) {
        return addPanel(id, Panel.SLAYER_INSTANCE, width, height);
    }

    public static RSInterface slayerInstanceList(int id, int width, int height) {
        return addPanel(id, Panel.SLAYER_INSTANCE_LIST, width, height);
    }

    public static RSInterface wogPanel(int id, int width, int height) {
        return addPanel(id, Panel.WELL_OF_GOODWILL, width, height);
    }

    public RSInterface setScrollMax(int scrollMax) {
        this.scrollMax = scrollMax;
        return this;
    }

    public RSInterface setSideScroll(boolean sideScroll) {
        this.sideScroll = sideScroll;
        return this;
    }

    /** Cut corners. */
    public RSInterface setDiagonal(boolean diagonal) {
        this.diagonal = diagonal;
        return this;
    }

    /** Lit while the mouse is over it. */
    public RSInterface setBoxHoverAble(boolean hoverable) {
        this.hovers = hoverable;
        return this;
    }

    public RSInterface setDoNotDraw(boolean doNotDraw) {
        this.doNotDraw = doNotDraw;
        return this;
    }
}
