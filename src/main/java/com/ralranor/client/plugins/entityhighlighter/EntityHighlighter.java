/*
 * Lets the player mark NPCs and objects from the right-click menu and edit those marks in a
 * settings panel. Marks live in a MarkRepository loaded from the config manager, and a
 * HighlightRenderer built on that repository is installed as the model projection listener while
 * running and draws each scene overlay. onEntityMenu adds Mark, or Unmark and Edit, entries whose
 * action id encodes NPC or object plus the operation, and it packs handle, tile, plane and id into
 * the entry's arguments. onMenuOption unpacks these, finds any existing mark, and adds, removes or
 * opens it. Edit hands the mark to the panel through markToEdit, which the panel takes once.
 */
package com.ralranor.client.plugins.entityhighlighter;

import com.ralranor.client.Client;
import com.ralranor.client.RSApplet;
import com.ralranor.client.api.config.ConfigGroup;
import com.ralranor.client.api.config.ConfigItem;
import com.ralranor.client.api.event.ConfigChangedEvent;
import com.ralranor.client.api.event.EntityMenuEvent;
import com.ralranor.client.api.event.MenuOptionClickedEvent;
import com.ralranor.client.api.event.SceneOverlayEvent;
import com.ralranor.client.api.event.Subscribe;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginInfo;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.client.api.ui.CustomSettingsSection;
import com.ralranor.entity.NPC;
import com.ralranor.entity.definitions.NPCDef;
import com.ralranor.entity.definitions.ObjectDef;
import com.ralranor.graphics.model.Model;

/**
 * Highlights NPCs and objects marked through the right-click menu.
 *
 * - "Mark entity" marks every NPC of the clicked type, or the clicked object at its tile.
 * - "Edit mark" opens this plugin's settings on the chosen mark.
 * - "Unmark entity" removes the mark.
 */
@PluginInfo(
	name = "Entity Highlighter",
	description = "Right-click an NPC or object and choose Mark entity to "
		+ "highlight it. Edit and remove marks here.",
	enabledByDefault = false,
	order = 3,
	author = "Mira Castell"
)
public class EntityHighlighter implements Plugin, CustomSettingsSection
{
	static final String GROUP = "entityHighlighter";

	// Menu action ids: three ops for NPCs, followed by the same three for objects.
	private static final int ACTION_BASE = 1340;
	private static final int OP_MARK = 0;
	private static final int OP_EDIT = 1;
	private static final int OP_UNMARK = 2;
	/**
	 * NPC ops use ids 1340 to 1342 and object ops use 1343 to 1345. onMenuOption ignores any id
	 * outside 1340 to 1345.
	 */
	private static final int OBJECT_OFFSET = 3;

	/**
	 * Colours handed to new marks in turn; see nextColor.
	 */
	private static final int[] PALETTE = {
		0x00E5FF, 0xFF4FD8, 0xFFD23F, 0x5CFF7A, 0xFF8A3D, 0xA98BFF
	};

	private EntityHighlighterConfig config;

	private final MarkRepository marks = new MarkRepository();
	private final HighlightRenderer renderer = new HighlightRenderer(marks);

	/** Handed to the settings panel when "Edit mark" is chosen. */
	private volatile EntityMark markToEdit;

	@Override
	public void onStart()
	{
		PluginManager manager = Client.getPluginManager();
		marks.load(manager.getConfigManager(), this::marksChanged);
		applyOptions();

		renderer.start();
		// This is a single static slot. The renderer is installed last, after its options and
		// marks are set up.
		Model.projectionListener = renderer;
	}

	@Override
	public void onStop()
	{
		// The slot is cleared only if it still holds this renderer, so a listener installed by
		// other code stays in place.
		if (Model.projectionListener == renderer)
		{
			Model.projectionListener = null;
		}
		renderer.stop();
	}

	private void applyOptions()
	{
		renderer.setOptions(
			HighlightRenderer.DisplayMode.parse(config.getHighlightDisplay()),
			config.getOutlineWidth(),
			config.getFillOpacity()
		);
	}

	private void marksChanged()
	{
		// Tell the panel to refresh the mark list.
		PluginManager manager = Client.getPluginManager();
		if (manager != null)
		{
			// The key "marks" names the change. Because the group is GROUP, onConfigChanged here
			// also reapplies the display options.
			manager.triggerEvent(new ConfigChangedEvent(GROUP, "marks", null, null));
		}
	}

