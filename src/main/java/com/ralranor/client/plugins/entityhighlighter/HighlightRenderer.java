/*
 * Collects the projected screen vertices of each marked NPC or game object as the model renderer
 * reports them through modelProjected. It reduces them to one convex hull per entity, then paints
 * those hulls in draw, along with optional ground tiles and name labels. Captures last for one
 * frame only: draw consumes them and resets the count, so a frame's modelProjected calls must come
 * before the draw that shows them. start, stop and setOptions write volatile fields that both
 * paths read. Every lookup goes through the MarkIndex snapshot currently held by MarkRepository.
 */
package com.ralranor.client.plugins.entityhighlighter;

import com.ralranor.client.Client;
import com.ralranor.entity.NPC;
import com.ralranor.graphics.TextDrawingArea;
import com.ralranor.graphics.model.Model;
import com.ralranor.world.WorldController;

import java.util.Arrays;

/**
 * Draws marker outlines from the live projection hook. Outlines are built as
 * convex hulls of the vertices that the model renderer has already projected
 * this frame.
 */
final class HighlightRenderer implements Model.ProjectionListener {

    /**
     * Upper bound on distinct entities outlined in one frame; once it is reached, capture drops
     * new entities until draw resets the count.
     */
    private static final int MAX_CAPTURES = 256;
    /**
     * Added to both coordinates before packing so each half of the long stays non-negative and
     * sorting the packed values orders points by x, then y; this holds while both coordinates are
     * at least -OFFSET.
     */
    private static final int OFFSET = 1 << 20; // packed-point bias

    /**
     * Chooses which mark kinds get drawn; each constant carries its menu label, a flag for NPCs
     * and a flag for objects.
     */
    enum DisplayMode {

        ALL("All marked entities", true, true),
        NPCS("NPCs only", true, false),
        OBJECTS("Objects only", false, true),
        NONE("None", false, false);

        final String label;
        final boolean npcs;
        final boolean objects;

        DisplayMode(String label, boolean npcs, boolean objects) {
            this.label = label;
            this.npcs = npcs;
            this.objects = objects;
        }

        /**
         * Matches the exact label; any unknown or null label falls back to ALL.
         */
        static DisplayMode parse(String label) {
            for (DisplayMode m : values()) {
                if (m.label.equals(label)) {
                    return m;
                }
            }
            return ALL;
        }

        /**
         * Labels come out in declaration order, so index i matches values()[i].
         */
        static String[] labels() {
            final String[] out = new String[values().length];
            for (int i = 0; i < out.length; i++) {
                out[i] = values()[i].label;
            }
            return out;
        }
    }

    private final MarkRepository marks;

    /**
     * Gates both the projection hook and drawing; the hook also clears it after repeated errors.
     */
    private volatile boolean active;
    /**
     * Set by start so that whichever of modelProjected or draw runs first afterwards throws away
     * captures left from before.
     */
    private volatile boolean clearPending;
    private volatile DisplayMode mode = DisplayMode.ALL;
    private volatile int outlineWidth = 2;
    private volatile int fillOpacity = 60;

    /**
     * Reused slots: only the first captureCount entries belong to the current frame, and slots
     * beyond that keep their arrays for later reuse.
     */
    private final Capture[] captures = new Capture[MAX_CAPTURES];
    private int captureCount;

    /**
     * Scratch buffer of packed points shared by all captures; it grows to fit the new vertices
     * plus a capture's existing hull.
     */
    private long[] points = new long[4096];

    /**
     * Screen corners of the tile being drawn, filled by corner in slot order 0 to 3.
     */
    private final int[] tileX = new int[4];
    private final int[] tileY = new int[4];
    /**
     * Exceptions caught in modelProjected since the last start; only the first is logged with its
     * stack trace.
     */
    private int errors;

    HighlightRenderer(MarkRepository marks) {
        this.marks = marks;
    }

    void start() {
        clearPending = true;
        errors = 0;
        active = true;
    }

