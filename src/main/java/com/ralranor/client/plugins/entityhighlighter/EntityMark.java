package com.ralranor.client.plugins.entityhighlighter;

/**
 * One highlight entry. The fields under "Persisted" are written to config; the transient ones are
 * rebuilt on load.
 */
public final class EntityMark
{
	/**
	 * Colour used when a stored colour cannot be parsed.
	 */
	public static final int DEFAULT_COLOR = 0x00E5FF;

	public enum Kind
	{
		NPC, OBJECT
	}

	/**
	 * TYPE marks every entity with the id; INSTANCE marks one object at its tile,
	 * or one NPC by its slot.
	 */
	public enum Scope
	{
		TYPE, INSTANCE
	}

	public enum Style
	{
		OUTLINE("Outline"),
		FILLED("Outline and fill"),
		NONE("Off");

		private final String label;

		Style(String label)
		{
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	// Persisted
	private Kind kind;

	private Scope scope;

	/**
	 * NPC id or object id.
	 */
	private int entityId;

	private int x = -1;

	private int y = -1;

	private int plane = -1;

	private int sizeX = 1;

	private int sizeY = 1;

	private String entityName;

	private String label;

	/**
	 * Hex, e.g. "#00E5FF"; parsed by {@link #sanitize()}.
	 */
	private String color;

	private Style style;

	private boolean enabled = true;

	private boolean showName;

	private boolean showTile;

	private long createdAt;

	// Runtime only, never written to config
	/**
	 * Slot of the NPC this mark follows, or -1.
	 */
	private transient int npcIndex = -1;

	/**
	 * Cached parsed form of color; setColor and sanitize keep the two in step.
	 */
	private transient int rgb = DEFAULT_COLOR;

	EntityMark()
	{
	}

	EntityMark(Kind kind, Scope scope, int entityId, int x, int y, int plane, int npcIndex, String entityName, int rgb)
	{
		this.kind = kind;
		this.scope = scope;
		this.entityId = entityId;
		this.x = x;
		this.y = y;
		this.plane = plane;
		this.npcIndex = npcIndex;
		this.entityName = entityName;
		this.label = entityName;
		setColor(rgb);
		this.style = Style.OUTLINE;
		this.createdAt = System.currentTimeMillis();
	}

	/**
	 * Repairs a loaded mark: fills missing fields, clamps the size and parses the
	 * colour. Returns false for an entry that cannot name an entity.
	 */
	boolean sanitize()
	{
		if (kind == null || entityId < 0)
		{
			return false;
		}

		if (scope == null)
		{
			scope = Scope.TYPE;
		}
		// Slots are not stable across sessions, so an NPC instance mark is loaded as a type mark.
		// An object mark with any missing coordinate is treated the same way.
		if (scope == Scope.INSTANCE && (kind == Kind.NPC || x < 0 || y < 0 || plane < 0))
		{
			// Only objects with a full position are kept as instance marks.
			scope = Scope.TYPE;
		}

		if (style == null)
		{
			System.err.println("[Plugins] Entity Highlighter: unknown style for mark " + key()
				+ ", using Outline");
			style = Style.OUTLINE;
		}

		// A hand-edited size is clamped to 1-16 tiles, matching setSize.
		sizeX = Math.max(1, Math.min(16, sizeX));
		sizeY = Math.max(1, Math.min(16, sizeY));

		if (entityName == null || entityName.isEmpty())
		{
			entityName = (kind == Kind.NPC ? "NPC " : "Object ") + entityId;
		}
		if (label == null)
		{
			label = entityName;
		}

		Integer parsed = parseColor(color);
		if (parsed == null)
		{
			System.err.println("[Plugins] Entity Highlighter: bad colour \"" + color + "\" for mark "
				+ key() + ", using default");
			setColor(DEFAULT_COLOR);
		}
		else
		{
			rgb = parsed;
		}

		// A loaded mark follows no NPC slot.
		npcIndex = -1;

		return true;
	}

	static Integer parseColor(String text)
	{
		if (text == null)
		{
			return null;
		}
		String hex = text.trim();
		if (hex.startsWith("#"))
		{
			hex = hex.substring(1);
		}
		// Only six hex digits are accepted: "#00E5FF" and "00e5ff" parse, while "#FFF" or an
		// eight-digit ARGB value give null.
		if (hex.length() != 6)
		{
			return null;
		}
		try
		{
			return Integer.parseInt(hex, 16);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Identity of the mark: the kind and id, plus the NPC slot or the object's tile
	 * for instance marks.
	 */
	String key()
	{
		return key(kind, scope, entityId, x, y, plane, npcIndex);
	}

	static String key(Kind kind, Scope scope, int entityId, int x, int y, int plane, int npcIndex)
	{
		// For example "npc:3", "npc:3#12" for an NPC slot, and "object:1276@3200,3400,0" for an
		// object at a tile.
		String base = (kind == Kind.NPC ? "npc:" : "object:") + entityId;
		if (scope != Scope.INSTANCE)
		{
			return base;
		}
		return kind == Kind.NPC
			? base + "#" + npcIndex
			: base + "@" + x + "," + y + "," + plane;
	}

	/**
	 * False only for NPC instance marks.
	 */
	boolean isPersistent()
	{
		// NPC instance marks are tied to a live slot and are not kept across sessions.
		return kind != Kind.NPC || scope != Scope.INSTANCE;
	}

	String describeScope()
	{
		if (scope == Scope.TYPE)
		{
			return "Every " + entityName;
		}
		if (kind == Kind.NPC)
		{
			return "This " + entityName + " only, while in view";
		}
		return "This one at " + x + ", " + y
			+ (plane > 0 ? ", plane " + plane : "");
	}

	public Kind getKind()
	{
		return kind;
	}

	public Scope getScope()
	{
		return scope;
	}

	void setScope(Scope scope)
	{
		this.scope = scope;
	}

	public int getEntityId()
	{
		return entityId;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getPlane()
	{
		return plane;
	}

	int getNpcIndex()
	{
		return npcIndex;
	}

	void setNpcIndex(int npcIndex)
	{
		this.npcIndex = npcIndex;
	}

	int getSizeX()
	{
		return sizeX;
	}

	int getSizeY()
	{
		return sizeY;
	}

	void setSize(int sizeX, int sizeY)
	{
		this.sizeX = Math.max(1, Math.min(16, sizeX));
		this.sizeY = Math.max(1, Math.min(16, sizeY));
	}

	public String getEntityName()
	{
		return entityName;
	}

	public String getLabel()
	{
		return label;
	}

	void setLabel(String label)
	{
		this.label = label == null ? "" : label;
	}

	/**
	 * The label, or the entity name when the label is blank.
	 */
	String displayName()
	{
		return label == null || label.trim().isEmpty() ? entityName : label;
	}

	public int getRgb()
	{
		return rgb;
	}

	/**
	 * Keeps the stored hex and the cached colour in agreement.
	 */
	void setColor(int rgb)
	{
		// Any alpha bits are dropped, so 0xFF00E5FF is stored as "#00E5FF".
		this.rgb = rgb & 0xFFFFFF;
		this.color = String.format("#%06X", this.rgb);
	}

	public Style getStyle()
	{
		return style;
	}

	void setStyle(Style style)
	{
		this.style = style == null ? Style.OUTLINE : style;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isShowName()
	{
		return showName;
	}

	void setShowName(boolean showName)
	{
		this.showName = showName;
	}

	public boolean isShowTile()
	{
		return showTile;
	}

	void setShowTile(boolean showTile)
	{
		this.showTile = showTile;
	}

	long getCreatedAt()
	{
		return createdAt;
	}
}