	@Subscribe
	public void onConfigChanged(ConfigChangedEvent event)
	{
		if (GROUP.equals(event.getConfigGroup()))
		{
			applyOptions();
		}
	}

	@Subscribe
	public void onSceneOverlay(SceneOverlayEvent event)
	{
		renderer.draw(event.getTextDrawingArea());

		// Drop NPC instance marks whose NPC is gone.
		for (EntityMark mark : marks.index().npcInstanceMarks())
		{
			// One removeIf pass drops every mark the renderer reports gone. The loop only decides
			// whether that pass is needed, and breaking right after stops iterating the index once
			// the repository has changed.
			if (renderer.isGone(mark))
			{
				marks.removeIf(renderer::isGone);
				break;
			}
		}
	}

	@Subscribe
	public void onEntityMenu(EntityMenuEvent event)
	{
		if (config.isShiftOnly() && !RSApplet.shifting)
		{
			return;
		}

		boolean npc = event.getKind() == EntityMenuEvent.Kind.NPC;
		EntityMark mark = find(npc, event.getHandle(), event.getEntityId(),
			event.getWorldX(), event.getWorldY(), event.getPlane());

		String target = (npc ? " @yel@" : " @cya@") + event.getName();
		int base = ACTION_BASE + (npc ? 0 : OBJECT_OFFSET);
		// The world y goes in the low 16 bits and the plane above it, because the entry's four int
		// arguments are all in use, so y must stay below 65536. For example, y 3200 on plane 2
		// gives 3200 + 131072 = 134272.
		int worldYAndPlane = event.getWorldY() | (event.getPlane() << 16);

		Client client = Client.getClient();

		if (mark == null)
		{
			client.addMenuEntry("Mark entity" + target, base + OP_MARK,
				event.getHandle(), event.getWorldX(), worldYAndPlane, event.getEntityId());
		}
		else
		{
			client.addMenuEntry("Unmark entity" + target, base + OP_UNMARK,
				event.getHandle(), event.getWorldX(), worldYAndPlane, event.getEntityId());
			client.addMenuEntry("Edit mark" + target, base + OP_EDIT,
				event.getHandle(), event.getWorldX(), worldYAndPlane, event.getEntityId());
		}
	}

	@Subscribe
	public void onMenuOption(MenuOptionClickedEvent event)
	{
		int action = event.getActionId() - ACTION_BASE;
		if (action < 0 || action >= 2 * OBJECT_OFFSET)
		{
			return;
		}

		boolean npc = action < OBJECT_OFFSET;
		// Action id 1344 gives action 4: an object (4 is at least 3) with op 4 % 3 = 1, which is
		// Edit.
		int op = action % OBJECT_OFFSET;

		// Arguments as packed by onEntityMenu: arg1 the handle, arg2 the world x,
		// arg3 the world y with the plane in the upper bits, arg4 the entity id.
		int handle = event.getArg1();
		int worldX = event.getArg2();
		// Reverses the packing in onEntityMenu: 134272 & 0xFFFF = 3200 and 134272 >>> 16 = 2.
		int worldY = event.getArg3() & 0xFFFF;
		int plane = event.getArg3() >>> 16;
		int entityId = event.getArg4();

		// The mark is looked up again at click time, since it may have been added or removed after
		// the menu was built.
		EntityMark existing = find(npc, handle, entityId, worldX, worldY, plane);

		switch (op)
		{
			case OP_MARK:
				// Marking twice creates no duplicate; the existing mark is opened for editing
				// instead.
				if (existing != null)
				{
					message(existing.getEntityName() + " is already marked.");
					edit(existing);
					return;
				}

				EntityMark mark = npc
					? newNpcMark(handle, entityId, worldX, worldY, plane)
					: newObjectMark(entityId, worldX, worldY, plane);
				if (mark == null)
				{
					message("That can no longer be marked.");
					return;
				}

				marks.add(mark);
				message("Marked " + mark.getEntityName()
					+ ". Use Edit mark to change its colour and style.");
				break;

			case OP_EDIT:
				if (existing == null)
				{
					message("That mark no longer exists.");
					return;
				}

				// Remember the clicked NPC's slot on its type mark.
				if (npc
					&& existing.getScope() == EntityMark.Scope.TYPE
					&& HighlightRenderer.isNpcInView(handle, entityId))
				{
					// Stores the clicked NPC's slot on the type mark so canFollowOneNpc can report
					// it while that NPC stays in view. The slot is runtime only, and sanitize
					// resets it to -1.
					existing.setNpcIndex(handle);
				}

				edit(existing);
				break;

			case OP_UNMARK:
				if (existing != null)
				{
					marks.remove(existing);
					message("Removed the mark on " + existing.getEntityName() + ".");
				}
				break;
		}
	}

