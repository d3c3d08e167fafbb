package com.ralranor.graphics.sprite;

import com.ralranor.entity.definitions.PlayerRights;
import com.ralranor.ui.RSInterface;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Plays the animated staff/donator icons from GIFs under /rankicons/.
 * <p>
 * Every registered icon is swapped for an animated Sprite built by replaying
 * the matching GIF's frames onto a copy of the original sprite, so pixels that
 * are transparent in the static icon stay transparent and the frames keep the
 * icon's size and draw offsets. Each GIF's own frame delays are honoured.
 * <p>
 * Everything degrades to the static icons if a GIF is missing or won't decode.
 */
public final class RankIcons {

    private static final class Animation {
        final Sprite[] frames; // pre-composited, icon-sized
        final int[] ends;      // cumulative frame end times, last == cycle length
        final int cycle;
        final int phase;       // desynchronises different icons

        Animation(Sprite[] frames, int[] ends, int phase) {
            this.frames = frames;
            this.ends = ends;
            this.cycle = ends[ends.length - 1];
            this.phase = phase;
        }
    }

    /** static icon sprite (identity-keyed) -> animation */
    private static final Map<Sprite, Animation> ANIMATIONS = new IdentityHashMap<>();
    /** phase offset step in ms per registered animation */
    private static final int PHASE_STEP = 430;

    /** earliest moment the open chat panel needs a redraw for an animation */
    private static long chatDeadline = Long.MAX_VALUE;
    private static boolean trackingChat;

    private static final String GIF_METADATA_FORMAT = "javax_imageio_gif_image_1.0";

    private RankIcons() {
    }

