package com.ralranor.world;

import com.ralranor.client.Client;
import com.ralranor.client.plugins.hd.HdSettings;
import com.ralranor.client.plugins.hd.TerrainLook;
import com.ralranor.entity.definitions.ObjectDef;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.Rasterizer;
import com.ralranor.graphics.TextDrawingArea;
import com.ralranor.graphics.gpu.GpuBatch;
import com.ralranor.graphics.model.Model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game engine's scene (not part of this project): the tiles of the loaded region
 * by level, their corner heights, the objects on them and the highlighted tiles; it lays and draws a
 * plain ground, the highlights over it and each object as a plain box.
 */
public final class WorldController {

    /** The drawn distance in tiles and the projection's focal length. */
    public static int drawDistance = 25;
    public static int focalLength = 512;
    /** Bumped whenever the scene's terrain is rebuilt. */
    public static int terrainVersion;
    /** Objects looked at and objects cast by the last {@link #gpuShadowCasters}. */
    public static int shadowCastersSeen;
    public static int shadowCastersCast;
    /** Screen position and view depth of the last point {@link #project} accepted. */
    public static int projectedX;
    public static int projectedY;
    public static int projectedDepth;

    public final Tile[][][] tileArray;
    public final HighlightTile[][][] highlightTiles;
    /** The player's tile markers by id. */
    public final Map<Integer, HighlightTile> userMarkers = new HashMap<>();
    public HighlightTile playerStandingHighlight;
    private HighlightTile walkDestinationHighlight;
    /** Corner heights [level][x][y], one more than the tiles each way. */
    private final int[][][] heights;
    /** The lowest level drawn. */
    private int currentLevel;
    /** The camera and focus tile of the last {@link #drawGround}, for what is drawn over the ground. */
    private int xCam, yCam, zCam, yaw, pitch, focusX, focusY;

    public WorldController(int[][][] heights) {
        this.heights = heights;
        tileArray = new Tile[heights.length][heights[0].length - 1][heights[0][0].length - 1];
        highlightTiles = new HighlightTile[heights.length][heights[0].length - 1][heights[0][0].length - 1];
    }

    public int[][][] heightMap() {
        return heights;
    }

    public int currentLevel() {
        return currentLevel;
    }

    public int zMapSize() {
        return tileArray.length;
    }

    public int xMapSize() {
        return tileArray[0].length;
    }

    public int yMapSize() {
        return tileArray[0][0].length;
    }

    public HighlightTile getWalkDestinationHighlight() {
        return walkDestinationHighlight;
    }

    /** Highlights the tile at world (x, y), replacing the last highlight of that type. */
    public void addHighlightWorld(int plane, int worldX, int worldY, int rgb, int alpha, int borderSize,
                                  HighlightTile.HighlightType type) {
        int x = worldX - Client.getBaseX();
        int y = worldY - Client.getBaseY();
        if (x < 0 || y < 0 || x >= xMapSize() || y >= yMapSize()) {
            return;
        }
        HighlightTile old = type == HighlightTile.HighlightType.PLAYER_STANDING ? playerStandingHighlight : walkDestinationHighlight;
        if (old != null) {
            removeHighlightLocal(old.plane, old.localX, old.localY);
        }
        // A tile holds one highlight: whatever was there gives way.
        removeHighlightLocal(plane, x, y);
        HighlightTile tile = new HighlightTile(plane, x, y, rgb, alpha, borderSize, type);
        highlightTiles[plane][x][y] = tile;
        if (type == HighlightTile.HighlightType.PLAYER_STANDING) {
            playerStandingHighlight = tile;
        } else {
            walkDestinationHighlight = tile;
        }
    }

    public void removeHighlightLocal(int plane, int x, int y) {
        HighlightTile tile = highlightTiles[plane][x][y];
        highlightTiles[plane][x][y] = null;
        if (tile != null && tile == playerStandingHighlight) {
            playerStandingHighlight = null;
        }
        if (tile != null && tile == walkDestinationHighlight) {
            walkDestinationHighlight = null;
        }
    }

    /** The config (type and rotation) of the object with this tag on the tile, or -1. */
    public int getIDTagForXYZ(int plane, int x, int y, int uid) {
        Tile tile = tileArray[plane][x][y];
        for (int i = 0; tile != null && i < tile.entityCount; i++) {
            if (tile.interactableObjects[i].uid == uid) {
                return tile.interactableObjects[i].config & 0xFF;
            }
        }
        return -1;
    }

