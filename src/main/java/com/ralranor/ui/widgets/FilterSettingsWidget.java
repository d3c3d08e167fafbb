/*
 * Builds the five-tab settings window. init frames a themed window and fills a left-side tab
 * column with one scrolling column per tab, each made by a tab builder. Each builder creates its
 * check-box rows first, then lays them out through Sections, which stacks titled boxes downward
 * and tracks the running y. Generated widgets take ids from the inherited id counter, which is
 * loaded from nextId and saved back around helper calls so they run on one sequence above the
 * fixed button ids. The static hdNoteId lets updateHdNote reword the fog note after the window is
 * built.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;
import com.ralranor.ui.components.dropdown.Dropdown;
import com.ralranor.ui.widgets.tabbed.TabbedWidget;
import com.ralranor.util.ColorUtils;

/**
 * The settings hub: Display, Interface, Chat, Gameplay and Broadcasts.
 *
 * <p>
 * Client-side rows read their state from a config; server-side rows are plain
 * check boxes whose ids the server handles.
 * </p>
 */
public class FilterSettingsWidget extends CustomWidget {

	/**
	 * Fixed ids of the server-side rows: serverRow gives each check box exactly this id.
	 * SHOW_PLAYERS goes instead to the dropdown in gameplay.
	 */
	private static final int RENDER_PETS = 55573, COLLECT_EFFECT_DESTINATION = 55575,
			SHOW_REGULAR_MONSTERS_BROADCASTS = 55579, SHOW_REGULAR_ZONES_BROADCASTS = 55580,
			SHOW_BOSSES_DROPS_BROADCASTS = 55581, SHOW_GLOBAL_BOSSES_BROADCASTS = 55582,
			SHOW_UPGRADE_BROADCASTS = 55583, SHOW_BOXES_BROADCASTS = 55584, SHOW_SLAYER_TASK_COUNTER = 55585,
			SHOW_BLOOD_SLAYER_TASK_COUNTER = 55586, SHOW_TOP_DAMAGE_DEALER_OVERLAY = 55587,
			SHOW_PLAYER_OVERRIDES = 55589, SHOW_PLAYER_CRITICAL_HIT = 55591, SHOW_GLOBAL_SPAWNS_POPUP = 55592,
			SHOW_PLAYERS = 55595;

	/* classic side panel */
	private static final int CLASSIC_FRAME = 35565, CLASSIC_FRAME_CONFIG = 1200;

	/* classic hitsplats */
	private static final int CLASSIC_HITS = 35568, CLASSIC_HITS_CONFIG = 1201;

	/* hitpoints at ten times scale */
	private static final int TEN_X_HITS = 35571, TEN_X_HITS_CONFIG = 1202;

	/* custom cursors */
	private static final int CURSORS = 35584, CURSORS_CONFIG = 1205;

	/* smilies: :) and the rest render as icons */
	private static final int SMILIES = 35587, SMILIES_CONFIG = 1206;

	/* censor chat */
	private static final int CENSOR = 35590, CENSOR_CONFIG = 1207;

	/* HD ground textures */
	private static final int HD_TEXTURES = 35616, HD_TEXTURES_CONFIG = 1211;

	/* shows how much of an incoming hit was soaked */
	private static final int ABSORPTION = 35643, ABSORPTION_CONFIG = 1215;

	/* remember input amounts */
	private static final int SAVE_INPUT = 35646, SAVE_INPUT_CONFIG = 1216;

	/**
	 * Ids for display and interface controls that have no named config constant; their config
	 * numbers are written inline at the clientRow calls.
	 */
	private static final int MOVING_TEXTURES = 26265, RANK_HEAD_ICONS = 26267, SHOW_FOG = 26268, SHOW_PARTICLES = 26269,
			GROUND_ITEM_NAMES = 26271, PROGRESSION_OVERLAY = 26273, GROUND_DECORATIONS = 26274, TEXTURE_SPEED_SLIDER = 26287, FOG_START_SLIDER = 26288,
			FOG_COLOUR_PICKER = 26290;

	/* the window and the tab column */
	private static final int WINDOW_W = 470, WINDOW_H = 300;

	/**
	 * Each tab button is 100 by 24; the tab column's height is CONTENT_H, as passed in init.
	 */
	private static final int TAB_W = 100, TAB_H = 24;