    void stop() {
        active = false;
    }

    /**
     * Clamps width to 1..3 and opacity to 0..255, so a width of 5 becomes 3 and an opacity of -10
     * becomes 0.
     */
    void setOptions(DisplayMode mode, int outlineWidth, int fillOpacity) {
        this.mode = mode;
        this.outlineWidth = Math.max(1, Math.min(3, outlineWidth));
        this.fillOpacity = Math.max(0, Math.min(255, fillOpacity));
    }

    /**
     * True only for a non-null, enabled mark whose kind the current mode includes; mode is read
     * once into a local so both branches test the same value.
     */
    private boolean shows(EntityMark mark) {
        if (mark == null || !mark.isEnabled()) {
            return false;
        }

        final DisplayMode m = mode;
        return mark.getKind() == EntityMark.Kind.NPC ? m.npcs : m.objects;
    }

    @Override
    public void modelProjected(int uid, int id, int[] screenX, int[] screenY, int vertexCount) {
        if (!active) {
            return;
        }

        final MarkIndex index = marks.index();
        if (index.isEmpty() || mode == DisplayMode.NONE) {
            return;
        }

        if (clearPending) {
            captureCount = 0;
            clearPending = false;
        }

        try {
            final Client client = Client.getClient();
            // The uid carries the entity type in bits 29-30, a handle in bits 14-28, and the local
            // tile in bits 0-13 (x in 0-6, y in 7-13); types other than 1 and 2 are ignored.
            final int type = (uid >> 29) & 3;
            final int handle;
            final EntityMark mark;

            if (type == 1) { // NPC
                if (!index.hasNpcMarks()) {
                    return;
                }

                handle = (uid >> 14) & 0x7fff;
                final NPC npc = client.getNpc(handle);
                if (npc == null || npc.desc == null) {
                    return;
                }
                mark = index.forNpc(handle, npc.desc.id);
            } else if (type == 2) { // game object
                if (!index.hasObjectMarks()) {
                    return;
                }

                // A non-negative id takes precedence over the handle packed in the uid, and the
                // local tile becomes world coordinates by adding the client base and using the
                // current plane.
                handle = id >= 0 ? id : (uid >> 14) & 0x7fff;
                mark = index.forObject(
                        handle,
                        Client.getBaseX() + (uid & 0x7f),
                        Client.getBaseY() + ((uid >> 7) & 0x7f),
                        client.plane);
            } else {
                return;
            }

            if (!shows(mark)) {
                return;
            }

            capture(uid, type == 1, handle, mark, screenX, screenY, vertexCount);
        } catch (RuntimeException ex) {
            // Errors are swallowed so one failing model does not stop the frame; the hook turns
            // itself off once the count reaches 100.
            if (++this.errors == 1) {
                System.err.println("[Plugins] Entity Highlighter: outline capture failed: " + ex);
                ex.printStackTrace();
            }

            if (this.errors >= 100) {
                this.active = false;
                System.err.println("[Plugins] Entity Highlighter: outlines turned off after repeated errors");
            }
        }
    }

