package com.ralranor.graphics.gpu;

import com.ralranor.client.Client;
import com.ralranor.client.ClientSettings;
import com.ralranor.client.Configuration;
import com.ralranor.client.plugins.hd.HdPlugin;
import com.ralranor.client.plugins.hd.HdSettings;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.Rasterizer;
import com.ralranor.graphics.model.Model;
import com.ralranor.world.WorldController;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

/**
 * The GPU renderer's place inside the frame.
 *
 * <p>Decides, once per frame, whether the GPU draws the scene, hands it the camera and
 * fog, merges the 2d overlay into its capture and falls back to the software renderer
 * for the rest of the session when anything fails.
 *
 * @see GpuRenderer
 */
public final class GpuScene {

    /** True while the GPU owns the current frame. */
    public static boolean active;

    /** True between beginScene() and endScene(). */
    public static boolean inScene;

    /** Bumped on every scene the GPU begins. */
    public static int frame;

    /** The world being drawn, so the frame's shadow casters can be gathered around the player. */
    private static WorldController sceneWorld;

    /**
     * Whether models outside the view cast shadows as well, gathered around the player
     * when the scene closes. ::gpu offscreen flips it.
     */
    static boolean offscreenShadows = true;

    /** The last frame's offscreen shadow geometry, for ::gpu offscreen to report. */
    static int lastShadowCasterVertices;
    /**
     * Keeps a failing gather from flooding the log; it is never cleared, so only the first failure
     * of the session is printed.
     */
    private static boolean shadowCasterErrorLogged;

    /** When set, endScene() copies the GPU depth into the software depth buffer. */
    public static boolean needDepth;

    /** Set if the renderer failed; the client then only runs the software renderer. */
    private static boolean failed;
    /**
     * The first failure's text, kept for ::gpu to repeat; set only together with failed.
     */
    private static String failure;

    /** Whether the GPU has been drawing frames; cleared when it stops. */
    private static boolean wasActive;

    /**
     * Created lazily by the first GPU frame and set back to null once fail() destroys it.
     */
    private static GpuRenderer renderer;

    /** Component.getPeer(), looked up once. */
    private static Method getPeer;
    /** Windows' handle to the window, read from the peer. */
    private static Method getHwnd;

    /** Until when each presented frame is also copied onto the canvas; see windowExposed(). */
    private static volatile long mirrorUntil;

    /** The 2d layer drawn over the frame, translucent so the scene beneath survives. */
    private static BufferedImage overlay;
    /**
     * The int[] behind overlay's raster, so clearing and blending work on the pixels directly;
     * replaced whenever overlay is.
     */
    private static int[] overlayPixels;

    /** True once Component.getPeer() was not found; the peer is then read from fields. */
    private static boolean javaWithoutGetPeer;
    /**
     * The sun.misc.Unsafe instance; also serves as the flag that the three methods below are
     * looked up.
     */
    private static Object unsafe;

    /** Field-reading methods, read off sun.misc.Unsafe once. */
    private static Method objectFieldOffset;
    private static Method getObject;
    private static Method getLong;

    private GpuScene() {
    }

    /**
     * Start taking over the frame if {@code HdSettings.gpu} is on, or stop the GPU if it
     * was drawing and has been switched off.
     */
    public static void beginFrame() {
        // Cleared first so that any path that returns or fails leaves the frame to the software
        // renderer.
        active = false;

        // Once failed, the GPU stays off for the rest of the session.
        if (HdSettings.gpu && !failed) {
            try {
                if (renderer == null) {
                    renderer = new GpuRenderer();
                    log("GPU renderer on: " + renderer.context.description);
                }

                Component canvas = Client.instance.gameCanvas();
                // The window is attached every frame, so a canvas whose native window changed is
                // picked up again.
                renderer.context.attach(windowOf(canvas));
                renderer.beginFrame(canvas.getWidth(), canvas.getHeight());

                // The canvas is in AWT pixels but the drawable is in device pixels, and
                // the two differ whenever the display is scaled. Hand the renderer the
                // drawable's real size.
                GraphicsConfiguration display = canvas.getGraphicsConfiguration();
                if (display != null) {
                    AffineTransform scale = display.getDefaultTransform();
                    // For example, a 800x600 canvas at 150% scaling gives 1200x900; ceil keeps a
                    // fractional edge from being cut off.
                    renderer.setWindowPixels(
                            (int) Math.ceil(canvas.getWidth() * scale.getScaleX()),
                            (int) Math.ceil(canvas.getHeight() * scale.getScaleY()));
                }

                active = true;
                DrawingArea.sceneLayer = true;
                if (!wasActive) {
                    wasActive = true;
                    // The first GPU frame repaints everything, so no part of the software frame is
                    // left unredrawn.
                    Client.instance.requestFullRedraw();
                }
            } catch (Throwable t) {
                fail(t);
            }
        } else if (wasActive) {
            stop();
        }
    }