	/* the area to the right of the tabs */
	private static final int CONTENT_W = 330, CONTENT_H = 257;
	/* a section's box width and the rows inside it */
	private static final int SECTION_W = CONTENT_W - 4, ROW_W = 318, HALF_ROW_W = 158;

	/**
	 * Vertical advance for a plain row, for a row with a description, for a section header, and
	 * between sections; each section's rowsHeight is a sum of these.
	 */
	private static final int ROW_H = 24,
			ROW_DESC_H = 36,
			HEADER_H = 25,
			SECTION_GAP = 8;
	/* flat label text */
	private static final int LABEL = 0x9C9282;

	/* the fog explanation; swapped by updateHdNote when the plugin switches */
	private static final String HD_ON_NOTE = "@gre@The HD plugin is on.@or1@ Its own fog is used, so the settings\\n@or1@below apply only while it is off (Plugins > HD).";
	private static final String HD_OFF_NOTE = "Used while the HD plugin is off. When it is on, its own\\nfog replaces these settings.";

	/**
	 * Id of the fog note text, set each time display runs and -1 until then, so updateHdNote does
	 * nothing before the window is built. Because it is static, it follows the most recently built
	 * instance.
	 */
	private static int hdNoteId = -1;

	/** Re-words the explanation when the HD plugin switches on, without rebuilding the window. */
	public static void updateHdNote(boolean on) {
		if (hdNoteId != -1) {
			RSInterface.interfaceCache[hdNoteId].message = on ? HD_ON_NOTE : HD_OFF_NOTE;
		}
	}

	/**
	 * First free id for generated children, one above SHOW_PLAYERS (55595); it moves forward as
	 * helpers consume ids.
	 */
	private int nextId = 55596;

	public FilterSettingsWidget() {
		super(55562);
	}

	@Override
	public String getName() {
		return "Settings";
	}

	@Override
	public void init() {
		final int x = 21, y = 17;

		// The window helper uses ids from id, and saving id back to nextId stops the next helper
		// from reusing them.
		id = nextId;
		add(addThemedClosableWindow(WINDOW_W, WINDOW_H, false, false, false, getName()), x, y);
		nextId = id;

		// The order of addTab calls is the order of the tab column; each builder runs here and
		// takes its ids before addTabbedWidget does.
		final TabbedWidget tabbed = new TabbedWidget();
		tabbed.setTabPosition(TabbedWidget.TabPosition.LEFT);
		tabbed.setThemed(true);
		tabbed.addTab("Display", display());
		tabbed.addTab("Interface", interfaceTab());
		tabbed.addTab("Chat", chat());
		tabbed.addTab("Gameplay", gameplay());
		tabbed.addTab("Broadcasts", broadcasts());

		id = nextId;
		// The tab frame is TAB_W by CONTENT_H and sits 8 right and 37 down from the window origin,
		// at (29, 54).
		final RSInterface tabs = addTabbedWidget(TAB_W, CONTENT_H, tabbed);
		tabbed.setTabWidth(TAB_W);
		tabbed.setTabHeight(TAB_H);
		add(tabs, x + 8, y + 37);
	}

