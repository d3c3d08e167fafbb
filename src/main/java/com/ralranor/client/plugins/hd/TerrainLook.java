package com.ralranor.client.plugins.hd;

/**
 * Smooth terrain baked out of the flat tile colours: every tile corner averages the
 * HSL of the tiles touching it, and ambient occlusion darkens corners that sit above
 * their surroundings.
 *
 * <p>Hues are averaged as vectors on the colour circle, weighted by saturation, so the
 * average keeps to the hue the tiles agree on. Saturation and lightness are averaged
 * separately.</p>
 */
public final class TerrainLook {

    /** Height units per point of luminance taken off a corner */
    private static final int OCCLUSION_UNITS_PER_STEP = 8;

    /** The deepest a corner is darkened, in points of luminance */
    private static final int OCCLUSION_MAX = 20;

    /** How many rings out the corner looks for the ground around it */
    private static final int OCCLUSION_RADIUS = 2;

    private TerrainLook() {
    }

    /**
     * Averages the tiles meeting at every corner of the area.
     *
     * @param tileHsl hue/saturation/lightness per tile, {@code -1} for none
     * @return a {@code (width + 1) * (height + 1)} grid of hsl, {@code -1} where no
     *         tile touches the corner
     */
    public static int[][] cornerColours(int[][] tileHsl, int width, int height) {
        // Passes no counts array, so per-corner tile counts are not recorded.
        return cornerColours(tileHsl, width, height, null);
    }

    /**
     * @param counts filled with how many tiles touched each corner, may be {@code null}
     */
    static int[][] cornerColours(int[][] tileHsl, int width, int height, int[][] counts) {
        // One more corner than tiles on each axis; corner (x, y) touches tiles x-1..x by y-1..y.
        int[][] corners = new int[width + 1][height + 1];

        for (int cornerX = 0; cornerX <= width; cornerX++) {
            for (int cornerY = 0; cornerY <= height; cornerY++) {
                double hueX = 0;
                double hueY = 0;
                double saturation = 0;
                double lightness = 0;
                int land = 0;

                for (int x = cornerX - 1; x <= cornerX; x++) {
                    for (int y = cornerY - 1; y <= cornerY; y++) {
                        // Edge corners touch fewer than four tiles; out-of-range ones are skipped,
                        // not counted.
                        if (x < 0 || y < 0 || x >= width || y >= height)
                            continue;

                        int tile = tileHsl[x][y];
                        if (tile == -1)
                            continue;

                        // Packed as 6 bits of hue at bit 10, 3 bits of saturation at bit 7 and 7
                        // bits of lightness.
                        int saturationValue = tile >> 7 & 0x7;
                        // Hue 0..63 maps onto a full circle, so 0 and 63 sit next to each other
                        // rather than far apart.
                        double angle = (tile >> 10 & 0x3F) * (2.0 * Math.PI / 0x40);

                        /* weighting the hue by saturation keeps greyish tiles from pulling it */
                        double weight = saturationValue + 1;
                        hueX += Math.cos(angle) * weight;
                        hueY += Math.sin(angle) * weight;
                        saturation += saturationValue;
                        lightness += tile & 0x7F;
                        land++;
                    }
                }

                if (counts != null)
                    counts[cornerX][cornerY] = land;

                // A corner touching only missing tiles stays -1 so callers can tell no ground from
                // black.
                if (land == 0) {
                    corners[cornerX][cornerY] = -1;
                } else {
                    double angle = Math.atan2(hueY, hueX);
                    // atan2 returns -pi..pi; shifting into 0..2pi keeps the rounded hue in 0..63.
                    if (angle < 0)
                        angle += 2.0 * Math.PI;

                    // The mask wraps a hue rounding up to 64 back to 0.
                    int hue = (int) Math.round(angle * 0x40 / (2.0 * Math.PI)) & 0x3F;
                    int averageSaturation = (int) Math.round(saturation / land);
                    int averageLightness = (int) Math.round(lightness / land);
                    corners[cornerX][cornerY] = hue << 10
                            | Math.min(0x7, averageSaturation) << 7
                            | Math.min(127, averageLightness);
                }
            }
        }

        return corners;
    }

    /**
     * Corner colours of the ground and overlay layers, each with the number of tiles
     * that touched every corner.
     */
    public static final class EdgeCorners {
        final int[][] ground;
        final int[][] overlay;
        final int[][] groundCount;
        final int[][] overlayCount;

        EdgeCorners(int[][] ground, int[][] groundCount, int[][] overlay, int[][] overlayCount) {
            this.ground = ground;
            this.groundCount = groundCount;
            this.overlay = overlay;
            this.overlayCount = overlayCount;
        }
    }

