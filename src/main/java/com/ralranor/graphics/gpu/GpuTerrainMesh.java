package com.ralranor.graphics.gpu;

import com.ralranor.graphics.Rasterizer;
import com.ralranor.world.PlainTile;
import com.ralranor.world.ShapedTile;
import com.ralranor.world.Tile;
import com.ralranor.world.WorldController;

/**
 * The world's terrain as GPU triangles, built from the scene's tile array into one
 * {@link GpuBatch}.
 */
final class GpuTerrainMesh {

    /** The colour value of a triangle that is not drawn. */
    private static final int HIDDEN = 12345678;

    /**
     * Reused for every build; clearing count empties it without freeing its storage.
     */
    final GpuBatch batch = new GpuBatch("terrain");

    private final GpuRenderer renderer;

    /**
     * Indexed [plane][x][y], one height per tile corner, so each plane is one entry larger per
     * side than the tiles.
     */
    private int[][][] heights;

    private boolean hdTextures;

    /** False once a tile's HD texture had no atlas layer during this build. */
    private boolean complete;

    /**
     * The height plane the normals of the current tile are taken from, set by add().
     */
    private int[][] normalHeights;

    GpuTerrainMesh(GpuRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Rebuild the mesh from the scene's current tile array, for tiles up to the given plane.
     *
     * @return false if an HD texture had no atlas layer, so some tiles are missing
     */
    boolean build(WorldController world, int plane, boolean hdTextures) {
        // The previous mesh is discarded before rebuilding, so a failed build leaves a partial
        // mesh rather than the old one.
        batch.count = 0;
        heights = world.heightMap();
        this.hdTextures = hdTextures;
        complete = true;

        Tile[][][] tiles = world.tileArray;
        // Starts at the current level, so planes below it are never added.
        for (int z = world.currentLevel(); z < world.zMapSize(); z++) {
            for (int x = 0; x < world.xMapSize(); x++) {
                for (int y = 0; y < world.yMapSize(); y++) {
                    Tile tile = tiles[z][x][y];
                    // Tiles whose logic height is above the plane being drawn are left out.
                    if (tile == null || tile.logicHeight > plane) {
                        continue;
                    }
                    // A bridge tile draws the tile under it at height plane 0 and itself
                    // at its own plane.
                    if (tile.tileBelowThisTile != null) {
                        add(tile.tileBelowThisTile, 0);
                    }
                    add(tile, tile.plane);
                }
            }
        }
        return complete;
    }

    private void add(Tile tile, int heightPlane) {
        // Normals follow the heights this tile is drawn with, so a bridge's under-tile is shaded
        // from plane 0.
        normalHeights = heights[heightPlane];
        if (tile.plainTile != null) {
            addPlain(tile.plainTile, tile.tileX, tile.tileY, heights[heightPlane]);
        } else if (tile.shapedTile != null) {
            addShaped(tile.shapedTile);
        }
    }

    /** The HD atlas layer for a texture, {@code -1} when there is none or HD textures are off. */
    private int hdLayer(int texture) {
        // Texture -1 means no texture, so it never asks the atlas.
        if (!hdTextures || texture == -1) {
            return -1;
        }

        // A texture missing from the atlas leaves its tiles out, so the mesh is not complete.
        int layer = renderer.hdLayer(texture);
        if (layer == -1) {
            complete = false;
        }
        return layer;
    }

    private void addPlain(PlainTile plain, int tx, int ty, int[][] heights) {
        // Shifting by 7 turns a tile index into world units; tile 3 starts at 384 and ends at 512.
        int x0 = tx << 7;
        int y0 = ty << 7;
        int x1 = x0 + 128;
        int y1 = y0 + 128;
        int sw = heights[tx][ty];
        int se = heights[tx + 1][ty];
        int ne = heights[tx + 1][ty + 1];
        int nw = heights[tx][ty + 1];

        int texture = plain.texture;
        // Ids -1 or above 50 are drawn from their colours, the rest as software textures.
        boolean coloured = texture == -1 || texture > 50;
        int layer = coloured ? hdLayer(texture) : -1;
        GpuBatch.Plane plane = null;
        // A plane is built only for textured drawing; plain-colour triangles pass null and never
        // use it.
        if (!coloured || layer != -1) {
            plane = plain.flipped
                    ? new GpuBatch.Plane().set(x0, sw, y0, x1, se, y0, x0, nw, y1)
                    : new GpuBatch.Plane().set(x1, ne, y1, x0, nw, y1, x1, se, y0);
        }
        // The two triangles a tile is split into.
        if (plain.colourNE != HIDDEN) {
            triangle(coloured, layer, plane, texture,
                    x1, ne, y1, plain.colourNE,
                    x0, nw, y1, plain.colourNW,
                    x1, se, y0, plain.colourSE);
        }
        if (plain.colourSW != HIDDEN) {
            triangle(coloured, layer, plane, texture,
                    x0, sw, y0, plain.colourSW,
                    x1, se, y0, plain.colourSE,
                    x0, nw, y1, plain.colourNW);
        }
    }

    private void addShaped(ShapedTile shaped) {
        for (int t = 0; t < shaped.triangleVertexA.length; t++) {
            // Without a texture array every triangle counts as untextured.
            int texture = shaped.triangleTexture == null ? -1 : shaped.triangleTexture[t];
            int a = shaped.triangleVertexA[t];
            int b = shaped.triangleVertexB[t];
            int c = shaped.triangleVertexC[t];
            boolean coloured = texture == -1 || texture > 50;

            // Only the first colour is checked for the hidden value.
            if (shaped.triangleColourA[t] == HIDDEN) continue;
            int layer = coloured ? hdLayer(texture) : -1;
            GpuBatch.Plane plane = null;
            if (!coloured || layer != -1) {
                int pa = a;
                int pb = b;
                int pc = c;
                // Flat tiles, and texture 505 with an HD layer, take the texture plane
                // from vertices 0, 1 and 3 for every triangle.
                if (shaped.flat || (layer != -1 && texture == 505)) {
                    pa = 0;
                    pb = 1;
                    pc = 3;
                }
                plane = new GpuBatch.Plane().set(
                        shaped.vertexX[pa], shaped.vertexHeight[pa], shaped.vertexY[pa],
                        shaped.vertexX[pb], shaped.vertexHeight[pb], shaped.vertexY[pb],
                        shaped.vertexX[pc], shaped.vertexHeight[pc], shaped.vertexY[pc]);
            }
            triangle(coloured, layer, plane, texture,
                         shaped.vertexX[a], shaped.vertexHeight[a], shaped.vertexY[a], shaped.triangleColourA[t],
                         shaped.vertexX[b], shaped.vertexHeight[b], shaped.vertexY[b], shaped.triangleColourB[t],
                         shaped.vertexX[c], shaped.vertexHeight[c], shaped.vertexY[c], shaped.triangleColourC[t]);
        }
    }

    /** @param texture the texture id, read only when {@code !coloured} */
    private void triangle(boolean coloured, int hdLayer, GpuBatch.Plane plane, int texture,
            int x1, int h1, int y1, int c1,
            int x2, int h2, int y2, int c2,
            int x3, int h3, int y3, int c3) {
        if (coloured && hdLayer != -1) {
            // A coloured tile with an HD texture: HSL colours and the HD layer.
            int info = 0x2000000 | ((hdLayer + 1) & 0xFFFF);
            plane.vertex(batch, x1, h1, y1, GpuBatch.packHsl(c1), info, normalAt(x1, y1));
            plane.vertex(batch, x2, h2, y2, GpuBatch.packHsl(c2), info, normalAt(x2, y2));
            plane.vertex(batch, x3, h3, y3, GpuBatch.packHsl(c3), info, normalAt(x3, y3));
        } else if (coloured) {
            // Plain colour, no texture.
            batch.vertex(x1, h1, y1, 0f, 0f,
                    GpuBatch.pack(rgb(c1), 255), 0, normalAt(x1, y1));
            batch.vertex(x2, h2, y2, 0f, 0f,
                    GpuBatch.pack(rgb(c2), 255), 0, normalAt(x2, y2));
            batch.vertex(x3, h3, y3, 0f, 0f,
                    GpuBatch.pack(rgb(c3), 255), 0, normalAt(x3, y3));
        } else {
            // Stored plus one, so texture 0 becomes 1 and 0 still means no texture.
            int info = (texture + 1) & 0xFFFF;
            plane.vertex(batch, x1, h1, y1, GpuBatch.packShade(c1, 255), info, normalAt(x1, y1));
            plane.vertex(batch, x2, h2, y2, GpuBatch.packShade(c2, 255), info, normalAt(x2, y2));
            plane.vertex(batch, x3, h3, y3, GpuBatch.packShade(c3, 255), info, normalAt(x3, y3));
        }
    }

    /** Bilinear height under a sub-tile position. */
    private float heightAt(float x, float y) {
        int[][] h = normalHeights;
        // Clamped to just under the last row, so tx + 1 stays inside the array even at the map
        // edge.
        float fx = Math.max(0f, Math.min(h.length - 1.001f, x / 128f));
        float fy = Math.max(0f, Math.min(h[0].length - 1.001f, y / 128f));
        int tx = (int) fx;
        int ty = (int) fy;
        float ax = fx - tx;
        float ay = fy - ty;
        float top = h[tx][ty] + (h[tx + 1][ty] - h[tx][ty]) * ax;
        float bottom = h[tx][ty + 1] + (h[tx + 1][ty + 1] - h[tx][ty + 1]) * ax;
        return top + (bottom - top) * ay;
    }

    /**
     * The terrain normal at a sub-tile position, by probing the bilinear height field half
     * a tile to either side, so tiles meeting at an edge shade alike.
     */
    private int normalAt(float x, float y) {
        // For example, heights 100 at x-64 and 228 at x+64 give a slope of 1 along x.
        float dhx = (heightAt(x + 64f, y) - heightAt(x - 64f, y)) / 128f;
        float dhy = (heightAt(x, y + 64f) - heightAt(x, y - 64f)) / 128f;
        // Y is -1 because heights grow downward in this world, so the normal points up.
        return GpuBatch.packNormal(dhx, -1f, dhy);
    }

    private static int rgb(int hsl) {
        // Only the low 16 bits index the table.
        return Rasterizer.hslToRgb[hsl & 0xFFFF];
    }
}