    /** Decodes the GIF of every registered icon. */
    public static void init(Sprite eventManager) {
        long start = System.currentTimeMillis();
        // Clearing first means a repeated init rebuilds the animations and restarts the phase
        // offsets from 0.
        ANIMATIONS.clear();

        // {file, static icon} pairs; the icon is supplied lazily so a failing
        // lookup only skips that entry
        register("moderator", () -> SpriteLoader.sprites[680]);
        register("administrator", () -> SpriteLoader.sprites[681]);
        register("owner", () -> SpriteLoader.sprites[682]);
        register("developer", () -> SpriteLoader.sprites[683]);
        register("support", () -> SpriteLoader.sprites[689]);
        register("youtuber", () -> SpriteLoader.sprites[690]);
        register("manager", () -> SpriteLoader.sprites[696]);
        register("community_manager", () -> PlayerRights.COMMUNITY_MANAGER.getSprite());
        register("community_manager_yell", () -> SpriteLoader.sprites[1189]);
        register("event_manager", () -> eventManager);
        register("donator", () -> SpriteLoader.sprites[684]);
        register("super_epic_donator", () -> SpriteLoader.sprites[693]);
        register("ultra_donator", () -> SpriteLoader.sprites[686]);
        register("elite_donator", () -> SpriteLoader.sprites[687]);
        register("legendary_donator", () -> SpriteLoader.sprites[688]);
        register("uber_donator", () -> SpriteLoader.sprites[1031]);
        register("uber_donator_text", () -> SpriteLoader.sprites[692]);
        register("mythical_donator", () -> SpriteLoader.sprites[694]);
        register("eternal_donator", () -> SpriteLoader.sprites[695]);
        register("godly_donator", () -> RSInterface.imageLoader(12, "Interfaces/Icons/IC"));
        register("emperor_donator", () -> SpriteLoader.sprites[697]);
        register("apex_donator", () -> RSInterface.imageLoader(694, "Interfaces/Components/Icons/S"));
        register("hydrix_donator", () -> RSInterface.imageLoader(695, "Interfaces/Components/Icons/S"));
        register("solaris_donator", () -> RSInterface.imageLoader(696, "Interfaces/Components/Icons/S"));
        register("omni_donator", () -> RSInterface.imageLoader(697, "Interfaces/Components/Icons/S"));

        int frameCount = 0;
        long bytes = 0;
        for (Animation animation : ANIMATIONS.values()) {
            frameCount += animation.frames.length;
            for (Sprite frame : animation.frames) {
                // This is an estimate of 4 bytes per int pixel, used only in the log line.
                bytes += frame.myPixels.length * 4L;
            }
        }
        System.out.println("RankIcons: " + ANIMATIONS.size() + " animated icons, "
                + frameCount + " frames, " + (bytes / 1024) + " KB, "
                + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * Animated replacement for {@code icon}, or {@code icon} itself when it is
     * null or has no registered GIF. While a chat draw is being tracked, records
     * when this animation next changes frame.
     */
    public static Sprite animate(Sprite icon) {
        if (icon == null) {
            return null;
        }
        Animation animation = ANIMATIONS.get(icon);
        if (animation == null) {
            return icon;
        }
        long now = System.currentTimeMillis();
        // Adding the phase before the modulo shifts each icon's position in its own cycle, so
        // icons with equal timings do not change frame in lockstep. The cast is safe because the
        // remainder is below cycle, which is an int.
        int t = (int) ((now + animation.phase) % animation.cycle);
        int frame = 0;
        // This always stops inside the array: t is below cycle, and cycle equals the last entry of
        // ends. A frame covers the times from the previous end up to, but not including, its own
        // end; for example, with ends {100, 250} and t=100 it picks frame 1.
        while (animation.ends[frame] <= t) {
            frame++;
        }
        if (trackingChat) {
            // This is the wall-clock time when the current frame ends. Keeping the minimum over
            // every icon drawn gives the first moment any visible icon changes.
            long change = now + (animation.ends[frame] - t);
            if (change < chatDeadline) {
                chatDeadline = change;
            }
        }
        return animation.frames[frame];
    }

    /** Starts tracking frame changes for a chat draw; {@link #endChatDraw} stops it. */
    public static void beginChatDraw() {
        // This resets first so that an earlier draw's deadline cannot force a redraw for icons
        // that are no longer shown.
        chatDeadline = Long.MAX_VALUE;
        trackingChat = true;
    }

    public static void endChatDraw() {
        trackingChat = false;
    }

    /** Whether any chat animation has advanced since {@link #beginChatDraw}. */
    public static boolean chatNeedsRedraw() {
        // This stays false until beginChatDraw has run and an animated icon has been drawn while
        // tracking, because chatDeadline starts at Long.MAX_VALUE.
        return System.currentTimeMillis() >= chatDeadline;
    }

    private static void register(String name, Supplier<Sprite> source) {
        Sprite icon;
        try {
            icon = source.get();
        } catch (Exception e) {
            System.err.println("RankIcons: no static icon for " + name + " (" + e + ")");
            return;
        }
        // Two entries can resolve to the same sprite instance. The first one registered wins, and
        // later GIFs for that icon are never opened.
        if (icon == null || icon.myPixels == null || ANIMATIONS.containsKey(icon)) {
            return;
        }
        try (InputStream in = RankIcons.class.getResourceAsStream("/rankicons/" + name + ".gif")) {
            if (in == null) {
                System.err.println("RankIcons: missing /rankicons/" + name
                        + ".gif, keeping the static icon");
                return;
            }
            // The phase grows with registration order. With PHASE_STEP 430, the third successful
            // icon gets 860 ms. Skipped entries do not take up a step.
            Animation animation = decode(in, icon, ANIMATIONS.size() * PHASE_STEP);
            if (animation != null) {
                ANIMATIONS.put(icon, animation);
            }
        } catch (Exception e) {
            System.err.println("RankIcons: could not load " + name + ".gif (" + e
                    + "), keeping the static icon");
        }
    }

    /**
     * Composite the GIF's frames onto the static icon. The GIF canvas must be
     * exactly icon-sized and the frame count greater than one, so an asset for
     * the wrong icon fails loudly instead of being stretched; everything that
     * isn't covered by a drawn GIF pixel stays untouched icon pixels.
     *
     * @return the animation, or null if the GIF doesn't match the icon
     */
    private static Animation decode(InputStream in, Sprite icon, int phase) throws Exception {
        int width = icon.myWidth;
        int height = icon.myHeight;
        ImageInputStream stream = ImageIO.createImageInputStream(in);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (stream == null || !readers.hasNext()) {
            return null;
        }
        ImageReader reader = readers.next();
        try {
            reader.setInput(stream, false);
            int count = reader.getNumImages(true);
            int canvasWidth = reader.getWidth(0);
            int canvasHeight = reader.getHeight(0);
            // A single-frame GIF is rejected because it would only duplicate the static icon. The
            // size check reads only frame 0, which is the canvas the frames below are clipped to.
            if (count < 2 || canvasWidth != width || canvasHeight != height) {
                System.err.println("RankIcons: GIF is " + canvasWidth + "x" + canvasHeight
                        + " with " + count + " frames, icon is " + width + "x" + height
                        + "; keeping the static icon");
                return null;
            }
            // The canvas is never cleared between frames, so each frame draws on top of everything
            // drawn before it. GIF disposal methods are not applied.
            int[] canvas = new int[width * height];  // fully-composited GIF frame, gif alpha
            List<Sprite> frames = new ArrayList<>(count);
            int[] ends = new int[count];
            int time = 0;
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i)
                        .getAsTree(GIF_METADATA_FORMAT);

                IIOMetadataNode descriptor = child(root, "ImageDescriptor");
                int left = descriptor == null ? 0 : Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                int top = descriptor == null ? 0 : Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                // A frame with no control extension defaults to 10 hundredths, which is 100 ms.
                int delay = control == null ? 10 : Integer.parseInt(control.getAttribute("delayTime")); // 1/100s

                // draw this frame's opaque pixels onto the persistent GIF canvas
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int argb = image.getRGB(x, y);
                        int cx = left + x;
                        int cy = top + y;
                        // Fully transparent GIF pixels leave the earlier canvas colour in place.
                        // Pixels past the right or bottom edge are dropped. Negative offsets are
                        // not checked.
                        if (argb >>> 24 == 0 || cx >= width || cy >= height) {
                            continue;
                        }
                        canvas[cx + cy * width] = argb;
                    }
                }

                // composite onto a copy of the static icon: pixels transparent in
                // the icon stay transparent, the rest take the canvas colour where
                // it has one and keep the icon pixel otherwise
                int[] pixels = new int[width * height];
                for (int p = 0; p < pixels.length; p++) {
                    int base = icon.myPixels[p];
                    // A 0 pixel is the sprite's transparent value, so the icon's outline decides
                    // which pixels can ever show.
                    if (base == 0) {
                        continue;
                    }
                    int argb = canvas[p];
                    // Alpha is forced to opaque, so partly transparent GIF colours are drawn at
                    // full strength.
                    pixels[p] = argb >>> 24 == 0 ? base : 0xff000000 | argb;
                }
                Sprite frame = new Sprite();
                frame.myPixels = pixels;
                frame.myWidth = width;
                frame.myHeight = height;
                frame.maxWidth = icon.maxWidth;
                frame.maxHeight = icon.maxHeight;
                frame.drawOffsetX = icon.drawOffsetX;
                frame.drawOffsetY = icon.drawOffsetY;
                frames.add(frame);

                // Delays are in hundredths of a second and are turned into milliseconds. Anything
                // under 20 ms, including a 0 delay, is raised to 20 ms. For example, a delay of 1
                // becomes 20 ms and a delay of 7 becomes 70 ms.
                time += Math.max(20, delay * 10);
                ends[i] = time;
            }
            return new Animation(frames.toArray(new Sprite[0]), ends, phase);
        } finally {
            reader.dispose();
            stream.close();
        }
    }

    /**
     * This scans only the direct children of the metadata root and returns null when no child has
     * that name.
     */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        return null;
    }
}