    /**
     * Shows object {@code id} on a tile with its config (type, rotation in bits 6-7), drawn as a
     * plain box over its footprint; id -1 clears the tile's objects.
     */
    public void showObject(int plane, int id, int x, int y, int config) {
        Tile tile = tileArray[plane][x][y];
        if (tile == null) {
            tile = tileArray[plane][x][y] = new Tile(plane, x, y);
        }
        if (id == -1 || tile.entityCount == tile.interactableObjects.length) {
            tile.entityCount = id == -1 ? 0 : tile.entityCount;
            return;
        }
        ObjectDef def = ObjectDef.forID(id);
        boolean turned = (config >> 6 & 1) == 1;
        int sizeX = turned ? def.sizeY : def.sizeX, sizeY = turned ? def.sizeX : def.sizeY;
        InteractableObject o = new InteractableObject();
        o.uid = 2 << 29 | (id & 0x7FFF) << 14 | y << 7 | x;
        o.interactiveObjUID = id;
        o.config = config;
        o.worldX = (x << 7) + sizeX * 64;
        o.worldY = (y << 7) + sizeY * 64;
        o.worldZ = heights[plane][x][y];
        o.node = box(sizeX * 56, sizeY * 56, 160, 8 << 10 | 4 << 7 | 45);
        tile.interactableObjects[tile.entityCount++] = o;
    }

    /** A lit box standing on the ground, half-widths {@code halfX} and {@code halfY} from its centre. */
    public static Model box(int halfX, int halfY, int height, int hsl) {
        Model box = new Model(8, 12);
        for (int v = 0; v < 8; v++) {
            box.anIntArray1627[v] = (v & 1) == 0 ? -halfX : halfX;
            box.anIntArray1628[v] = (v & 2) == 0 ? 0 : -height;
            box.anIntArray1629[v] = (v & 4) == 0 ? -halfY : halfY;
        }
        int[] quads = {0, 2, 3, 1, 4, 5, 7, 6, 0, 1, 5, 4, 2, 6, 7, 3, 0, 4, 6, 2, 1, 3, 7, 5};
        for (int q = 0; q < 6; q++) {
            box.faceA[2 * q] = box.faceA[2 * q + 1] = quads[4 * q];
            box.faceB[2 * q] = quads[4 * q + 1];
            box.faceC[2 * q] = box.faceB[2 * q + 1] = quads[4 * q + 2];
            box.faceC[2 * q + 1] = quads[4 * q + 3];
        }
        Arrays.fill(box.triangleColour, hsl);
        box.light(64, 850, -30, -50, -30, true);
        return box;
    }

    /**
     * Draws a model standing at scene point (x, y, z) seen from the last ground's camera, and tells
     * {@link Model#projectionListener} the screen points of its vertices.
     */
    public void drawModel(Model model, int x, int y, int z, int uid, int id) {
        int dx = x - xCam, dy = y - yCam, dz = z - zCam;
        int sin = Model.SINE[yaw], cos = Model.COSINE[yaw];
        model.renderSingle(yaw, 0, pitch, dy * sin + dx * cos >> 16, dz, dy * cos - dx * sin >> 16);
        if (Model.projectionListener != null) {
            int[] sx = new int[model.anInt1626], sy = new int[model.anInt1626];
            for (int v = 0; v < model.anInt1626; v++) {
                boolean seen = project(dx + model.anIntArray1627[v], dy + model.anIntArray1629[v],
                        dz + model.anIntArray1628[v], yaw, pitch);
                sx[v] = seen ? projectedX : -5000;
                sy[v] = projectedY;
            }
            Model.projectionListener.modelProjected(uid, id, sx, sy, model.anInt1626);
        }
    }

