package com.ralranor.world;

import com.ralranor.client.Client;
import com.ralranor.graphics.Rasterizer;
import com.ralranor.graphics.gpu.GpuBatch;
import com.ralranor.graphics.model.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game engine's scene (not part of this project): the tiles of the loaded region
 * by level, their corner heights, and the highlighted tiles.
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
}