	/* Display: everything that changes how the world draws. The fog section carries a note
	 * saying when its settings apply. */
	private WidgetGroup display() {
		final RSInterface fog = clientRow(SHOW_FOG, 1713,
				"Distance fog", "Fades far scenery into the fog colour.");
		// Range 2000 to 3000, starting at 2500.
		final RSInterface fogStart = slider(FOG_START_SLIDER, 2000, 3000, 2500,
				"Fog distance");
		RSInterface.addRGBPicker(FOG_COLOUR_PICKER, 130, 62, 25, 10, 10,
				"Fog colour");
		/* addRGBPicker returns nothing: read back the widget it registered under its own id */
		final RSInterface fogColour = RSInterface.interfaceCache[FOG_COLOUR_PICKER];

		final RSInterface textures = clientRow(MOVING_TEXTURES, 1710,
				"Moving textures", "Water, lava and animated surfaces.");

		// Range 1 to 7, starting at 3.
		final RSInterface speed = slider(TEXTURE_SPEED_SLIDER, 1, 7, 3,
				"Animation speed");
		final RSInterface particles = clientRow(SHOW_PARTICLES, 1714, "Particles", null);
		final RSInterface decorations = clientRow(GROUND_DECORATIONS, 1719,
				"Ground decorations", "Grass, flowers and other small ground details.");
		final RSInterface hdTextures = clientRow(HD_TEXTURES, HD_TEXTURES_CONFIG,
				"HD ground textures", null);

		final Sections s = new Sections();
		s.begin("Fog", 158);
		// The note is placed by hand rather than through row, so s.y is moved 28 further down to
		// leave room for its two lines.
		hdNoteId = text(HD_OFF_NOTE, LABEL).id;
		s.group.add(RSInterface.interfaceCache[hdNoteId], s.rx + 6, s.y + 2);
		s.y += 28;
		s.row(fog, ROW_DESC_H);
		s.labelled("Fog distance", fogStart, ROW_H);
		// The picker reserves 70 rather than ROW_H, and that 70 is part of the Fog section's 158
		// (28 + 36 + 24 + 70).
		s.labelled("Fog colour", fogColour, 70);
		// 144 = 36 + 24 + 24 + 36 + 24, the heights of the five rows that follow.
		s.begin("Textures & Effects", 144);
		s.row(textures, ROW_DESC_H);
		s.labelled("Animation speed", speed, ROW_H);
		s.row(particles, ROW_H);
		s.row(decorations, ROW_DESC_H);
		s.row(hdTextures, ROW_H);
		return s.finish();
	}

	private WidgetGroup interfaceTab() {
		final RSInterface frame = clientRow(CLASSIC_FRAME, CLASSIC_FRAME_CONFIG, "Classic side panel", "Rounded stone tabs, seven to a row.");
		final RSInterface hits = clientRow(CLASSIC_HITS, CLASSIC_HITS_CONFIG, "Classic hitsplats", null);
		final RSInterface tenX = clientRow(TEN_X_HITS, TEN_X_HITS_CONFIG, "Hitpoints x10", "Hitpoints and damage at ten times scale.");
		final RSInterface soak = clientRow(ABSORPTION, ABSORPTION_CONFIG, "Absorbed damage", "Shows the part of a hit that was soaked.");
		final RSInterface rankIcons = clientRow(RANK_HEAD_ICONS, 1712, "Rank icons above heads", null);
		final RSInterface itemNames = clientRow(GROUND_ITEM_NAMES, 1716, "Ground item names", null);
		final RSInterface progression = clientRow(PROGRESSION_OVERLAY, 1718, "Progression overlay", null);
		final RSInterface cursors = clientRow(CURSORS, CURSORS_CONFIG, "Custom cursors", null);

		final Sections s = new Sections();
		// 132 = 36 + 24 + 36 + 36. A row with a description takes ROW_DESC_H and one without takes
		// ROW_H, which matches the height serverRow gave its check box.
		s.begin("Side Panel & Hitsplats", 132);
		s.row(frame, ROW_DESC_H);
		s.row(hits, ROW_H);
		s.row(tenX, ROW_DESC_H);
		s.row(soak, ROW_DESC_H);
		s.begin("Overlays & Labels", 96);
		s.row(rankIcons, ROW_H);
		s.row(itemNames, ROW_H);
		s.row(progression, ROW_H);
		s.row(cursors, ROW_H);
		return s.finish();
	}

	/* Chat: the client tiles (smilies, censor) first, then the server one. */
	private WidgetGroup chat() {
		final RSInterface smilies = clientRow(SMILIES, SMILIES_CONFIG,
				"Smilies", "Shows emoticons such as :) as icons.");
		final RSInterface censor = clientRow(CENSOR, CENSOR_CONFIG, "Censor chat", null);
		// A server row among the client rows: it keeps its fixed id with no config attached, at
		// the same ROW_W width.
		final RSInterface crits = serverRow(SHOW_PLAYER_CRITICAL_HIT, "Critical strike messages", null, ROW_W);
		final RSInterface input = clientRow(SAVE_INPUT, SAVE_INPUT_CONFIG,
				"Remember amounts", "Amount prompts start with the last value you typed.");

		final Sections s = new Sections();
		s.begin("Chat", 120);
		s.row(smilies, ROW_DESC_H);
		s.row(censor, ROW_H);
		s.row(crits, ROW_H);
		s.row(input, ROW_DESC_H);
		return s.finish();
	}

