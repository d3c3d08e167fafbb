package com.ralranor.ui;

import com.ralranor.ui.components.SetEffectData;
import com.ralranor.ui.components.dropdown.Dropdown;
import com.ralranor.ui.widgets.tabbed.TabbedWidget;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every custom interface. A widget owns the ids from mainId + 1 on: each helper builds
 * its interface under {@link #id} and moves id past it (one id each, eight for a window), and
 * {@link #add} places a built interface on the widget's root, which {@link Widget#init(CustomWidget)}
 * creates under mainId.
 */
public abstract class CustomWidget {

    /** Looks of {@link #addHeader}. */
    public enum HeaderStyle {
        CUSTOM
    }

    private static final int TITLE_COLOUR = 0xFF8624, TEXT_COLOUR = 0xFFB000;
    private static final int CHECK_BOX_SIZE = 16, DROPDOWN_HEIGHT = 20, SLOT_SIZE = 32;
    /** A window's header strip, and where its content inset starts. */
    private static final int HEADER_H = 30, INSET_X = 8, INSET_Y = 36;
    /** Gap between the tab column and the tab contents. */
    private static final int TAB_GAP = 10;

    /**
     * The root tab's id and this widget's key in Widget.widgets. No helper ever hands it out.
     */
    public final int mainId;
    /** The next free component id. */
    public int id;
    /**
     * Only interfaces passed to add land here. Interfaces built by the helpers nest inside them as
     * children and are not listed.
     */
    public final List<WidgetComponent> components = new ArrayList<>();

    public CustomWidget(int mainId) {
        this.mainId = mainId;
        // The root takes mainId itself, so the first helper call gets mainId + 1. With mainId
        // 50000, helpers that build 42 interfaces leave id at 50043.
        this.id = mainId + 1;
    }

    /** Builds the widget's components through the helpers and {@link #add}. */
    public abstract void init();

    /**
     * Also the tooltip of the grid from addScrollbarWithItem, and the name in the registry's log
     * lines.
     */
    public abstract String getName();

    /** Places rsi on the root at x, y and marks it and everything inside it as this widget's. */
    public void add(RSInterface rsi, int x, int y) {
        // Every added component gets priority 0, so after the stable sort in Widget.init the
        // root's children follow the order of the add calls.
        components.add(new WidgetComponent(rsi.id, new Point(x, y), 0));
        // Ownership is recorded only here. An interface that is built but never added, directly or
        // as a descendant, has no owner in componentForMain.
        claim(rsi);
    }

    /**
     * Recurses through interfaceCache, so every child id must already be registered there. A null
     * entry fails with a NullPointerException at rsi.id. Claiming an id again rewrites the same
     * mainId.
     */
    private void claim(RSInterface rsi) {
        Widget.componentForMain.put(rsi.id, mainId);
        if (rsi.children != null) {
            for (int child : rsi.children) {
                claim(RSInterface.interfaceCache[child]);
            }
        }
    }

    private RSInterface next(int type, int width, int height) {
        // Post-increment: the interface takes the current id and id moves on by exactly one.
        return RSInterface.register(id++, type, width, height);
    }

    private static void place(RSInterface parent, List<WidgetComponent> children) {
        // The count is set before any slot is filled. Slot i is the list's i-th entry, so list
        // order is child order.
        parent.totalChildren(children.size());
        for (int i = 0; i < children.size(); i++) {
            WidgetComponent c = children.get(i);
            parent.child(i, c.componentId, c.point.x, c.point.y);
        }
    }

    /**
     * A themed window of eight ids: the root, its background, a header strip with the title, a
     * close button with its cross, a line under the header and the inset the content sits in. The
     * switches hide the background, the header (strip, title and line) and the inset.
     */
    public RSInterface addThemedClosableWindow(int width, int height, boolean transparent, boolean noHeader, boolean noInset, String title) {
        // The window takes the first of its eight ids, and the seven parts follow in the order
        // they are built below.
        RSInterface window = next(RSInterface.CONTAINER, width, height);
        List<WidgetComponent> parts = new ArrayList<>();
        // The switches only hide parts, so the window uses eight ids however they are set.
        parts.add(new WidgetComponent(addThemedBox(width, height, true).setDoNotDraw(transparent).id, new Point(0, 0), 0));
        parts.add(new WidgetComponent(addThemedBox(width - 6, HEADER_H, true).setDoNotDraw(noHeader).id, new Point(3, 3), 0));
        RSInterface name = addCenteredText(title, 2, TITLE_COLOUR).setDoNotDraw(noHeader);
        // The title's x is the window's centre, so width 300 gives x 150.
        parts.add(new WidgetComponent(name.id, new Point(width / 2, 10), 0));
        // noHeader does not touch the close button or its cross; both are always drawn.
        RSInterface close = addThemedBox(21, 21, true).setBoxHoverAble(true);
        close.atActionType = RSInterface.ACTION_CLOSE;
        close.tooltip = "Close";
        // For width 300 the 21 px button spans x 273 to 294. That is 3 px inside the header strip,
        // which ends at 3 + 294 = 297.
        parts.add(new WidgetComponent(close.id, new Point(width - 27, 7), 0));
        // Centred text at x 283, the middle of the button (273 + 21 / 2).
        parts.add(new WidgetComponent(addCenteredText("X", 1, TITLE_COLOUR).id, new Point(width - 17, 10), 0));
        // Sits directly under the header strip, which runs from y 3 to 33.
        parts.add(new WidgetComponent(addThemedHorizontalSeparator(width - 6).setDoNotDraw(noHeader).id, new Point(3, HEADER_H + 3), 0));
        // The left, right and bottom margins are all 8. Width 300 and height 200 give a 284 x 156
        // box at (8, 36), ending at x 292 and y 192.
        RSInterface inset = addThemedBox(width - 2 * INSET_X, height - INSET_Y - INSET_X, false).setDoNotDraw(noInset);
        parts.add(new WidgetComponent(inset.id, new Point(INSET_X, INSET_Y), 0));
        // The parts become the window's children, not entries in components. add(window, ...)
        // claims all eight through claim's recursion.
        place(window, parts);
        return window;
    }

    /** filled: a shaded body; otherwise only the frame. */
    public RSInterface addThemedBox(int width, int height, boolean filled) {
        RSInterface rsi = next(RSInterface.THEMED_BOX, width, height);
        rsi.filled = filled;
        return rsi;
    }

    /** A box with its title centred in it. */
    public RSInterface addThemedBox(int width, int height, boolean filled, String title) {
        RSInterface rsi = addThemedBox(width, height, filled);
        rsi.message = title;
        rsi.textDrawingAreas = RSInterface.fonts[1];
        rsi.disabledColor = TITLE_COLOUR;
        return rsi;
    }

    /** A box in the given shades: outer, mid and inner. */
    public RSInterface addThemedBox(int width, int height, boolean filled, int[] colours) {
        RSInterface rsi = addThemedBox(width, height, filled);
        rsi.colours = colours;
        return rsi;
    }

    /** A titled box that sends its id when clicked; action is the menu text. */
    public RSInterface addClickableThemedBox(int width, int height, boolean filled, String text, String action) {
        RSInterface rsi = addThemedBox(width, height, filled, text);
        rsi.tooltip = action;
        rsi.atActionType = RSInterface.ACTION_BUTTON;
        return rsi;
    }

    public RSInterface addThemedHorizontalSeparator(int width) {
        return next(RSInterface.SEPARATOR, width, 2);
    }

    /** A plain box: border of the given width, and fill and hovered fill with their alphas. */
    public RSInterface addBox(int width, int height, int borderWidth, int borderColour, int fill, int fillAlpha, int hoverFill, int hoverAlpha) {
        RSInterface rsi = next(RSInterface.BOX, width, height);
        rsi.borderWidth = borderWidth;
        rsi.borderColor = borderColour;
        rsi.disabledColor = fill;
        rsi.opacity = fillAlpha;
        rsi.enabledColor = hoverFill;
        rsi.hoverOpacity = hoverAlpha;
        rsi.hovers = true;
        return rsi;
    }

    /** A themed button labelled text that sends its id when clicked. */
    public RSInterface addThemedDynamicButton(String text, int font, int colour, int width, int height) {
        RSInterface rsi = next(RSInterface.THEMED_BUTTON, width, height);
        rsi.message = text;
        rsi.textDrawingAreas = RSInterface.fonts[font];
        rsi.disabledColor = colour;
        rsi.tooltip = text;
        rsi.atActionType = RSInterface.ACTION_BUTTON;
        rsi.hovers = true;
        return rsi;
    }

    public RSInterface addDiagonalThemedDynamicButton(String text, int font, int colour, int width, int height) {
        return addThemedDynamicButton(text, font, colour, width, height).setDiagonal(true);
    }

    public RSInterface addText(String text, int font) {
        return addText(text, font, TEXT_COLOUR);
    }

    public RSInterface addText(String text, int font, int colour) {
        // One id, taken by RSInterface.addText rather than by next.
        return RSInterface.addText(id++, text, RSInterface.fonts[font], colour);
    }

    /** Text whose right edge is at its x. */
    public RSInterface addTextRight(String text, int font, int colour) {
        RSInterface rsi = addText(text, font, colour);
        rsi.rightText = true;
        return rsi;
    }

    public RSInterface addCenteredText(String text, int font) {
        return addCenteredText(text, font, TEXT_COLOUR);
    }

    /** Text centred on its x. */
    public RSInterface addCenteredText(String text, int font, int colour) {
        RSInterface rsi = addText(text, font, colour);
        rsi.centerText = true;
        return rsi;
    }

    /** Text broken into lines no wider than width, lineHeight apart. */
    public RSInterface addWrappedText(String text, int font, int colour, int width, int lineHeight) {
        RSInterface rsi = addText(text, font, colour);
        // Built as plain text and then retyped, so its font and colour setup comes from addText.
        rsi.type = RSInterface.WRAPPED_TEXT;
        rsi.width = width;
        rsi.lineHeight = lineHeight;
        return rsi;
    }

    /** Wrapped text in a width x height area that may hold {icon=N} tokens; lineHeight -1 uses the font's. */
    public RSInterface textWrapperWithIcons(String text, int width, int height, int font, int colour, boolean centred, int lineHeight) {
        RSInterface rsi = addWrappedText(text, font, colour, width, lineHeight);
        rsi.height = height;
        rsi.centerText = centred;
        return rsi;
    }

    /** A themed bar, empty until the server sets its amount. */
    public RSInterface addProgressBar(int width, int height) {
        return addProgressBar(width, height, 0, 100);
    }

    /** A themed bar filled to amount of max. */
    public RSInterface addProgressBar(int width, int height, int amount, int max) {
        RSInterface rsi = next(RSInterface.PROGRESS_BAR, width, height);
        rsi.value = amount;
        rsi.maxValue = max;
        return rsi;
    }

    /** A bar in the given fill and track shades, with an optional 1 px border and cut corners. */
    public RSInterface addCustomizeableProgressBar(int width, int height, boolean bordered, boolean diagonal, int[] fill, int[] back) {
        RSInterface rsi = addProgressBar(width, height);
        rsi.borderWidth = bordered ? 1 : 0;
        rsi.diagonal = diagonal;
        rsi.colours = fill;
        rsi.backColours = back;
        return rsi;
    }

    /** An empty grid of width x height item slots, padX/padY apart, named after its widget. */
    public RSInterface addItemContainer(int width, int height, int padX, int padY, String[] actions, String name) {
        // One id. The name goes into tooltip.
        RSInterface rsi = RSInterface.addToItemGroupWidget(id++, width, height, padX, padY, false, null, null, null);
        rsi.actions = actions;
        rsi.tooltip = name;
        return rsi;
    }

    /**
     * A scrollWidth x scrollHeight scroll area holding a w x h item grid with slots x/y apart;
     * autofill puts a placeholder item in every slot. Two ids.
     */
    public RSInterface addScrollbarWithItem(int w, int h, int x, int y, String[] action, int scrollHeight, int scrollWidth, boolean autofill) {
        // The scroll area takes its id before the grid, so the grid's id is one higher.
        RSInterface scroll = next(RSInterface.CONTAINER, scrollWidth, scrollHeight);
        RSInterface grid = addItemContainer(w, h, x, y, action, getName());
        if (autofill) {
            RSInterface.fill(grid.id);
        }
        // Each row adds one slot plus its gap, including the gap below the last row. h 5 and y 4
        // give 5 * (32 + 4) = 180.
        scroll.scrollMax = h * (SLOT_SIZE + y);
        scroll.totalChildren(1);
        // The grid is the scroll area's only child, at its top left. Adding the scroll area also
        // claims the grid.
        scroll.child(0, grid.id, 0, 0);
        return scroll;
    }

    public RSInterface addCheckBox(String label, boolean checked) {
        RSInterface rsi = addCheckBox(label, CHECK_BOX_SIZE, CHECK_BOX_SIZE);
        // value is 1 when checked and 0 otherwise. The 16 x 16 size comes from the overload below.
        rsi.value = checked ? 1 : 0;
        return rsi;
    }

    /** A check box with its label, its id sent when clicked; value is 1 while checked. */
    public RSInterface addCheckBox(String label, int width, int height) {
        RSInterface rsi = next(RSInterface.CHECK_BOX, width, height);
        rsi.message = label;
        rsi.textDrawingAreas = RSInterface.fonts[0];
        rsi.disabledColor = TEXT_COLOUR;
        rsi.tooltip = label;
        rsi.atActionType = RSInterface.ACTION_BUTTON;
        return rsi;
    }

    /** A closed dropdown showing options[selected], drawn in the five given shades. */
    public RSInterface dropdownMenu(int width, int selected, String[] options, Dropdown use, int[] colours, boolean hovers) {
        // The height is fixed at 20 whatever the options. The selection is kept in value.
        RSInterface rsi = next(RSInterface.DROPDOWN, width, DROPDOWN_HEIGHT);
        rsi.value = selected;
        rsi.options = options;
        rsi.dropdown = use;
        rsi.colours = colours;
        rsi.textDrawingAreas = RSInterface.fonts[0];
        rsi.hovers = hovers;
        return rsi;
    }

    /** Image index of an archive (see {@link RSInterface#imageLoader}). */
    public RSInterface addSprite(String archive, int index) {
        RSInterface rsi = next(RSInterface.SPRITE, 0, 0);
        rsi.spriteArchive = archive;
        rsi.spriteId = index;
        return rsi;
    }

    /** A sprite button on config, active while it holds value, clicked with the given action type. */
    public RSInterface addConfigButton(String tooltip, int spriteOff, int spriteOn, int actionType, int value, int config) {
        // One id, taken by addProperConfigButton. The given action type replaces whatever that
        // call set.
        RSInterface rsi = RSInterface.addProperConfigButton(id++, spriteOff, spriteOn, tooltip, value, config);
        rsi.atActionType = actionType;
        return rsi;
    }

    /** Turns the group into one scrolling interface holding the group's components. */
    public RSInterface addGroup(WidgetGroup group) {
        // The whole group takes one id, whatever its component count.
        RSInterface rsi = next(RSInterface.CONTAINER, group.width, group.height);
        rsi.scrollMax = group.scrollMax;
        // The group's components become children directly, not entries in components. They are
        // claimed only when this interface, or one holding it, goes through add.
        place(rsi, group.components);
        // addTabbedWidget looks up each content by this id. A group must pass through here before
        // it is used as a tab.
        group.id = rsi.id;
        return rsi;
    }

    /**
     * Tabs down the left, tabWidth wide, with each tab's group (built by addGroup) beside them;
     * only the selected tab's group is drawn. The drawer reads names, sizes and the selection
     * from the model.
     */
    public RSInterface addTabbedWidget(int tabWidth, int height, TabbedWidget tabbed) {
        List<TabbedWidget.Tab> tabs = tabbed.getTabs();
        // Starts as the tab column plus the gap. The loop widens it to fit the widest content.
        RSInterface rsi = next(RSInterface.TABS, tabWidth + TAB_GAP, height);
        rsi.tabbedWidget = tabbed;
        rsi.totalChildren(tabs.size());
        for (int i = 0; i < tabs.size(); i++) {
            RSInterface content = RSInterface.interfaceCache[tabs.get(i).getContent().id];
            // Sets only each content's visibility flag, from the selection at build time.
            content.setDoNotDraw(i != tabbed.getSelectedIndex());
            // tabWidth 100 with content 250 wide gives 100 + 10 + 250 = 360. The height is never
            // grown.
            rsi.width = Math.max(rsi.width, tabWidth + TAB_GAP + content.width);
            // Child slot i holds tab i's content. All contents share one x, just right of the tab
            // column.
            rsi.child(i, content.id, tabWidth + TAB_GAP, 0);
        }
        return rsi;
    }

    /** A decorative header strip with a border of the given width. */
    public RSInterface addHeader(int width, int height, HeaderStyle style, int borderWidth) {
        RSInterface rsi = next(RSInterface.HEADER, width, height);
        rsi.headerStyle = style;
        rsi.borderWidth = borderWidth;
        return rsi;
    }

    /** An NPC's model scaled into width x height; -1 shows none. */
    public RSInterface addNPCResizeable(int npcId, int width, int height) {
        RSInterface rsi = next(RSInterface.NPC_MODEL, width, height);
        rsi.npcId = npcId;
        return rsi;
    }

    private RSInterface panel(RSInterface.Panel panel, int width, int height) {
        return RSInterface.addPanel(id++, panel, width, height);
    }

    /** The teleport panel; linkedId is its preview, -1 until one is made. */
    public RSInterface addTeleportPanel(int width, int height, int linkedId) {
        RSInterface rsi = panel(RSInterface.Panel.TELEPORT, width, height);
        rsi.linkedId = linkedId;
        return rsi;
    }

    /** The teleport list, driving the panel with id panelId. */
    public RSInterface addTeleportList(int width, int height, int panelId) {
        RSInterface rsi = panel(RSInterface.Panel.TELEPORT_LIST, width, height);
        rsi.linkedId = panelId;
        return rsi;
    }

    public RSInterface addInstancePanel(int width, int height) {
        return panel(RSInterface.Panel.INSTANCE, width, height);
    }

    /** The instance quick-start strip, drawn as a 244 x 40 overlay. */
    public RSInterface addInstanceQuickPanel() {
        return panel(RSInterface.Panel.INSTANCE_QUICK, 244, 40);
    }

    public RSInterface addUpgradePanel(int width, int height) {
        return panel(RSInterface.Panel.UPGRADE, width, height);
    }

    public RSInterface addUpgradeList(int width, int height) {
        return panel(RSInterface.Panel.UPGRADE_LIST, width, height);
    }

    public RSInterface addUpgradeIngredients(int width, int height) {
        return panel(RSInterface.Panel.UPGRADE_INGREDIENTS, width, height);
    }

    public RSInterface addCollectionLogWidget(int width, int height) {
        return panel(RSInterface.Panel.COLLECTION_LOG, width, height);
    }

    public RSInterface addCollectionLogList(int width, int height) {
        return panel(RSInterface.Panel.COLLECTION_LOG_LIST, width, height);
    }

    public RSInterface addCollectionLogItems(int width, int height) {
        return panel(RSInterface.Panel.COLLECTION_LOG_ITEMS, width, height);
    }

    public RSInterface addBestInSlotWidget(int width, int height) {
        return panel(RSInterface.Panel.BEST_IN_SLOT, width, height);
    }

    public RSInterface addBestInSlotList(int width, int height) {
        return panel(RSInterface.Panel.BEST_IN_SLOT_LIST, width, height);
    }

    public RSInterface addBreakPanel(int width, int height) {
        return panel(RSInterface.Panel.BREAK, width, height);
    }

    public RSInterface addBreakRail(int width, int height) {
        return panel(RSInterface.Panel.BREAK_RAIL, width, height);
    }

    public RSInterface addBreakGrid(int width, int height) {
        return panel(RSInterface.Panel.BREAK_GRID, width, height);
    }

    public RSInterface addCampaignWidget(int width, int height) {
        return panel(RSInterface.Panel.CAMPAIGN, width, height);
    }

    public RSInterface addIsleSeasonsWidget(int width, int height) {
        return panel(RSInterface.Panel.ISLE_SEASONS, width, height);
    }

    public RSInterface addRankBenefitsWidget(int width, int height) {
        return panel(RSInterface.Panel.RANK_BENEFITS, width, height);
    }

    public RSInterface addStreakWidget(int width, int height) {
        return panel(RSInterface.Panel.STREAK, width, height);
    }

    public RSInterface addTrophyTrackWidget(int width, int height) {
        return panel(RSInterface.Panel.TROPHY_TRACK, width, height);
    }

    /** The sets in data, one under another, width wide; its height follows the sets. */
    public RSInterface addSetEffectWidget(int width, SetEffectData data) {
        // Starts at height 0.
        RSInterface rsi = panel(RSInterface.Panel.SET_EFFECT, width, 0);
        rsi.setEffectData = data;
        return rsi;
    }
}