    /**
     * Finish the GPU frame and present it to the screen.
     */
    public static void endFrame() {
        if (!active) {
            return;
        }

        // Cleared before present(), so a failure there still leaves the next frame free to decide
        // again.
        active = false;
        DrawingArea.sceneLayer = false;

        try {
            renderer.present();

            // Shortly after the window was exposed, also copy the image onto the canvas.
            if (System.currentTimeMillis() < mirrorUntil) {
                mirror();
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * The window was exposed: copy the presented frames onto the canvas as well for the
     * next 600 milliseconds.
     */
    public static void windowExposed() {
        // Volatile because this can be called from the AWT thread while the frame loop reads it.
        mirrorUntil = System.currentTimeMillis() + 600;
    }

    /**
     * Paint the last presented frame onto the canvas.
     */
    private static void mirror() {
        Component canvas = Client.instance.gameCanvas();
        // Clamped to both sizes, so a capture larger or smaller than the canvas never copies
        // outside either.
        int w = Math.min(renderer.captureWidth(), canvas.getWidth());
        int h = Math.min(renderer.captureHeight(), canvas.getHeight());
        if (w <= 0 || h <= 0) {
            return;
        }

        int[] shown = renderer.screenshot(0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB ignores the top byte, so the screenshot's alpha does not matter here; the
        // copy assumes the screenshot holds exactly w*h pixels.
        System.arraycopy(shown, 0, ((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0, shown.length);

        Graphics g = canvas.getGraphics();
        if (g != null) {
            try {
                g.drawImage(image, 0, 0, null);
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * Hand a scene's camera and fog to the GPU and keep the software rasterizer from
     * drawing it. Returns false when the GPU isn't active and the software renderer
     * should run alone.
     */
    public static boolean beginScene(WorldController world, int xCam, int yCam, int xCurve, int zCam, int plane, int yCurve, int playerWorldY) {
        // A null world also falls back to software, so the software path always has a scene to
        // draw.
        if (!active || world == null) {
            return false;
        }

        try {
            // Fog mode 0 is none, 1 the legacy fog scaled by
            // ClientSettings.legacyFogScale(), 2 the HD plugin's fog.
            int fogMode = 0;
            int fogColour = 0;
            float fogBegin = 0f;
            float fogEnd = 1f;
            if (ClientSettings.legacyFog()) {
                fogMode = 1;
                fogColour = ClientSettings.fogColor;
                fogBegin = ClientSettings.fogStartValue * ClientSettings.legacyFogScale();
                fogEnd = Configuration.FOG_END_DEPTH * ClientSettings.legacyFogScale();
            } else if (HdSettings.fog) {
                fogMode = 2;
                fogColour = HdSettings.fogColourAt(playerWorldY);
                // Tied to the draw distance, the same way legacy fog is.
                fogEnd = HdSettings.fogEnd(WorldController.drawDistance);
                fogBegin = HdSettings.fogBegin(WorldController.drawDistance);
            }
            renderer.beginScene(world, xCam, yCam, xCurve, zCam, plane, yCurve,
                    DrawingArea.pixels, DrawingArea.width, DrawingArea.height,
                    WorldController.focalLength, Rasterizer.textureInt1, Rasterizer.textureInt2, WorldController.drawDistance,
                    fogMode, fogColour, fogBegin, fogEnd, Client.getOption("hd_tex"),
                    Client.instance.getPlayerWorldX(), playerWorldY);

            // The scene is the GPU's now: clear the software target and turn the
            // rasterizer's draws off.
            Arrays.fill(DrawingArea.pixels, 0xFE000000);
            Model.gpuRelight = HdSettings.lighting && HdSettings.modelLighting;
            frame++;
            sceneWorld = world;
            Model.gpuMaterials = HdSettings.materials;
            inScene = true;
            // Set last, after the renderer accepted the scene; if beginScene throws, the
            // rasterizer keeps drawing.
            Rasterizer.skipDraw = true;
            return true;
        } catch (Throwable t) {
            fail(t);
            return false;
        }
    }

    /**
     * Close the scene: gather the offscreen shadow casters, draw the scene on the GPU and,
     * if {@link #needDepth} is set, copy its depth into the software depth buffer.
     */
    public static void endScene() {
        if (!inScene) {
            return;
        }

        // Shadows from models outside the view have to be gathered before drawScene().
        try {
            // Shadows being "Off" skips the gather, so the batch's vertex count read below can be
            // left over from before.
            if (offscreenShadows && HdSettings.lighting && !"Off".equals(HdSettings.shadows)
                    && sceneWorld != null && Client.myPlayer != null) {
                // Player coordinates shifted by 7 are tile coordinates, 128 units per tile; the
                // radius is capped at 16 tiles whatever shadowDistance says.
                sceneWorld.gpuShadowCasters(Client.myPlayer.x >> 7, Client.myPlayer.y >> 7,
                        Math.min(16, HdSettings.shadowDistance));
            }
        } catch (RuntimeException e) {
            // That costs a shadow, not the frame. The message goes to the client log, once.
            if (!shadowCasterErrorLogged) {
                shadowCasterErrorLogged = true;
                System.out.println("[GPU] Shadows from outside the view failed: " + e);
                e.printStackTrace(System.out);
            }
        }
        // Read even when the gather was skipped or failed, so ::gpu offscreen reports what the
        // batch holds.
        lastShadowCasterVertices = GpuBatch.SHADOW.vertices();

        // Cleared before drawScene(), so a failure there does not leave the rasterizer switched
        // off.
        inScene = false;
        Rasterizer.skipDraw = false;
        try {
            renderer.drawScene();

            if (needDepth) {
                renderer.depthToSoftware(DrawingArea.depthBuffer);
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * A cleared, translucent 2d layer the size of the capture to draw over the scene.
     * {@code null} when the GPU is not active.
     */
    public static Graphics2D overlayGraphics() {
        if (!active) {
            return null;
        }
        int w = renderer.captureWidth();
        int h = renderer.captureHeight();
        // Reallocated only when the capture size changes; otherwise the same pixels are cleared to
        // fully transparent.
        if (overlay == null || overlay.getWidth() != w || overlay.getHeight() != h) {
            // At least 1x1, since BufferedImage rejects a zero size.
            overlay = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
            overlayPixels = ((DataBufferInt) overlay.getRaster().getDataBuffer()).getData();
        } else {
            Arrays.fill(overlayPixels, 0);
        }
        return overlay.createGraphics();
    }

    /**
     * Blend the 2d layer over the scene in the capture, using the layer's alpha.
     */
    public static void mergeOverlay() {
        if (!active || overlay == null) {
            return;
        }
        int[] target = renderer.captureBuffer();
        // Bounded by both arrays, so a capture that changed size since the overlay was made cannot
        // index past either.
        int count = Math.min(target.length, overlayPixels.length);
        for (int i = 0; i < count; i++) {
            int src = overlayPixels[i];
            int alpha = src >>> 24;
            if (alpha == 0) {
                continue;
            }
            if (alpha == 255) {
                // An opaque overlay pixel replaces the scene and leaves its alpha 0.
                target[i] = src & 0xFFFFFF;
            } else {
                int dst = target[i];
                int scene = dst >>> 24;
                // For example, alpha 128 over red 200 with an overlay red of 0 gives (0*128 +
                // 200*127)/255 = 99.
                int r = ((src >> 16 & 0xFF) * alpha + (dst >> 16 & 0xFF) * (255 - alpha)) / 255;
                int g = ((src >> 8 & 0xFF) * alpha + (dst >> 8 & 0xFF) * (255 - alpha)) / 255;
                int b = ((src & 0xFF) * alpha + (dst & 0xFF) * (255 - alpha)) / 255;
                // A partial scene alpha shrinks by the overlay's coverage; 0 and 255 become 0.
                scene = scene == 0 || scene == 255 ? 0 : scene * (255 - alpha) / 255;
                target[i] = scene << 24 | r << 16 | g << 8 | b;
            }
        }
    }

    /**
     * Copy the GPU's captured frame into the given pixels. False when the GPU is not active.
     */
    public static boolean capture(int[] pixels, int width, int height, int x, int y) {
        if (!active) {
            return false;
        }

        renderer.capture(pixels, width, height, x, y);
        return true;
    }

    /**
     * True whenever the GPU is the thing filling the canvas.
     */
    public static boolean presenting() {
        // Unlike active, this stays true between frames, so it holds outside
        // beginFrame()/endFrame().
        return wasActive && !failed && HdSettings.gpu;
    }

    /** The GPU's image from its origin, or null when the GPU is not drawing. */
    public static int[] screenshot(int width, int height) {
        if (renderer == null || !wasActive || failed) {
            return null;
        }
        try {
            return renderer.screenshot(renderer.originX(), renderer.originY(), width, height);
        } catch (Throwable t) {
            fail(t);
            return null;
        }
    }

    /**
     * Also run on failure; it restores every software-renderer flag this class may have changed.
     */
    private static void stop() {
        wasActive = false;
        active = false;
        inScene = false;
        Rasterizer.skipDraw = false;
        DrawingArea.sceneLayer = false;
        if (renderer != null) {
            try {
                renderer.context.detach();
            } catch (Throwable t) {
                System.err.println("[GPU] Could not detach from the canvas: " + t);
            }
        }
        // Force the software renderer to repaint the whole frame so the switch out is
        // immediate rather than a patchy half-frame.
        if (Client.instance != null) {
            Client.instance.requestFullRedraw();
        }
    }

    private static void fail(Throwable t) {
        failed = true;
        // Failed is set before anything else, so a second failure during cleanup cannot restart
        // the GPU.
        failure = t.toString();
        System.err.println("[GPU] Switched off, using the software renderer: " + t);
        t.printStackTrace();
        stop();
        if (renderer != null) {
            try {
                // The renderer is dropped whether destroy() works or not; a second error here is
                // not reported.
                renderer.destroy();
            } catch (Throwable ignored) {
            }
            renderer = null;
        }
        say("@red@GPU renderer switched off: " + t.getMessage());
    }

    private static long windowOf(Component component) throws ReflectiveOperationException {
        // Once getPeer is known to be missing, the field route is taken on every later call.
        if (javaWithoutGetPeer) {
            return windowFromFields(component);
        }
        if (getPeer == null) {
            try {
                getPeer = Component.class.getMethod("getPeer");
            } catch (NoSuchMethodException e) {
                // Without getPeer the native window is read from the fields instead.
                javaWithoutGetPeer = true;
                return windowFromFields(component);
            }
        }
        Object peer = getPeer.invoke(component);
        if (peer == null) {
            throw new IllegalStateException("The game canvas has no native window yet");
        }

        // The peer class is not public, so getHWnd() is found by name and made accessible.
        if (getHwnd == null || !getHwnd.getDeclaringClass().isInstance(peer)) {
            getHwnd = findMethod(peer.getClass(), "getHWnd");
            getHwnd.setAccessible(true);
        }
        // The handle is unboxed from Long, so a peer whose getHWnd returns null throws here.
        return (Long) getHwnd.invoke(peer);
    }

    /**
     * The same window handle, read through sun.misc.Unsafe from the component's
     * {@code peer} field and the peer's {@code hwnd} field.
     */
    private static long windowFromFields(Component component) throws ReflectiveOperationException {
        // Resolved once; unsafe is assigned last, so a lookup failure retries on the next call.
        if (unsafe == null) {
            Class<?> type = Class.forName("sun.misc.Unsafe");
            Field instance = type.getDeclaredField("theUnsafe");
            instance.setAccessible(true);
            objectFieldOffset = type.getMethod("objectFieldOffset", Field.class);
            getObject = type.getMethod("getObject", Object.class, long.class);
            getLong = type.getMethod("getLong", Object.class, long.class);
            unsafe = instance.get(null);
        }

        Object peer = getObject.invoke(unsafe, component, objectFieldOffset.invoke(unsafe,
                Component.class.getDeclaredField("peer")));
        if (peer == null) {
            throw new IllegalStateException("The game canvas has no native window yet");
        }
        long window = (Long) getLong.invoke(unsafe, peer,
                objectFieldOffset.invoke(unsafe, findField(peer.getClass(), "hwnd")));
        // A zero handle means the peer exists but its native window is not made yet.
        if (window == 0) {
            throw new IllegalStateException("The game canvas has no native window yet");
        }
        return window;
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses, since the field may be declared on a parent of the peer
        // class.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Chat commands. Returns true when the command was handled.
     */
    public static boolean handleCommand(String input) {
        // Lower-cased first, so the command and its arguments match in any case.
        String[] parts = input.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (!parts[0].equals("::gpu")) {
            return false;
        }

        if (parts.length > 1 && (parts[1].equals("on") || parts[1].equals("off"))) {
            boolean on = parts[1].equals("on");
            if (!HdPlugin.setGpuRenderer(on)) {
                say("The HD plugin is not available in this client.");
            } else if (on && failed) {
                say("The GPU failed earlier this session (" + failure + "); restart the client to try again.");
            } else if (on && !Client.isPluginActive(HdPlugin.class)) {
                say("GPU renderer on, but it only runs while the HD plugin is on.");
            } else {
                say("GPU renderer " + (on ? "on" : "off") + ".");
            }
            return true;
        }

        if (parts.length > 1 && parts[1].equals("nearby")) {
            if (renderer == null) {
                say("The GPU renderer is not running.");
            } else {
                // A non-number argument throws NumberFormatException out of this method; with no
                // argument 6 is used.
                renderer.dumpNearby(parts.length > 2 ? Integer.parseInt(parts[2]) : 6);
                say("Objects near you go to the client log.");
            }
            return true;
        }

        // Logs the object names of this area.
        if (parts.length > 1 && parts[1].equals("names")) {
            GpuLights.dumpNames = true;
            say("Object names of this area go to the client log.");
            return true;
        }

        // Shadows from models outside the view on, off or flipped, with last frame's counts.
        if (parts.length > 1 && parts[1].equals("offscreen")) {
            // With an argument, any word other than "on" turns it off; without one it flips.
            offscreenShadows = parts.length > 2 ? parts[2].equals("on") : !offscreenShadows;
            say("Shadows from models outside the view " + (offscreenShadows ? "on" : "off")
                    + " (last frame: " + (lastShadowCasterVertices / 3) + " moving faces from "
                    + WorldController.shadowCastersCast + " of " + WorldController.shadowCastersSeen
                    + " models; static mesh " + (GpuBatch.STATIC_SHADOW.vertices() / 3) + " faces).");
            return true;
        }

        // Debug: a light on the player, to check the lighting.
        if (parts.length > 1 && parts[1].equals("testlight")) {
            GpuLights.testLight = !GpuLights.testLight;
            say("Test light on the player " + (GpuLights.testLight ? "on" : "off") + ".");
            return true;
        }

        if (parts.length > 1 && parts[1].equals("lights")) {
            say(renderer == null ? "The GPU renderer is not running." : "HD lighting: " + renderer.describeLights());
            return true;
        }

        if (parts.length > 1 && parts[1].equals("hdtex")) {
            boolean on = !Client.getOption("hd_tex");
            Client.options.put("hd_tex", on);
            say("HD textures " + (on ? "on" : "off") + " for this session.");
            return true;
        }

        if (parts.length > 1 && parts[1].equals("debug")) {
            // Cycles 0, 1, 2, then back to 0.
            GpuRenderer.debug = (GpuRenderer.debug + 1) % 3;
            say("GPU debug view " + GpuRenderer.debug + " (0 normal, 1 textured faces magenta, 2 transparent texels kept).");
            return true;
        }

        if (parts.length > 1 && parts[1].equals("fail")) {
            // Exercises the failure path on purpose, for checking that the software
            // renderer takes over cleanly.
            fail(new IllegalStateException("forced failure (::gpu fail)"));
            return true;
        }

        say("GPU renderer: "
                + (failed ? "failed (" + failure + ")" : HdSettings.gpu ? "on" : "off")
                + (renderer != null ? ", " + renderer.context.description : "")
                + ". Use ::gpu on or ::gpu off.");
        return true;
    }

    private static void log(String message) {
        System.out.println("[GPU] " + message);
        say(message);
    }

    private static void say(String message) {
        if (Client.instance != null) {
            Client.instance.pushMessage(message, 0, "");
        }
    }
}