	/* Gameplay: the visibility filters, plus the overlays that draw over the world. */
	private WidgetGroup gameplay() {
		final RSInterface pets = serverRow(RENDER_PETS, "Render pets", "Hides every pet in the world, including your own.", ROW_W);
		final RSInterface overrides = serverRow(SHOW_PLAYER_OVERRIDES, "Cosmetic overrides", "Stats and effects still apply when this is off.", ROW_W);
		final RSInterface collector = serverRow(COLLECT_EFFECT_DESTINATION, "Collector sends drops to bank", "When off, collected drops go to your inventory.", ROW_W);
		final RSInterface slayer = serverRow(SHOW_SLAYER_TASK_COUNTER, "Slayer task counter", null, ROW_W);
		final RSInterface bloodSlayer = serverRow(SHOW_BLOOD_SLAYER_TASK_COUNTER, "Blood slayer task counter", null, ROW_W);
		final RSInterface damage = serverRow(SHOW_TOP_DAMAGE_DEALER_OVERLAY, "Top damage dealers", "Shown at Global Boss locations.", ROW_W);
		final RSInterface spawns = serverRow(SHOW_GLOBAL_SPAWNS_POPUP, "Global spawn pop-ups", null, ROW_W);

		// Setting id first gives the dropdown the fixed SHOW_PLAYERS id instead of one from
		// nextId; nextId is left unchanged.
		id = SHOW_PLAYERS;
		final RSInterface showPlayers = dropdownMenu(150, 0, new String[]{"Show All Players", "Show Friends Only", "Hide All Players"}, Dropdown.GENERAL_USAGE_FILTER, new int[]{0x383023, 0x5A5245, ColorUtils.lightenColor(0x3C382E, 1.1), 0x3C382E, 0x787169}, true);

		final Sections s = new Sections();
		s.begin("Players & Pets", 134);
		// Saves the top of the first slot so the dropdown added later lines up with its label, at
		// x 168 (6 + 318 − 150 − 6) and 2 lower. The label and dropdown share a 26-pixel slot,
		// hence s.y += 26 and 134 = 26 + 3 × 36.
		final int dropdownY = s.y;
		s.group.add(text("Render players", 0xFFB000), s.rx + 6, s.y + 6);
		s.y += 26;
		s.row(pets, ROW_DESC_H);
		s.row(overrides, ROW_DESC_H);
		s.row(collector, ROW_DESC_H);
		s.begin("Overlays", 108);
		s.row(slayer, ROW_H);
		s.row(bloodSlayer, ROW_H);
		s.row(damage, ROW_DESC_H);
		s.row(spawns, ROW_H);

		/* added last, beside the "Render players" label */
		s.group.add(showPlayers, s.rx + ROW_W - 150 - 6, dropdownY + 2);

		return s.finish();
	}

	private WidgetGroup broadcasts() {
		final RSInterface regular = serverRow(SHOW_REGULAR_MONSTERS_BROADCASTS, "Regular monsters", null, HALF_ROW_W);
		final RSInterface zones = serverRow(SHOW_REGULAR_ZONES_BROADCASTS, "Zone monsters", null, HALF_ROW_W);
		final RSInterface bosses = serverRow(SHOW_BOSSES_DROPS_BROADCASTS, "Bosses", null, HALF_ROW_W);
		final RSInterface globals = serverRow(SHOW_GLOBAL_BOSSES_BROADCASTS, "Global bosses", null, HALF_ROW_W);
		final RSInterface upgrades = serverRow(SHOW_UPGRADE_BROADCASTS, "Upgrades", null, HALF_ROW_W);
		final RSInterface boxes = serverRow(SHOW_BOXES_BROADCASTS, "Box & chest rares", null, HALF_ROW_W);

		final Sections s = new Sections();
		s.begin("Drop Broadcasts", 106);
		// Two 158-wide columns with a 2-pixel gap fill the 318 row width, so the second starts at
		// 6 + 158 + 2 = 166. The rows are placed by hand, so s.y is moved down after each pair.
		final int col2 = s.rx + HALF_ROW_W + 2;
		s.group.add(regular, s.rx, s.y);
		s.group.add(zones, col2, s.y);
		s.y += ROW_H;
		s.group.add(bosses, s.rx, s.y);
		s.group.add(globals, col2, s.y);
		s.y += ROW_H;
		s.group.add(upgrades, s.rx, s.y);
		s.group.add(boxes, col2, s.y);
		s.y += ROW_H;
		// The three pairs use 72 of the 106 reserved; the rest holds this two-line note.
		s.group.add(text("These filters stop new messages only;\\nones already in your chat stay.", LABEL), s.rx + 6, s.y + 6);
		return s.finish();
	}