    /**
     * Finds or claims the capture for this uid, then rebuilds its hull from the new vertices plus
     * the hull points it already had. Repeated projections of one uid in a frame therefore merge
     * into a single outline.
     */
    private void capture(int uid, boolean npc, int handle, EntityMark mark,
                         int[] sx, int[] sy, int n) {

        Capture c = null;
        for (int i = 0; i < captureCount; i++) {
            if (captures[i].uid == uid) {
                c = captures[i];
                break;
            }
        }

        if (c == null) {
            if (captureCount == MAX_CAPTURES) {
                return;
            }

            c = captures[captureCount];
            if (c == null) {
                c = captures[captureCount] = new Capture();
            }

            captureCount++;
            c.uid = uid;
            c.npc = npc;
            c.handle = handle;
            c.mark = mark;
            // A newly claimed slot starts with no hull points, so vertices left in a reused slot
            // are not merged in.
            c.size = 0;
        }

        final int needed = n + c.size;
        // Growth at least doubles the buffer, so repeated small overflows do not each reallocate.
        if (points.length < needed) {
            points = new long[Math.max(needed, points.length * 2)];
        }

        int m = 0;
        // m counts only the points kept; vertices whose x is -5000 are skipped, so m can end below
        // n.
        for (int i = 0; i < n; i++) {
            if (sx[i] != -5000) {
                points[m++] = pack(sx[i], sy[i]);
            }
        }

        for (int i = 0; i < c.size; i++) {
            points[m++] = pack(c.xs[i], c.ys[i]);
        }

        // setHull sorts this buffer in place, and it leaves size at 0 when fewer than 3 points are
        // kept.
        c.setHull(points, m);
    }

    /**
     * Example: pack(-3, 5) puts 1048573 in the high 32 bits and 1048581 in the low 32 bits.
     */
    private static long pack(int x, int y) {
        return ((long) (x + OFFSET) << 32) | (y + OFFSET);
    }

    /**
     * Paints the frame in three passes: fill and outline for each shown capture, then tiles and
     * labels for visible local NPCs, then tiles and labels for object captures; every path leaves
     * captureCount at 0.
     */
    void draw(TextDrawingArea font) {
        if (!active) {
            captureCount = 0;
            return;
        }

        if (clearPending) {
            captureCount = 0;
            clearPending = false;
        }

        final Client client = Client.getClient();
        final WorldController world = client == null ? null : client.worldController;
        final MarkIndex index = marks.index();

        if (world == null) {
            captureCount = 0;
            return;
        }

        final int width = this.outlineWidth;
        final int fill = this.fillOpacity;

        for (int i = 0; i < captureCount; i++) {
            final Capture c = captures[i];
            final EntityMark mark = c.mark;
            // Hulls with fewer than 3 points are skipped; style FILLED adds a translucent fill
            // under the full-opacity outline, and style NONE draws neither.
            if (!shows(mark) || c.size < 3) {
                continue;
            }

            final int rgb = mark.getRgb();
            if (mark.getStyle() == EntityMark.Style.FILLED) {
                Overlay.fillConvex(c.xs, c.ys, c.size, rgb, fill);
            }

            if (mark.getStyle() != EntityMark.Style.NONE) {
                Overlay.polygon(c.xs, c.ys, c.size, rgb, 255, width);
            }
        }

        // NPC tiles and names are driven by the client's local NPC list rather than by captures,
        // so a marked NPC without a hull this frame still gets its tile and a projected label.
        if (index.hasNpcMarks() && mode.npcs) {
            for (int n = 0; n < client.getLocalNpcCount(); n++) {
                final int npcIndex = client.getLocalNpcIndex(n);
                final NPC npc = client.getNpc(npcIndex);
                if (npc == null || npc.desc == null || !npc.isVisible()) {
                    continue;
                }

                final EntityMark mark = index.forNpc(npcIndex, npc.desc.id);
                if (!shows(mark) || (!mark.isShowTile() && !mark.isShowName())) {
                    continue;
                }

                if (mark.isShowTile()) {
                    // A boundDim of 1 gives half = 64, a 128-unit square centred on the NPC; a
                    // boundDim of 0 or less is treated as 1.
                    final int half = Math.max(1, npc.boundDim) * 64;
                    tile(client, npc.x - half, npc.y - half,
                            npc.x + half, npc.y + half, mark.getRgb(), fill, width);
                }

                if (mark.isShowName()) {
                    // The uid rebuilt here carries the NPC type bits, but with npc set to true
                    // find matches by handle alone.
                    final Capture c = find(0x20000000 | (npcIndex << 14), true, npcIndex);
                    if (c != null && c.size >= 3) {
                        // The label is centred 4 pixels above the hull's top edge; without a
                        // usable hull it falls back to a point projected 15 units above the NPC's
                        // height.
                        label(font, mark, (c.minX + c.maxX) / 2, c.minY - 4);
                    } else if (client.projectToScreen(npc.x, npc.y, npc.height + 15)) {
                        label(font, mark, client.getProjectedX(), client.getProjectedY());
                    }
                }
            }
        }

        for (int i = 0; i < captureCount; i++) {
            final Capture c = captures[i];
            final EntityMark mark = c.mark;
            // Only object captures are handled here, because their local tile can be recovered
            // from the uid.
            if (c.npc || !shows(mark) || (!mark.isShowTile() && !mark.isShowName())) {
                continue;
            }

            final int localX = c.uid & 0x7f;
            final int localY = (c.uid >> 7) & 0x7f;
            final int config = world.getIDTagForXYZ(client.plane, localX, localY, c.uid);
            // Rotation comes from bits 6-7 of the world's tag for this uid, defaulting to 0 when
            // the lookup is negative. Odd rotations swap the footprint, so a 2 by 1 mark at
            // rotation 1 covers 1 by 2 tiles.
            final int rotation = config < 0 ? 0 : ((config >> 6) & 3);
            final int sizeX = (rotation & 1) == 0 ? mark.getSizeX() : mark.getSizeY();
            final int sizeY = (rotation & 1) == 0 ? mark.getSizeY() : mark.getSizeX();

            if (mark.isShowTile()) {
                // Local tiles are 128 units wide, so the quad runs from the object's base corner
                // to the corner sizeX and sizeY tiles away.
                tile(client, localX << 7, localY << 7,
                        (localX + sizeX) << 7, (localY + sizeY) << 7,
                        mark.getRgb(), fill, width);
            }

            if (mark.isShowName()) {
                if (c.size >= 3) {
                    label(font, mark, (c.minX + c.maxX) / 2, c.minY - 4);
                } else if (client.projectToScreen(
                        (localX << 7) + sizeX * 64, (localY << 7) + sizeY * 64, 64)) {
                    label(font, mark, client.getProjectedX(), client.getProjectedY());
                }
            }
        }

        // Captures are per frame, so the next frame's projections start from an empty set.
        captureCount = 0;
    }