    /**
     * Over the last drawn ground: its highlighted tiles and the player's markers (fill at their
     * alpha, border, label in {@code font}), then the objects within the drawn distance.
     */
    public void drawOverGround(TextDrawingArea font) {
        if (Rasterizer.skipDraw) {
            return;
        }
        int x0 = Math.max(0, focusX - drawDistance), x1 = Math.min(xMapSize(), focusX + drawDistance);
        int y0 = Math.max(0, focusY - drawDistance), y1 = Math.min(yMapSize(), focusY + drawDistance);
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                drawHighlight(highlightTiles[currentLevel][x][y], font);
            }
        }
        for (HighlightTile marker : userMarkers.values()) {
            drawHighlight(marker.plane == currentLevel ? marker : null, font);
        }
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                Tile tile = tileArray[currentLevel][x][y];
                for (int i = 0; tile != null && i < tile.entityCount; i++) {
                    InteractableObject o = tile.interactableObjects[i];
                    drawModel((Model) o.node, o.worldX, o.worldY, o.worldZ, o.uid, o.interactiveObjUID);
                }
            }
        }
    }

    /** Whether screen point (x, y) is in (or on the edge of) the convex quad of corners sx, sy. */
    public static boolean inside(int[] sx, int[] sy, int x, int y) {
        int turns = 0;
        for (int c = 0; c < 4; c++) {
            int n = (c + 1) & 3;
            long cross = (long) (sx[n] - sx[c]) * (y - sy[c]) - (long) (sy[n] - sy[c]) * (x - sx[c]);
            turns += cross > 0 ? 1 : cross < 0 ? -1 : 0;
        }
        return Math.abs(turns) >= 3;
    }

    /** A highlighted tile: its quad filled at its alpha, its border, and its label above the centre. */
    private void drawHighlight(HighlightTile t, TextDrawingArea font) {
        if (t == null) {
            return;
        }
        int[] sx = new int[4], sy = new int[4];
        int[][] h = heights[t.plane];
        for (int c = 0; c < 4; c++) {
            int cx = t.localX + (c == 1 || c == 2 ? 1 : 0), cy = t.localY + (c >= 2 ? 1 : 0);
            if (!project((cx << 7) - xCam, (cy << 7) - yCam, h[cx][cy] - zCam, yaw, pitch)) {
                return;
            }
            sx[c] = projectedX;
            sy[c] = projectedY;
        }
        int rgb = t.color & 0xFFFFFF;
        int left = Math.max(DrawingArea.clipLeft, Math.min(Math.min(sx[0], sx[1]), Math.min(sx[2], sx[3])));
        int right = Math.min(DrawingArea.clipRight - 1, Math.max(Math.max(sx[0], sx[1]), Math.max(sx[2], sx[3])));
        int top = Math.max(DrawingArea.clipTop, Math.min(Math.min(sy[0], sy[1]), Math.min(sy[2], sy[3])));
        int bottom = Math.min(DrawingArea.clipBottom - 1, Math.max(Math.max(sy[0], sy[1]), Math.max(sy[2], sy[3])));
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (inside(sx, sy, x, y)) {
                    int i = x + y * DrawingArea.width;
                    DrawingArea.pixels[i] = DrawingArea.blend(DrawingArea.pixels[i], rgb, t.alpha);
                }
            }
        }
        for (int c = 0; c < 4 && t.borderSize > 0; c++) {
            int n = (c + 1) & 3;
            int steps = Math.max(Math.abs(sx[n] - sx[c]), Math.abs(sy[n] - sy[c]));
            for (int s = 0; s <= steps; s++) {
                int px = sx[c] + (sx[n] - sx[c]) * s / Math.max(1, steps) - t.borderSize / 2;
                int py = sy[c] + (sy[n] - sy[c]) * s / Math.max(1, steps) - t.borderSize / 2;
                DrawingArea.drawPixels(t.borderSize, py, px, rgb, t.borderSize);
            }
        }
        if (t.markerLabel != null && !t.markerLabel.isEmpty() && font != null) {
            font.drawCenteredText(rgb, (sx[0] + sx[2]) / 2, t.markerLabel, Math.min(Math.min(sy[0], sy[1]), Math.min(sy[2], sy[3])) - 4, true);
        }
    }

    /** Sends the models of the objects within {@code radius} tiles into the GPU's shadow list. */
    public void gpuShadowCasters(int tileX, int tileY, int radius) {
        Set<InteractableObject> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        shadowCastersSeen = shadowCastersCast = 0;
        GpuBatch.shadowTarget = GpuBatch.shadowBatch();
        try {
            for (int z = currentLevel; z < zMapSize(); z++) {
                for (int x = Math.max(0, tileX - radius); x <= Math.min(xMapSize() - 1, tileX + radius); x++) {
                    for (int y = Math.max(0, tileY - radius); y <= Math.min(yMapSize() - 1, tileY + radius); y++) {
                        Tile tile = tileArray[z][x][y];
                        for (int i = 0; tile != null && i < tile.entityCount; i++) {
                            InteractableObject o = tile.interactableObjects[i];
                            if (seen.add(o)) {
                                shadowCastersSeen++;
                                cast(o);
                            }
                        }
                    }
                }
            }
        } finally {
            GpuBatch.shadowTarget = null;
        }
    }

    private static void cast(InteractableObject o) {
        Model m = o.node instanceof Model ? (Model) o.node
                : o.node instanceof ObjectOnTile ? ((ObjectOnTile) o.node).getRotatedModel() : null;
        if (m == null) {
            return;
        }
        shadowCastersCast++;
        int up = GpuBatch.packNormal(0f, -1f, 0f);
        for (int f = 0; f < m.anInt1630; f++) {
            int a = m.faceA[f], b = m.faceB[f], c = m.faceC[f];
            int rgb = m.faceRgb != null ? m.faceRgb[f] : Rasterizer.hslToRgb[m.triangleColour[f] & 0xFFFF];
            GpuBatch.colouredFace(
                    o.worldX + m.anIntArray1627[a], o.worldZ + m.anIntArray1628[a], o.worldY + m.anIntArray1629[a],
                    o.worldX + m.anIntArray1627[b], o.worldZ + m.anIntArray1628[b], o.worldY + m.anIntArray1629[b],
                    o.worldX + m.anIntArray1627[c], o.worldZ + m.anIntArray1628[c], o.worldY + m.anIntArray1629[c],
                    rgb, rgb, rgb, m.anIntArray1639 == null ? 0 : m.anIntArray1639[f] & 0xFF, 0, false, false, up, up, up);
        }
    }

    /**
     * Projects a point given from the camera (x east, y north, z down) through the camera's yaw
     * and pitch (0..2047); false when it lies behind the camera.
     */
    public static boolean project(int x, int y, int z, int yaw, int pitch) {
        int[] sin = Rasterizer.anIntArray1470, cos = Rasterizer.anIntArray1471;
        int t = y * sin[yaw] + x * cos[yaw] >> 16;
        y = y * cos[yaw] - x * sin[yaw] >> 16;
        x = t;
        t = z * cos[pitch] - y * sin[pitch] >> 16;
        y = z * sin[pitch] + y * cos[pitch] >> 16;
        if (y < 50) {
            return false;
        }
        projectedX = Rasterizer.textureInt1 + x * focalLength / y;
        projectedY = Rasterizer.textureInt2 + t * focalLength / y;
        projectedDepth = y;
        return true;
    }

    /** The region's ground colour (HSL) of a tile: mottled grass, a sand path and a pond. */
    private static int groundHsl(int x, int y) {
        int dx = x - 70, dy = y - 40;
        if (dx * dx + dy * dy < 40) {
            return 38 << 10 | 5 << 7 | 50;
        }
        if (Math.abs(x - y / 3 - 20) < 2) {
            return 7 << 10 | 3 << 7 | 70;
        }
        return 21 << 10 | 4 << 7 | 40 + (x * 7 + y * 13) % 9;
    }

    /**
     * Lays level 0's ground on rows [fromY, toY); with the smooth colours switch each corner takes
     * the blend of the tiles around it. The terrain counts as rebuilt once the last row is laid.
     */
    public void buildGround(int fromY, int toY) {
        int w = xMapSize(), h = yMapSize();
        int[][] hsl = new int[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                hsl[x][y] = groundHsl(x, y);
            }
        }
        int[][] corners = HdSettings.smoothColours ? TerrainLook.cornerColours(hsl, w, h) : null;
        for (int y = fromY; y < Math.min(toY, h); y++) {
            for (int x = 0; x < w; x++) {
                PlainTile ground = new PlainTile();
                ground.colourSW = corners == null ? hsl[x][y] : corners[x][y];
                ground.colourSE = corners == null ? hsl[x][y] : corners[x + 1][y];
                ground.colourNE = corners == null ? hsl[x][y] : corners[x + 1][y + 1];
                ground.colourNW = corners == null ? hsl[x][y] : corners[x][y + 1];
                if (tileArray[0][x][y] == null) {
                    tileArray[0][x][y] = new Tile(0, x, y);
                }
                tileArray[0][x][y].plainTile = ground;
            }
        }
        if (toY >= h) {
            terrainVersion++;
        }
    }

    /**
     * Draws the plain ground of a level within {@link #drawDistance} tiles of the focus tile, seen
     * from the camera, into {@link DrawingArea} and its depth buffer; nothing while the GPU draws.
     */
    public void drawGround(int xCam, int yCam, int yaw, int zCam, int plane, int pitch, int focusX, int focusY) {
        if (Rasterizer.skipDraw) {
            return;
        }
        currentLevel = plane;
        this.xCam = xCam;
        this.yCam = yCam;
        this.zCam = zCam;
        this.yaw = yaw;
        this.pitch = pitch;
        this.focusX = focusX;
        this.focusY = focusY;
        int[][] h = heights[plane];
        int[] cornerX = {0, 1, 1, 0}, cornerY = {0, 0, 1, 1};
        int[] sx = new int[4], sy = new int[4], depth = new int[4], rgb = new int[4];
        for (int x = Math.max(0, focusX - drawDistance); x < Math.min(xMapSize(), focusX + drawDistance); x++) {
            for (int y = Math.max(0, focusY - drawDistance); y < Math.min(yMapSize(), focusY + drawDistance); y++) {
                Tile tile = tileArray[plane][x][y];
                PlainTile ground = tile == null ? null : tile.plainTile;
                boolean seen = ground != null;
                for (int c = 0; c < 4 && seen; c++) {
                    int cx = x + cornerX[c], cy = y + cornerY[c];
                    seen = project((cx << 7) - xCam, (cy << 7) - yCam, h[cx][cy] - zCam, yaw, pitch);
                    sx[c] = projectedX;
                    sy[c] = projectedY;
                    depth[c] = projectedDepth;
                }
                if (seen) {
                    rgb[0] = Rasterizer.hslToRgb[ground.colourSW & 0xFFFF];
                    rgb[1] = Rasterizer.hslToRgb[ground.colourSE & 0xFFFF];
                    rgb[2] = Rasterizer.hslToRgb[ground.colourNE & 0xFFFF];
                    rgb[3] = Rasterizer.hslToRgb[ground.colourNW & 0xFFFF];
                    fillTriangle(sx, sy, depth, rgb, 0, 1, 2);
                    fillTriangle(sx, sy, depth, rgb, 0, 2, 3);
                }
            }
        }
    }

    /** A triangle of the corners a, b and c, its colour and depth blended between them; nearer pixels win. */
    private static void fillTriangle(int[] sx, int[] sy, int[] depth, int[] rgb, int a, int b, int c) {
        float area = (sx[b] - sx[a]) * (float) (sy[c] - sy[a]) - (sx[c] - sx[a]) * (float) (sy[b] - sy[a]);
        if (area == 0) {
            return;
        }
        int left = Math.max(DrawingArea.clipLeft, Math.min(sx[a], Math.min(sx[b], sx[c])));
        int right = Math.min(DrawingArea.clipRight - 1, Math.max(sx[a], Math.max(sx[b], sx[c])));
        int top = Math.max(DrawingArea.clipTop, Math.min(sy[a], Math.min(sy[b], sy[c])));
        int bottom = Math.min(DrawingArea.clipBottom - 1, Math.max(sy[a], Math.max(sy[b], sy[c])));
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                float wa = ((sx[b] - x) * (float) (sy[c] - y) - (sx[c] - x) * (float) (sy[b] - y)) / area;
                float wb = ((sx[c] - x) * (float) (sy[a] - y) - (sx[a] - x) * (float) (sy[c] - y)) / area;
                float wc = 1 - wa - wb;
                if (wa < -0.001f || wb < -0.001f || wc < -0.001f) {
                    continue;
                }
                int i = x + y * DrawingArea.width;
                float d = wa * depth[a] + wb * depth[b] + wc * depth[c];
                if (DrawingArea.depthBuffer[i] == 0 || d < DrawingArea.depthBuffer[i]) {
                    DrawingArea.depthBuffer[i] = d;
                    DrawingArea.pixels[i] = channel(rgb, a, b, c, wa, wb, wc, 16) << 16
                            | channel(rgb, a, b, c, wa, wb, wc, 8) << 8 | channel(rgb, a, b, c, wa, wb, wc, 0);
                }
            }
        }
    }

    private static int channel(int[] rgb, int a, int b, int c, float wa, float wb, float wc, int shift) {
        int v = (int) (wa * (rgb[a] >> shift & 0xFF) + wb * (rgb[b] >> shift & 0xFF) + wc * (rgb[c] >> shift & 0xFF));
        return Math.max(0, Math.min(255, v));
    }
}
