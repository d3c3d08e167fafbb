package com.ralranor.graphics.gpu;

import com.ralranor.client.Client;
import com.ralranor.world.WorldController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the project's OpenGL scene renderer, which this project does not hold. Like the real
 * one it opens a {@link GpuContext} first, which fails where OpenGL through WGL cannot run, and the
 * GPU path then falls back to software. Past that it keeps the frame's bookkeeping: the capture
 * image the size of the canvas, the scene's lights and terrain mesh, and it presents through the
 * context; it has no shaders, so the scene part of the capture keeps what the software target held.
 */
final class GpuRenderer {

    /** 0 normal, 1 textured faces magenta, 2 transparent texels kept. */
    static int debug;

    final GpuContext context;
    private final GpuLights lights;
    private final GpuTerrainMesh terrain;
    /** HD texture atlas layers by texture id. */
    private final Map<Integer, Integer> hdLayers = new HashMap<>();

    private int[] capture = new int[0];
    private int captureWidth;
    private int captureHeight;
    /** The drawable's size in device pixels, which presenting fills. */
    private int windowWidth;
    private int windowHeight;

    private WorldController world;
    private int plane;
    private int terrainVersion = -1;
    private int[] scenePixels;
    private int sceneWidth;
    private int sceneHeight;
    private int originX;
    private int originY;

    GpuRenderer() {
        context = GpuContext.create();
        lights = new GpuLights();
        terrain = new GpuTerrainMesh(this);
    }

    void beginFrame(int canvasWidth, int canvasHeight) {
        GpuBatch.clearAll();
        if (canvasWidth != captureWidth || canvasHeight != captureHeight) {
            captureWidth = canvasWidth;
            captureHeight = canvasHeight;
            capture = new int[canvasWidth * canvasHeight];
        }
    }

    void setWindowPixels(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    void present() {
        context.swapBuffers();
    }

    int captureWidth() {
        return captureWidth;
    }

    int captureHeight() {
        return captureHeight;
    }

    int[] captureBuffer() {
        return capture;
    }

    int originX() {
        return originX;
    }

    int originY() {
        return originY;
    }

    /** Keeps the scene's target and lights it; the terrain is rebuilt when the scene changed. */
    void beginScene(WorldController world, int xCam, int yCam, int xCurve, int zCam, int plane, int yCurve,
                    int[] pixels, int width, int height, int focalLength, int centreX, int centreY, int drawDistance,
                    int fogMode, int fogColour, float fogBegin, float fogEnd, boolean hdTextures,
                    int playerWorldX, int playerWorldY) {
        scenePixels = pixels;
        sceneWidth = width;
        sceneHeight = height;
        // The fixed-size game view sits 4 px in from the canvas corner; resizable views fill it.
        originX = originY = Client.clientSize == 0 ? 4 : 0;
        lights.update(world, plane, xCam, yCam, zCam, xCurve, yCurve, drawDistance, playerWorldX, playerWorldY, fogColour);
        if (world != this.world || plane != this.plane || WorldController.terrainVersion != terrainVersion) {
            this.world = world;
            this.plane = plane;
            terrainVersion = WorldController.terrainVersion;
            terrain.build(world, plane, hdTextures);
        }
    }

    /** Copies the scene's target into the capture at the view's origin. */
    void drawScene() {
        for (int y = 0; y < sceneHeight && y + originY < captureHeight; y++) {
            System.arraycopy(scenePixels, y * sceneWidth, capture, originX + (y + originY) * captureWidth,
                    Math.min(sceneWidth, captureWidth - originX));
        }
    }

    /** Without a GPU depth image every scene pixel is left at no depth. */
    void depthToSoftware(float[] depth) {
        Arrays.fill(depth, 0f);
    }

    /** Copies the capture from (x, y) into {@code pixels}. */
    void capture(int[] pixels, int width, int height, int x, int y) {
        for (int row = 0; row < height && row + y < captureHeight; row++) {
            System.arraycopy(capture, x + (row + y) * captureWidth, pixels, row * width, Math.min(width, captureWidth - x));
        }
    }

    /** The capture from (x, y), {@code width} by {@code height}. */
    int[] screenshot(int x, int y, int width, int height) {
        int[] shot = new int[width * height];
        capture(shot, width, height, x, y);
        return shot;
    }

    void dumpNearby(int range) {
        lights.dumpNearby(world, plane, range);
    }

    String describeLights() {
        return lights.describe();
    }

    /** The atlas layer of an HD texture, -1 when it has none. */
    int hdLayer(int texture) {
        return hdLayers.getOrDefault(texture, -1);
    }

    void destroy() {
        context.destroy();
    }
}