    /**
     * Only instance-scoped NPC marks can be gone, meaning their NPC index no longer appears among
     * local NPCs with the same entity id; type marks and object marks never count as gone.
     */
    boolean isGone(EntityMark mark) {
        return mark.getKind() == EntityMark.Kind.NPC
                && mark.getScope() == EntityMark.Scope.INSTANCE
                && !isNpcInView(mark.getNpcIndex(), mark.getEntityId());
    }

    /**
     * A listed index whose NPC now has a different id counts as not in view; a null client or a
     * negative index gives false without scanning.
     */
    static boolean isNpcInView(int npcIndex, int npcId) {
        final Client client = Client.getClient();
        if (client == null || npcIndex < 0) {
            return false;
        }

        for (int n = 0; n < client.getLocalNpcCount(); n++) {
            if (client.getLocalNpcIndex(n) == npcIndex) {
                final NPC npc = client.getNpc(npcIndex);
                return npc != null && npc.desc != null && npc.desc.id == npcId;
            }
        }
        return false;
    }

    /**
     * With npc true the uid is ignored and the first NPC capture with this handle wins; otherwise
     * the match is on the exact uid.
     */
    private Capture find(int uid, boolean npc, int handle) {
        for (int i = 0; i < captureCount; i++) {
            final Capture c = captures[i];
            if (npc ? (c.npc && c.handle == handle) : c.uid == uid) {
                return c;
            }
        }
        return null;
    }