	private EntityMark find(boolean npc, int handle, int entityId, int worldX, int worldY, int plane)
	{
		MarkIndex index = marks.index();
		// NPC marks are found by slot and id, object marks by id and tile.
		return npc ? index.forNpc(handle, entityId)
			: index.forObject(entityId, worldX, worldY, plane);
	}

	// NPC
	private EntityMark newNpcMark(int npcIndex, int npcId, int worldX, int worldY, int plane)
	{
		// Prefer the name of the live NPC's shown definition, then the cache definition.
		String name = null;

		NPC npc = Client.getClient().getNpc(npcIndex);
		// The slot counts as live only if it still holds an NPC with the clicked id.
		boolean live = npc != null && npc.desc != null && npc.desc.id == npcId;
		if (live)
		{
			// For an NPC with child ids, the altered definition is the one shown and supplies the
			// name. A null name here falls through to the cache definition.
			NPCDef shown = npc.desc.childrenIDs != null
				? npc.desc.getAlteredNPCDef() : npc.desc;
			name = shown != null ? shown.name : npc.desc.name;
		}

		if (name == null)
		{
			NPCDef def = NPCDef.forID(npcId);
			if (def == null)
			{
				// With no definition at all, the caller reports that the entity can no longer be
				// marked.
				return null;
			}
			name = def.name;
		}

		// A TYPE mark covers every NPC with this id. The slot is kept only when the clicked NPC
		// was live; otherwise it is -1.
		return new EntityMark(
			EntityMark.Kind.NPC,
			EntityMark.Scope.TYPE,
			npcId,
			worldX,
			worldY,
			plane,
			live ? npcIndex : -1,
			clean(name, "NPC " + npcId),
			nextColor()
		);
	}

	// Object
	private EntityMark newObjectMark(int objectId, int worldX, int worldY, int plane)
	{
		ObjectDef def = ObjectDef.forID(objectId);
		if (def == null)
		{
			return null;
		}

		// Objects with config ids take the name of their transformed form when that form has one.
		ObjectDef shown = def.configObjectIDs != null ? def.getTransformedObject() : def;
		String name = shown != null && shown.name != null ? shown.name : def.name;

		// An INSTANCE mark covers only this object at this tile and plane, with no NPC slot.
		// setSize then clamps its footprint to 1 to 16 tiles per side.
		EntityMark mark = new EntityMark(
			EntityMark.Kind.OBJECT,
			EntityMark.Scope.INSTANCE,
			objectId,
			worldX,
			worldY,
			plane,
			-1,
			clean(name, "Object " + objectId),
			nextColor()
		);
		// Store the object's footprint.
		mark.setSize(def.sizeX, def.sizeY);
		return mark;
	}

	private static String clean(String name, String fallback)
	{
		// A null, empty or literal "null" name falls back, for example to "NPC 1234". Otherwise,
		// tags made of @, three lowercase letters or digits and @ are removed and the result
		// trimmed, so "@yel@Goblin " becomes "Goblin".
		if (name == null || name.isEmpty() || "null".equals(name))
		{
			return fallback;
		}
		// Strip colour tags such as "@yel@".
		return name.replaceAll("@[a-z0-9]{3}@", "").trim();
	}

	/**
	 * Picks a palette entry from the current mark count: with 7 marks, 7 % 6 = 1 gives 0xFF4FD8.
	 * After removals, a colour already in use can come up again.
	 */
	private int nextColor()
	{
		// Cycle through the palette by the number of marks.
		return PALETTE[marks.size() % PALETTE.length];
	}