    /**
     * Both layers share width and height, so corner indices line up between ground and overlay.
     */
    public static EdgeCorners edgeCorners(int[][] groundTiles, int[][] overlayTiles, int width, int height) {
        int[][] groundCount = new int[width + 1][height + 1];
        int[][] overlayCount = new int[width + 1][height + 1];
        return new EdgeCorners(cornerColours(groundTiles, width, height, groundCount), groundCount,
                cornerColours(overlayTiles, width, height, overlayCount), overlayCount);
    }

    /**
     * A ground colour at a corner, pulled toward the overlay's corner colour.
     */
    public static int groundEdge(int hsl, EdgeCorners corners, int x, int y) {
        return corners == null ? hsl : toward(hsl, corners.overlay[x][y], corners.overlayCount[x][y]);
    }

    /**
     * An overlay colour at a corner, pulled toward the ground's corner colour.
     */
    public static int overlayEdge(int hsl, EdgeCorners corners, int x, int y) {
        return corners == null ? hsl : toward(hsl, corners.ground[x][y], corners.groundCount[x][y]);
    }

    /** Beyond this lightness apart the two tiles are different places, not a gradient */
    private static final int EDGE_MAX_LIGHTNESS_GAP = 32;

    /**
     * Blends toward the neighbouring colour, stronger the more of the corner's four
     * tiles the neighbour covers.
     *
     * @return the blended colour, unchanged where there is nothing to blend toward
     */
    private static int toward(int hsl, int neighbour, int count) {
        // Values outside 0..0xFFFF are not a packed hsl of these fields and are left alone, as is
        // -1.
        if (count == 0 || neighbour == -1 || hsl < 0 || hsl > 0xFFFF || neighbour == hsl)
            return hsl;

        // Lightness more than 32 apart is treated as a hard border and not blended.
        if (Math.abs((hsl & 0x7F) - (neighbour & 0x7F)) > EDGE_MAX_LIGHTNESS_GAP)
            return hsl;

        /* a corner touches four tiles, so the count is a share of four */
        double strength = EDGE_BLEND * count / 4.0;
        return mix(hsl, neighbour, strength);
    }

    private static final double EDGE_BLEND = 0.5;

    /**
     * Moves from one HSL colour to another by factor {@code t}, the same mapping as the
     * terrain baking
     */
    public static int mix(int a, int b, double t) {
        int saturationA = a >> 7 & 0x7;
        int saturationB = b >> 7 & 0x7;
        double angleA = (a >> 10 & 0x3F) * (2.0 * Math.PI / 0x40);
        double angleB = (b >> 10 & 0x3F) * (2.0 * Math.PI / 0x40);

        // Hue uses the same saturation weighting as cornerColours, so a grey end barely shifts the
        // hue.
        double weightA = (1 - t) * (saturationA + 1);
        double weightB = t * (saturationB + 1);
        double angle = Math.atan2(Math.sin(angleA) * weightA + Math.sin(angleB) * weightB,
                Math.cos(angleA) * weightA + Math.cos(angleB) * weightB);
        if (angle < 0)
            angle += 2.0 * Math.PI;

        int hue = (int) Math.round(angle * 0x40 / (2.0 * Math.PI)) & 0x3F;
        // Saturation and lightness move linearly; t = 0 gives a, t = 1 gives b.
        int saturation = (int) Math.round(saturationA + (saturationB - saturationA) * t);
        int lightness = (int) Math.round((a & 0x7F) + ((b & 0x7F) - (a & 0x7F)) * t);

        return hue << 10 | Math.min(7, saturation) << 7 | Math.min(127, lightness);
    }

    /**
     * How much a corner is darkened: how far its height lies above the mean of the
     * surrounding corners, in steps of {@link #OCCLUSION_UNITS_PER_STEP}.
     *
     * @return points of luminance to take off the corner, never negative
     */
    public static int occlusion(int[][] heights, int x, int y, int width, int height) {
        /* summed in long so the ring cannot overflow; corners outside the grid are skipped */
        long sum = 0;
        int reads = 0;
        for (int dx = -OCCLUSION_RADIUS; dx <= OCCLUSION_RADIUS; dx++) {
            for (int dy = -OCCLUSION_RADIUS; dy <= OCCLUSION_RADIUS; dy++) {
                int cornerX = x + dx;
                int cornerY = y + dy;
                // The centre corner is left out so it is compared with its surroundings only.
                if ((dx == 0 && dy == 0) || cornerX < 0 || cornerY < 0 || cornerX > width || cornerY > height)
                    continue;

                sum += heights[cornerX][cornerY];
                reads++;
            }
        }

        // Only possible on a grid of a single corner.
        if (reads == 0)
            return 0;

        int above = heights[x][y] - (int) (sum / reads);
        if (above <= 0)
            return 0;

        // At 8 units per point, a corner 100 units above the mean loses 12 points; the cap is 20.
        return Math.min(OCCLUSION_MAX, above / OCCLUSION_UNITS_PER_STEP);
    }
}
