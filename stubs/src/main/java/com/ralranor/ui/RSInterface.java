package com.ralranor.ui;

import com.ralranor.client.Client;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.TextDrawingArea;
import com.ralranor.graphics.sprite.SettingsAssets;
import com.ralranor.graphics.sprite.Sprite;
import com.ralranor.graphics.sprite.SpriteLoader;
import com.ralranor.ui.components.LootboxData;
import com.ralranor.ui.components.SetEffectData;
import com.ralranor.ui.components.WidgetSlider;
import com.ralranor.ui.components.dropdown.Dropdown;
import com.ralranor.ui.listener.LootboxJumpListener;
import com.ralranor.ui.listener.UpgradeSystemListener;
import com.ralranor.ui.widgets.tabbed.TabbedWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for the game engine's interface tree (not part of this project): every interface is
 * registered in {@link #interfaceCache} under its id and keeps what its factory was given, so a
 * drawer can walk a tree from its root through {@link #children}. {@link #draw} paints a tree into
 * {@link DrawingArea#pixels} and {@link #click} finds and works the part of it a click lands on.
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

    /** What the client does after {@link #click}: nothing more, send the target's id, or close. */
    public record Click(RSInterface target, int action) {
        public static final int DONE = 0, SEND = 1, CLOSE = 2;
    }

    private static final Map<String, Sprite> LOADED_SPRITES = new HashMap<>();
    /** Pixels from one text line to the next, from a line's top to its baseline, and of an item slot. */
    private static final int LINE = 14, BASELINE = 11, SLOT = 32;
    /** The lootbox reel's band: its top in the panel (above the grid at 116) and its height; the upgrade roll's bar, right of the list and under the ingredients. */
    private static final int REEL_Y = 64, REEL_H = SLOT + 12, ROLL_X = 206, ROLL_Y = 214, ROLL_H = 16;
    /** Plain shades: a frame's outer edge, its inner edge, a body; text and a tick. */
    private static final int[] THEME = {0x2B2520, 0x5A5245, 0x3E3529};
    private static final int TEXT_COLOUR = 0xFFB000, TICK = 0x3CB043;
    /** Screen corner of the interface {@link #find} last returned. */
    private static int foundX, foundY;
    /** The slider being dragged and its screen x, until {@link #release}. */
    private static RSInterface held;
    private static int heldX;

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
    /** How far a scroll group's content is moved up (left when it scrolls sideways). */
    public int scrollPosition;
    /** A dropdown showing its options. */
    public boolean open;
    private WidgetSlider slider;
    /** A data panel's rows and the text they were parsed from. */
    private DataPanels.Rows shown;
    private String shownText;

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
        return LOADED_SPRITES.computeIfAbsent(archive + index, name -> SpriteLoader.read("/" + name + ".png"));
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

    /** Draws interface id with its top-left at x, y, and every shown child inside it. */
    public static void draw(int id, int x, int y) {
        interfaceCache[id].drawAt(x, y);
    }

    private void drawAt(int x, int y) {
        switch (type) {
            case THEMED_BOX, THEMED_BUTTON -> {
                int[] c = colours != null ? colours : THEME;
                if (buttonSprites != null) {
                    buttonSprites[0].drawAdvancedSprite(x, y);
                    label(message, x + width / 2, y + (height + BASELINE) / 2 - 1, disabledColor);
                    return;
                }
                if (filled || type == THEMED_BUTTON) {
                    DrawingArea.drawPixels(height, y, x, c[2], width);
                }
                DrawingArea.drawRectangle(y, height, 256, c[0], width, x);
                DrawingArea.drawRectangle(y + 1, height - 2, 256, c[1], width - 2, x + 1);
                label(message, x + width / 2, y + (height + BASELINE) / 2 - 1, disabledColor);
            }
            case BOX -> {
                DrawingArea.drawTransparentBox(x, y, width, height, disabledColor, opacity + 1);
                rings(x, y, borderColor);
            }
            case HEADER -> {
                DrawingArea.drawPixels(height, y, x, THEME[2], width);
                rings(x, y, THEME[1]);
            }
            case SEPARATOR -> {
                DrawingArea.drawPixels(1, y, x, THEME[0], width);
                DrawingArea.drawPixels(1, y + 1, x, THEME[1], width);
            }
            case TEXT, WRAPPED_TEXT -> drawText(x, y);
            case SPRITE -> {
                Sprite sprite = spriteArchive == null ? null : imageLoader(spriteId, spriteArchive);
                if (sprite != null) {
                    sprite.drawSprite(x, y);
                }
            }
            case ITEM_GRID -> {
                for (int i = 0; i < inv.length; i++) {
                    slot(x + i % width * (SLOT + invSpritePadX), y + i / width * (SLOT + invSpritePadY), inv[i] - 1, invStackSizes[i]);
                }
            }
            case PROGRESS_BAR -> {
                DrawingArea.drawPixels(height, y, x, backColours != null ? backColours[0] : THEME[0], width);
                int fill = maxValue <= 0 ? 0 : (int) ((long) width * Math.min(value, maxValue) / maxValue);
                DrawingArea.drawPixels(height, y, x, colours != null ? colours[0] : TICK, fill);
                rings(x, y, THEME[1]);
            }
            case CHECK_BOX -> {
                int bx = checkBoxRow ? x + width - 20 : x, by = y + 5;
                DrawingArea.drawRectangle(by, 14, 256, THEME[1], 14, bx);
                if (active()) {
                    DrawingArea.drawPixels(10, by + 2, bx + 2, TICK, 10);
                }
                text(message, checkBoxRow ? x + 6 : x + 20, by + BASELINE, disabledColor);
                text(checkBoxDescription, x + 6, by + BASELINE + LINE, 0x9C9282);
            }
            case CONFIG_BUTTON -> DrawingArea.drawRectangle(y, height, 256, active() ? TICK : THEME[1], width, x);
            case DROPDOWN -> {
                for (int i = 0; i < (open ? options.length + 1 : 1); i++) {
                    DrawingArea.drawPixels(height, y + i * height, x, colours[i == 0 ? 0 : 3], width);
                    DrawingArea.drawRectangle(y + i * height, height, 256, colours[1], width, x);
                    text(options[i == 0 ? value : i - 1], x + 4, y + i * height + (height + BASELINE) / 2 - 1, TEXT_COLOUR);
                }
            }
            case SLIDER -> slider().render(x, y);
            case RGB_PICKER -> {
                DrawingArea.drawPixels(swatchSize, y, x, value, swatchSize);
                int bx = x + swatchSize + barGap, bw = width - swatchSize - barGap;
                for (int i = 0; i < 3; i++) {
                    int by = y + i * (barHeight + barGap);
                    DrawingArea.drawPixels(barHeight, by, bx, THEME[0], bw);
                    DrawingArea.drawPixels(barHeight, by, bx, 0xFF0000 >> 8 * i, bw * (value >> 16 - 8 * i & 0xFF) / 255);
                }
            }
            case NPC_MODEL, PLAYER_MODEL -> DrawingArea.drawRectangle(y, height, 256, THEME[1], width, x);
            case TABS -> {
                TabbedWidget tabs = tabbedWidget;
                for (int i = 0; i < tabs.getTabs().size(); i++) {
                    int ty = y + i * tabs.leftTabStep();
                    Sprite art = tabs.isThemed() ? i == tabs.getSelectedIndex() ? SettingsAssets.tabSelected : SettingsAssets.tab : null;
                    if (art != null) {
                        art.drawAdvancedSprite(x, ty);
                    } else {
                        DrawingArea.drawPixels(tabs.getTabHeight(), ty, x, i == tabs.getSelectedIndex() ? THEME[1] : THEME[2], tabs.getTabWidth());
                    }
                    label(tabs.getTabs().get(i).getName(), x + tabs.getTabWidth() / 2, ty + (tabs.getTabHeight() + BASELINE) / 2 - 1, TEXT_COLOUR);
                }
            }
            case PANEL -> drawPanel(x, y);
            default -> {
            }
        }
        if (children == null) {
            return;
        }
        int[] clip = scrolls() ? clip(x, y, width, height) : null;
        int dx = sideScroll ? scrollPosition : 0, dy = sideScroll ? 0 : scrollPosition;
        for (int i = 0; i < children.length; i++) {
            RSInterface child = interfaceCache[children[i]];
            if (!child.doNotDraw) {
                child.drawAt(x + childX[i] - dx, y + childY[i] - dy);
            }
        }
        if (clip != null) {
            DrawingArea.setDrawingArea(clip[0], clip[1], clip[2], clip[3]);
        }
    }

    /** A data panel: the rows its data class parsed from its text, lines and item slots top down, clipped to it; over them the lootbox reel or the upgrade roll. */
    private void drawPanel(int x, int y) {
        if (shown == null || !Objects.equals(message, shownText)) {
            shown = DataPanels.rows(this);
            shownText = message;
        }
        int[] clip = height > 0 ? clip(x, y, width, height) : null;
        int top = y + 4;
        for (int i = 0; i < shown.lines.size(); i++) {
            long[] item = shown.items.get(i);
            if (item != null) {
                slot(x + 4, top, (int) item[0], item[1]);
                text(shown.lines.get(i), x + SLOT + 10, top + 20, TEXT_COLOUR);
                top += SLOT + 4;
            } else {
                text(shown.lines.get(i), x + 6, top + BASELINE, TEXT_COLOUR);
                top += LINE;
            }
        }
        Client client = Client.getClient();
        if (client != null && panel == Panel.LOOTBOX) {
            drawReel(client.lootboxJump, x, y + REEL_Y);
        } else if (client != null && panel == Panel.UPGRADE) {
            drawRoll(client.upgradeRoll, x + ROLL_X, y + ROLL_Y);
        }
        if (clip != null) {
            DrawingArea.setDrawingArea(clip[0], clip[1], clip[2], clip[3]);
        }
    }

    /**
     * The reel while it spins and after it landed for this box: the strip's entries PITCH apart,
     * moved left by its offset so the slot under the centre mark is the one the reel is at; the
     * mark turns green on landing.
     */
    private void drawReel(LootboxJumpListener reel, int x, int y) {
        LootboxData box = LootboxData.current();
        if (!reel.hasStrip() || !reel.isSpinning() && !reel.hasLanded(box.boxId)) {
            return;
        }
        int centre = x + width / 2, pitch = LootboxJumpListener.PITCH;
        int first = centre - pitch / 2 - Math.round(reel.offset()) + (pitch - SLOT) / 2;
        DrawingArea.drawPixels(REEL_H, y, x, THEME[0], width);
        for (int i = 0; i < reel.stripLength(); i++) {
            // The strip holds indices into the entries the spin started with.
            if (reel.stripEntry(i) < box.entries.size()) {
                LootboxData.Entry entry = box.entries.get(reel.stripEntry(i));
                slot(first + i * pitch, y + 4, entry.itemId, entry.amount);
                DrawingArea.drawPixels(3, y + SLOT + 6, first + i * pitch, entry.colour, SLOT);
            }
        }
        DrawingArea.drawPixels(REEL_H, y, centre - 1, reel.isSpinning() ? TEXT_COLOUR : TICK, 2);
    }

    /** The upgrade roll's bar, filled to its percentage while it runs and full with the result after. */
    private void drawRoll(UpgradeSystemListener roll, int x, int y) {
        if (!roll.isJumping() && roll.getLastResult() < 0) {
            return;
        }
        int w = width - ROLL_X - 4;
        DrawingArea.drawPixels(ROLL_H, y, x, THEME[0], w);
        DrawingArea.drawPixels(ROLL_H, y, x, TICK, w * roll.getPercentage() / 100);
        label(roll.isJumping() ? roll.getPercentage() + "%" : "Result " + roll.getLastResult(), x + w / 2, y + (ROLL_H + BASELINE) / 2 - 1, TEXT_COLOUR);
    }

    /** The message line by line (split at its \\n markers, a wrapped text also at its width): centred on the middle, right-aligned, or from x. */
    private void drawText(int x, int y) {
        TextDrawingArea font = font();
        if (message == null || font == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String part : message.split("\\\\n")) {
            String line = "";
            for (String word : part.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (type == WRAPPED_TEXT && !line.isEmpty() && font.getTextWidth(longer) > width) {
                    lines.add(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.add(line);
        }
        for (String line : lines) {
            int lx = centerText ? x + width / 2 - font.getTextWidth(line) / 2 : rightText ? x + width - font.getTextWidth(line) : x;
            font.drawChatInput(disabledColor, lx, line, y + BASELINE, textShadow);
            y += lineHeight > 0 ? lineHeight : LINE;
        }
    }

    private TextDrawingArea font() {
        return textDrawingAreas != null ? textDrawingAreas : fonts[1];
    }

    /** One line of text from x with its baseline at y, shadowed. */
    private void text(String text, int x, int y, int colour) {
        if (text != null && font() != null) {
            font().drawChatInput(colour, x, text, y, true);
        }
    }

    private void label(String text, int centreX, int y, int colour) {
        if (text != null && font() != null) {
            text(text, centreX - font().getTextWidth(text) / 2, y, colour);
        }
    }

    /** A border borderWidth pixels thick. */
    private void rings(int x, int y, int colour) {
        for (int i = 0; i < borderWidth; i++) {
            DrawingArea.drawRectangle(y + i, height - 2 * i, 256, colour, width - 2 * i, x + i);
        }
    }

    /** An item slot: its frame, and while it holds an item (id 0 or more) the id and the amount. */
    private static void slot(int x, int y, int id, long amount) {
        DrawingArea.drawRectangle(y, SLOT, 256, THEME[1], SLOT, x);
        if (id >= 0 && fonts[0] != null) {
            fonts[0].drawChatInput(0xFFFF00, x + 2, String.valueOf(id), y + BASELINE, true);
            fonts[0].drawChatInput(0xFFFFFF, x + 2, String.valueOf(amount), y + SLOT - 3, true);
        }
    }

    /** Narrows the clip to the box; returns the clip before it (bottom, left, right, top) to put back. */
    private static int[] clip(int x, int y, int width, int height) {
        int[] before = {DrawingArea.clipBottom, DrawingArea.clipLeft, DrawingArea.clipRight, DrawingArea.clipTop};
        DrawingArea.setDrawingArea(Math.min(before[0], y + height), Math.max(before[1], x), Math.min(before[2], x + width), Math.max(before[3], y));
        return before;
    }

    private boolean scrolls() {
        return type == CONTAINER && scrollMax > 0;
    }

    /** A config row or button is on while its config holds the required value; another box while its value is 1. */
    private boolean active() {
        if (valueIndexArray == null) {
            return value == 1;
        }
        Client client = Client.getClient();
        return client != null && client.variousSettings[valueIndexArray[0][1]] == requiredValues[0];
    }

    private WidgetSlider slider() {
        if (slider == null && SettingsAssets.available()) {
            slider = new WidgetSlider(minValue, maxValue, value);
        }
        return slider;
    }

    /**
     * The click at mouseX, mouseY on interface rootId drawn at rootX, rootY: the deepest shown part
     * with an action under it takes it. A tab button switches tabs, a slider moves its knob (and is
     * held for {@link #drag}), a dropdown opens or takes the option clicked (its value, then SEND),
     * a config row toggles its config between 0 and 1 and a config button sets its value; those are
     * DONE. A close button gives CLOSE and any other button SEND. Null when nothing takes the click.
     */
    public static Click click(int rootId, int rootX, int rootY, int mouseX, int mouseY) {
        RSInterface rsi = find(interfaceCache[rootId], rootX, rootY, mouseX, mouseY,
                r -> r.atActionType != 0 || r.type == DROPDOWN || r.type == SLIDER || r.type == TABS);
        if (rsi == null) {
            return null;
        }
        int row = (mouseY - foundY) / Math.max(1, rsi.type == TABS ? rsi.tabbedWidget.leftTabStep() : rsi.height);
        switch (rsi.type) {
            case SLIDER -> {
                held = rsi;
                heldX = foundX;
                drag(mouseX);
                return new Click(rsi, Click.DONE);
            }
            case TABS -> {
                if (mouseX - foundX >= rsi.tabbedWidget.getTabWidth() || row >= rsi.children.length) {
                    return null;
                }
                rsi.tabbedWidget.setSelectedIndex(row);
                for (int i = 0; i < rsi.children.length; i++) {
                    interfaceCache[rsi.children[i]].doNotDraw = i != row;
                }
                return new Click(rsi, Click.DONE);
            }
            case DROPDOWN -> {
                rsi.open = !rsi.open;
                if (row == 0) {
                    return new Click(rsi, Click.DONE);
                }
                rsi.value = row - 1;
                return new Click(rsi, Click.SEND);
            }
            default -> {
            }
        }
        switch (rsi.atActionType) {
            case ACTION_TOGGLE, ACTION_SELECT -> {
                int[] settings = Client.getClient().variousSettings;
                int config = rsi.valueIndexArray[0][1];
                settings[config] = rsi.atActionType == ACTION_SELECT ? rsi.requiredValues[0] : settings[config] == 1 ? 0 : 1;
                return new Click(rsi, Click.DONE);
            }
            case ACTION_CLOSE -> {
                return new Click(rsi, Click.CLOSE);
            }
            default -> {
                return new Click(rsi, Click.SEND);
            }
        }
    }

    /** Moves the held slider's knob to mouseX and keeps its value; the client calls it while the button is down. */
    public static void drag(int mouseX) {
        if (held != null && held.slider() != null) {
            held.slider.handleSlider(mouseX - heldX);
            held.value = Math.round(held.slider.getValue());
        }
    }

    /** Lets go of the held slider when the mouse button comes up. */
    public static void release() {
        if (held != null && held.slider != null) {
            held.slider.setMoving(false);
        }
        held = null;
    }

    /** Scrolls the innermost scroll group under the mouse by amount pixels, within its content. */
    public static void scroll(int rootId, int rootX, int rootY, int mouseX, int mouseY, int amount) {
        RSInterface group = find(interfaceCache[rootId], rootX, rootY, mouseX, mouseY, RSInterface::scrolls);
        if (group != null) {
            int most = group.scrollMax - (group.sideScroll ? group.width : group.height);
            group.scrollPosition = Math.max(0, Math.min(most, group.scrollPosition + amount));
        }
    }

    /** Whether mouseX, mouseY is on a shown part (one with a size) of interface rootId drawn at rootX, rootY. */
    public static boolean covers(int rootId, int rootX, int rootY, int mouseX, int mouseY) {
        return find(interfaceCache[rootId], rootX, rootY, mouseX, mouseY, r -> r.width > 0 && r.height > 0) != null;
    }

    /** The deepest shown interface under the mouse that wants, the last drawn first; its corner goes to foundX, foundY. */
    private static RSInterface find(RSInterface rsi, int x, int y, int mouseX, int mouseY, Predicate<RSInterface> wants) {
        int tall = rsi.type == DROPDOWN && rsi.open ? rsi.height * (rsi.options.length + 1) : rsi.height;
        boolean inside = mouseX >= x && mouseY >= y && mouseX < x + rsi.width && mouseY < y + tall;
        if (rsi.scrolls() && !inside) {
            return null;
        }
        int dx = rsi.sideScroll ? rsi.scrollPosition : 0, dy = rsi.sideScroll ? 0 : rsi.scrollPosition;
        for (int i = rsi.children == null ? -1 : rsi.children.length - 1; i >= 0; i--) {
            RSInterface child = interfaceCache[rsi.children[i]];
            RSInterface hit = child.doNotDraw ? null : find(child, x + rsi.childX[i] - dx, y + rsi.childY[i] - dy, mouseX, mouseY, wants);
            if (hit != null) {
                return hit;
            }
        }
        if (inside && wants.test(rsi)) {
            foundX = x;
            foundY = y;
            return rsi;
        }
        return null;
    }
}