    /**
     * Draws nothing unless all four corners project, and the fill uses half the configured
     * opacity, so 60 becomes 30.
     */
    private void tile(Client client, int x0, int y0, int x1, int y1,
                      int rgb, int fill, int width) {
        if (!corner(client, 0, x0, y0) || !corner(client, 1, x1, y0)
                || !corner(client, 2, x1, y1) || !corner(client, 3, x0, y1)) {
            return;
        }

        Overlay.fillConvex(tileX, tileY, 4, rgb, fill / 2);
        Overlay.polygon(tileX, tileY, 4, rgb, 255, width);
    }

    /**
     * Projects a ground-level point into slot i; on failure the slot keeps its old value and the
     * caller abandons the tile.
     */
    private boolean corner(Client client, int i, int x, int y) {
        if (!client.projectToScreen(x, y, 0)) {
            return false;
        }

        tileX[i] = client.getProjectedX();
        tileY[i] = client.getProjectedY();
        return true;
    }

    /**
     * Without a font the label is skipped.
     */
    private static void label(TextDrawingArea font, EntityMark mark, int x, int y) {
        if (font != null) {
            font.drawCenteredText(mark.getRgb(), x, mark.displayName(), y, true);
        }
    }

    /**
     * One entity's outline for the current frame: its uid, kind and handle, the mark that matched,
     * and the hull vertices in xs and ys with their bounds.
     */
    private static final class Capture {

        int uid;
        boolean npc;
        int handle;
        EntityMark mark;

        /**
         * Grown by setHull to twice the point count, because building the hull can write up to 2 *
         * count - 1 entries.
         */
        int[] xs = new int[64];
        int[] ys = new int[64];
        int size;
        /**
         * Hull bounds used to place the name label; meaningful only while size is at least 3.
         */
        int minX;
        int maxX;
        int minY;

        /**
         * Builds the convex hull of the first count packed points by monotone chain. After
         * sorting, a forward pass builds the lower chain and a backward pass the upper chain, each
         * popping points that do not make a strict left turn. Example: (0,0),(0,2),(1,1),(2,0)
         * give the hull (0,0),(2,0),(0,2), and the collinear point (1,1) is dropped.
         */
        void setHull(long[] pts, int count) {
            size = 0;
            if (count < 3) {
                return;
            }

            Arrays.sort(pts, 0, count);
            if (xs.length < 2 * count) {
                xs = new int[2 * count];
                ys = new int[2 * count];
            }

            int k = 0;
            for (int i = 0; i < count; i++) {
                k = push(pts[i], k, 2);
            }

            // The backward pass may not pop below lower, which keeps the finished lower chain
            // intact.
            final int lower = k + 1;
            for (int i = count - 2; i >= 0; i--) {
                k = push(pts[i], k, lower);
            }

            // The last point written repeats the first, hence k - 1. All-equal or collinear inputs
            // end with size 2, which draw skips.
            size = Math.max(0, k - 1);
            minX = Integer.MAX_VALUE;
            maxX = Integer.MIN_VALUE;
            minY = Integer.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                minX = Math.min(minX, xs[i]);
                maxX = Math.max(maxX, xs[i]);
                minY = Math.min(minY, ys[i]);
            }
        }

        /**
         * Unpacks p, then pops while the last two kept points and p fail to turn strictly left
         * (cross <= 0), and appends p; floor stops popping from reaching the part of the chain
         * that must stay.
         */
        private int push(long p, int k, int floor) {
            final int x = (int) (p >>> 32) - OFFSET;
            final int y = (int) p - OFFSET;
            while (k >= floor && cross(
                    xs[k - 2], ys[k - 2], xs[k - 1], ys[k - 1], x, y) <= 0) {
                k--;
            }

            xs[k] = x;
            ys[k] = y;
            return k + 1;
        }

        /**
         * The z component of (a - o) x (b - o), computed in long so large coordinate differences
         * do not overflow int; a positive value means a counterclockwise turn.
         */
        private static long cross(int ox, int oy, int ax, int ay, int bx, int by) {
            return (long) (ax - ox) * (by - oy) - (long) (ay - oy) * (bx - ox);
        }
    }
}
