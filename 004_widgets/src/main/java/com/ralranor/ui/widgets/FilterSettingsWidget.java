/*
 * Builds the player settings window, a themed closable window holding one grouped content area
 * with three boxed sections: General, Overlays & Messages, and a two-column Drop Broadcasts grid.
 * init first creates every checkbox row and the player-visibility dropdown, each under its own id,
 * and only then places them. Section tops and heights are summed from the layout constants, so
 * each box is as tall as the rows placed inside it. Checkbox rows come from checkBoxRow, which
 * writes the inherited id field before building, so the order of creation calls matters.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;
import com.ralranor.ui.components.dropdown.Dropdown;
import com.ralranor.util.ColorUtils;

public class FilterSettingsWidget extends CustomWidget {

    // ---- Render / privacy ----
    private static final int RENDER_PETS = 55573;
    private static final int COLLECT_EFFECT_DESTINATION = 55575;
    // ---- Toggle filters ----
    private static final int SHOW_REGULAR_MONSTERS_BROADCASTS = 55579;
    private static final int SHOW_REGULAR_ZONES_BROADCASTS = 55580;
    private static final int SHOW_BOSSES_DROPS_BROADCASTS = 55581;
    private static final int SHOW_GLOBAL_BOSSES_BROADCASTS = 55582;
    private static final int SHOW_UPGRADE_BROADCASTS = 55583;
    private static final int SHOW_BOXES_BROADCASTS = 55584;
    private static final int SHOW_SLAYER_TASK_COUNTER = 55585;
    private static final int SHOW_BLOOD_SLAYER_TASK_COUNTER = 55586;
    private static final int SHOW_TOP_DAMAGE_DEALER_OVERLAY = 55587;
    private static final int SHOW_PLAYER_OVERRIDES = 55589;
    private static final int SHOW_PLAYER_CRITICAL_HIT = 55591;
    private static final int SHOW_GLOBAL_SPAWNS_POPUP = 55592;
    private static final int SHOW_PLAYERS = 55595;

    /**
     * Layout sizes used by init's offset arithmetic and the row builders; ROW_H is a label-only
     * checkbox row and ROW_DESC_H a row with a description, so changing either shifts every later
     * section.
     */
    private static final int SECTION_W = 410;
    private static final int ROW_W = 402;
    private static final int HALF_ROW_W = 200;
    private static final int ROW_H = 24;
    private static final int ROW_DESC_H = 36;
    private static final int HEADER_H = 25;
    private static final int SECTION_GAP = 8;

    public FilterSettingsWidget() {
        super(55562);
    }

    @Override
    public String getName() {
        return "Player Settings & Filters";
    }

    @Override
    public void init() {
        int x = 40;
        int y = 20;
        add(addThemedClosableWindow(445, 300, false, false, false, getName()), x, y);
        RSInterface renderPets = row(RENDER_PETS, "Render pets", "Hides every pet in the world, including your own.");
        RSInterface overrides = row(SHOW_PLAYER_OVERRIDES, "Show cosmetic overrides", "Stats and effects still apply when this is off.");
        RSInterface collector = row(COLLECT_EFFECT_DESTINATION, "Collector sends drops to bank", "When off, collected drops go to your inventory.");
        RSInterface slayerCounter = row(SHOW_SLAYER_TASK_COUNTER, "Slayer task counter", null);
        RSInterface bloodSlayerCounter = row(SHOW_BLOOD_SLAYER_TASK_COUNTER, "Blood slayer task counter", null);
        RSInterface damageDealers = row(SHOW_TOP_DAMAGE_DEALER_OVERLAY, "Top damage dealers overlay", "Shown at Global Boss locations.");
        RSInterface critMessage = row(SHOW_PLAYER_CRITICAL_HIT, "Critical strike message", null);
        RSInterface spawnPopups = row(SHOW_GLOBAL_SPAWNS_POPUP, "Global spawn pop-ups", null);
        RSInterface regularDrops = halfRow(SHOW_REGULAR_MONSTERS_BROADCASTS, "Regular monster drops");
        RSInterface zoneDrops = halfRow(SHOW_REGULAR_ZONES_BROADCASTS, "Zone monster drops");
        RSInterface bossDrops = halfRow(SHOW_BOSSES_DROPS_BROADCASTS, "Boss drops");
        RSInterface globalBossDrops = halfRow(SHOW_GLOBAL_BOSSES_BROADCASTS, "Global boss drops");
        RSInterface upgrades = halfRow(SHOW_UPGRADE_BROADCASTS, "Upgrade successes");
        RSInterface boxRares = halfRow(SHOW_BOXES_BROADCASTS, "Box & chest rares");
        // id is shared state left holding the last row's value, so it is set explicitly right
        // before the dropdown is built.
        id = SHOW_PLAYERS;
        RSInterface showPlayers = dropdownMenu(170, 0, new String[] {"Show All Players", "Show Friends Only", "Hide All Players"}, Dropdown.GENERAL_USAGE_FILTER, new int[] {3682339, 5919301, ColorUtils.lightenColor(3946542, 1.1), 3946542, 7893353},true);

        id = 55596;//dummy id to create the object
        // sx is the left edge of the section boxes and rx indents rows 4 inside them, giving rx =
        // 9.
        int sx = 5, rx = sx + 4;

        // General
        int generalY = 4;
        // Header, gap, dropdown row plus 2, then three described rows: 25 + 4 + 26 + 108 + 6 =
        // 169.
        int generalH = HEADER_H + 4 + ROW_H + 2 + 3 * ROW_DESC_H + 6;
        // Overlays & messages
        int overlaysY = generalY + generalH + SECTION_GAP;
        // Four plain rows plus the one described row (damage dealers): 25 + 4 + 96 + 36 + 6 = 167,
        // with overlaysY = 4 + 169 + 8 = 181.
        int overlaysH = HEADER_H + 4 + 4 * ROW_H + ROW_DESC_H + 6;
        // Drop broadcasts (two columns)
        int broadcastsY = overlaysY + overlaysH + SECTION_GAP;
        // Three grid rows plus 34 for the note: 25 + 4 + 72 + 34 = 135, with broadcastsY = 181 +
        // 167 + 8 = 356.
        int broadcastsH = HEADER_H + 4 + 3 * ROW_H + 34; // grid + note
        // Total content height is 356 + 135 + 4 = 495.
        int contentH = broadcastsY + broadcastsH + 4;

        WidgetGroup group = new WidgetGroup(421, 263, contentH);

        // ---- General ----
        group.add(addThemedBox(SECTION_W, generalH, true), sx, generalY);
        group.add(addThemedBox(SECTION_W, 25, true, "General"), sx, generalY);
        int rowY = generalY + HEADER_H + 4;
        // The dropdown row is not a checkbox row, so its label and hint are placed by hand at
        // fixed offsets.
        group.add(addText("Render players", 0, 0xFFB000), rx + 6, rowY + 6);
        group.add(addText("Who is drawn around you", 0, 0x9C9282), rx + 92, rowY + 6);
        // Its y is kept so the dropdown can be added on this row after the other sections.
        int dropdownRowY = rowY;
        // The dropdown row is ROW_H + 2 tall, matching the 26 counted in generalH.
        rowY += ROW_H + 2;
        group.add(renderPets, rx, rowY);
        rowY += ROW_DESC_H;
        group.add(overrides, rx, rowY);
        rowY += ROW_DESC_H;
        group.add(collector, rx, rowY);

        // ---- Overlays & messages ----
        group.add(addThemedBox(SECTION_W, overlaysH, true), sx, overlaysY);
        group.add(addThemedBox(SECTION_W, 25, true, "Overlays & Messages"), sx, overlaysY);
        rowY = overlaysY + HEADER_H + 4;
        group.add(slayerCounter, rx, rowY);
        rowY += ROW_H;
        group.add(bloodSlayerCounter, rx, rowY);
        rowY += ROW_H;
        group.add(damageDealers, rx, rowY);
        // Damage dealers has a description, so the step here is ROW_DESC_H rather than ROW_H.
        rowY += ROW_DESC_H;
        group.add(critMessage, rx, rowY);
        rowY += ROW_H;
        group.add(spawnPopups, rx, rowY);

        // ---- Drop broadcasts ----
        group.add(addThemedBox(SECTION_W, broadcastsH, true), sx, broadcastsY);
        group.add(addThemedBox(SECTION_W, 25, true, "Drop Broadcasts"), sx, broadcastsY);
        rowY = broadcastsY + HEADER_H + 4;
        // The right column starts one half row plus 2 past the left: 9 + 200 + 2 = 211.
        int rightColumnX = rx + HALF_ROW_W + 2;
        group.add(regularDrops, rx, rowY);
        group.add(zoneDrops, rightColumnX, rowY);
        rowY += ROW_H;
        group.add(bossDrops, rx, rowY);
        group.add(globalBossDrops, rightColumnX, rowY);
        rowY += ROW_H;
        group.add(upgrades, rx, rowY);
        group.add(boxRares, rightColumnX, rowY);
        rowY += ROW_H;
        // rowY now sits below the third grid row, inside the 34 reserved for this note in
        // broadcastsH.
        group.add(addText("@gre@Note: @or1@These filters don't remove messages already in your chat,\\nthey only stop new ones from showing up.", 0), rx + 6, rowY + 6);

        // Player-visibility dropdown, top-right of the General section.
        group.add(showPlayers, rx + ROW_W - 170 - 6, dropdownRowY + 2);

        // The group sits 5 in from the window's left and 28 + 5 below its top, at (45, 53); the
        // dropdown placed just before it lands at x = 9 + 402 - 170 - 6 = 235.
        add(this.addGroup(group), x + 5, y + 28 + 5);
    }

    /**
     * Full-width checkbox row, and the only kind that can carry a description.
     */
    private RSInterface row(int buttonId, String label, String description) {
        return checkBoxRow(buttonId, label, description, ROW_W);
    }

    /**
     * Half-width row with no description, for the two-column broadcast grid.
     */
    private RSInterface halfRow(int buttonId, String label) {
        return checkBoxRow(buttonId, label, null, HALF_ROW_W);
    }

    private RSInterface checkBoxRow(int buttonId, String label, String description, int width) {
        id = buttonId;
        // Height follows the description: "Render pets" has one and gets 36, "Slayer task counter"
        // has null and gets 24.
        RSInterface row = addCheckBox(label, width, description == null ? ROW_H: ROW_DESC_H);
        row.checkBoxRow = true;
        row.checkBoxDescription = description;
        return row;
    }

}