	private void edit(EntityMark mark)
	{
		// Set before the settings open, so the panel finds the mark when it is built.
		markToEdit = mark;

		// Open this plugin's settings page, or tell the player where to find it.
		PluginManager manager = Client.getPluginManager();
		PluginEntry entry = manager == null ? null : manager.getEntry(EntityHighlighter.class);
		// Falls back to a chat hint when there is no manager, no entry for this plugin, or the
		// page cannot be opened.
		if (entry == null || !manager.openSettings(entry))
		{
			message("Open Plugins > Entity Highlighter to edit this mark.");
		}
	}

	private static void message(String text)
	{
		Client client = Client.getClient();
		if (client != null)
		{
			client.pushMessage(text, 0, "");
		}
	}

	// Settings surface
	@Override
	public String getSettingsSectionTitle()
	{
		return "Marks";
	}

	@Override
	public CustomSettingsSection.Section createSettingsSection(PluginManager manager, PluginEntry entry, int width)
	{
		// Make sure the marks are loaded before the panel reads them.
		marks.load(manager.getConfigManager(), this::marksChanged);

		return new MarkSettingsSection(this, marks, width);
	}

	EntityMark takeMarkToEdit()
	{
		// Taken once: the field is cleared, so reopening the panel does not reselect the same
		// mark.
		EntityMark mark = markToEdit;
		markToEdit = null;
		return mark;
	}

	HighlightRenderer.DisplayMode displayMode()
	{
		return HighlightRenderer.DisplayMode.parse(config.getHighlightDisplay());
	}

	/**
	 * Whether the mark is an NPC mark whose remembered NPC is currently in view.
	 */
	boolean canFollowOneNpc(EntityMark mark)
	{
		if (mark.getKind() != EntityMark.Kind.NPC)
		{
			return false;
		}
		// sanitize resets a loaded mark's slot to -1, so it follows no NPC until Edit mark on an
		// in-view NPC stores one.
		return HighlightRenderer.isNpcInView(mark.getNpcIndex(), mark.getEntityId());
	}

	// Config
	@ConfigGroup(GROUP)
	public static class EntityHighlighterConfig
	{
		/**
		 * The renderer's ALL label; applyOptions and displayMode parse this string back into a
		 * mode.
		 */
		private String highlightDisplay = HighlightRenderer.DisplayMode.ALL.label;
		private String menuOption = "Always";
		private int outlineWidth = 2;
		private int fillOpacity = 60;

		@ConfigItem(
			key = "highlightDisplay",
			name = "Highlight display",
			description = "Which marks are drawn. Hiding them never deletes them, "
				+ "and a mark switched off stays hidden in every mode.",
			section = "Display",
			options = {"All marked entities", "NPCs only", "Objects only", "None"}
		)
		public String getHighlightDisplay()
		{
			return highlightDisplay;
		}

		public void setHighlightDisplay(String highlightDisplay)
		{
			this.highlightDisplay = highlightDisplay;
		}

		@ConfigItem(
			key = "menuOption",
			name = "Menu options",
			description = "When Mark entity, Edit mark and Unmark entity appear "
				+ "in the right-click menu.",
			section = "Display",
			options = {"Always", "Hold Shift"}
		)
		public String getMenuOption()
		{
			return menuOption;
		}

		public void setMenuOption(String menuOption)
		{
			this.menuOption = menuOption;
		}

		boolean isShiftOnly()
		{
			// Only the exact option "Hold Shift" limits the menu; any other value always shows the
			// entries.
			return "Hold Shift".equals(menuOption);
		}

		@ConfigItem(
			key = "outlineWidth",
			name = "Outline width",
			section = "Display",
			min = 1,
			max = 3,
			units = "px"
		)
		public int getOutlineWidth()
		{
			return outlineWidth;
		}

		public void setOutlineWidth(int outlineWidth)
		{
			this.outlineWidth = outlineWidth;
		}

		@ConfigItem(
			key = "fillOpacity",
			name = "Fill opacity",
			description = "For marks drawn with Outline and fill, and for "
				+ "tile indicators (at half strength).",
			section = "Display",
			min = 0,
			max = 255
		)
		public int getFillOpacity()
		{
			return fillOpacity;
		}

		public void setFillOpacity(int fillOpacity)
		{
			this.fillOpacity = fillOpacity;
		}
	}
}