	/* One continuous column: sections lay themselves out downward, each a box with a
	 * header and its rows. */
	private class Sections {
		/**
		 * Sized to the tab area. The scroll extent starts at 0 and finish sets it once the total
		 * height is known.
		 */
		final WidgetGroup group = new WidgetGroup(CONTENT_W, CONTENT_H, 0);
		final int rx = 6;
		int y;
		/**
		 * top is the running bottom of the last section box, while y is the next row slot inside
		 * the current box; first removes the gap above the opening section.
		 */
		private int top = 2;
		private boolean first = true;

		void begin(String title, int rowsHeight) {
			if (!first) {
				top += SECTION_GAP;
			}
			first = false;
			// The box is sized here, before any rows are added, so rowsHeight must already equal
			// the sum of the heights later passed to row and labelled. Example: Fog with 158 gives
			// 25 + 4 + 158 + 6 = 193, a box from 2 to 195 and rows from y 31; the next section
			// starts at 195 + 8 = 203.
			final int height = HEADER_H + 4 + rowsHeight + 6;
			id = nextId;
			// The full-height box is added first, then a header-only box of HEADER_H over its top,
			// both at x 2, so the 326-wide box leaves 2 pixels on each side of the 330 content.
			group.add(addThemedBox(SECTION_W, height, true), 2, top);
			group.add(addThemedBox(SECTION_W, HEADER_H, true, title), 2, top);
			nextId = id;
			y = top + HEADER_H + 4;
			top += height;
		}

		void row(RSInterface row, int height) {
			group.add(row, rx, y);
			y += height;
		}

		/* label left, control right-aligned */
		void labelled(String label, RSInterface control, int height) {
			group.add(text(label, 0xFFB000), rx + 6, y + 6);
			// Right-aligns by the control's own width, 6 in from the row's end: a 100-wide control
			// would land at 6 + 318 − 100 − 6 = 218. The control sits 3 below the row top and the
			// label sits 6 below.
			group.add(control, rx + ROW_W - control.width - 6, y + 3);
			y += height;
		}

		WidgetGroup finish() {
			// The scroll extent is the bottom of the last box plus 4; for Display that is 203 +
			// 179 + 4 = 386.
			group.scrollMax = top + 4;
			// addGroup also uses ids, so the same nextId round trip applies.
			id = nextId;
			addGroup(group);
			nextId = id;
			return group;
		}
	}

	/* flat body text */
	private RSInterface text(String message, int colour) {
		id = nextId;
		final RSInterface rsi = addText(message, 0, colour);
		nextId = id;
		return rsi;
	}

	/**
	 * Like the colour picker, the slider is registered under its given id and read back from the
	 * cache, so each sliderId must be distinct.
	 */
	private RSInterface slider(int sliderId, int min, int max, int value, String tooltip) {
		RSInterface.addThemedSlider(sliderId, min, max, value, tooltip);
		return RSInterface.interfaceCache[sliderId];
	}

	private RSInterface serverRow(int buttonId, String label, String description, int width) {
		id = buttonId;
		// The height follows the description: ROW_H without one, ROW_DESC_H with one. The id stays
		// at buttonId and is not saved to nextId; the next generated child reloads id from nextId.
		final RSInterface rsi = addCheckBox(label, width, description == null ? ROW_H : ROW_DESC_H);
		rsi.checkBoxRow = true;
		rsi.checkBoxDescription = description;
		return rsi;
	}

	/* a client-side toggle: its state is read from the given config */
	private RSInterface clientRow(int buttonId, int config, String label, String description) {
		// Starts as a full-width server row, then overrides the action type and attaches a single
		// value-script entry naming config, compared with type 1 against required value 1. That
		// entry ties the tick to the config instead of to the server id.
		final RSInterface rsi = serverRow(buttonId, label, description, ROW_W);
		rsi.atActionType = 4;
		rsi.valueIndexArray = new int[][]{{ 5, config, 0 }};
		rsi.valueCompareType = new int[]{ 1 };
		rsi.requiredValues = new int[]{ 1 };
		return rsi;
	}

}
