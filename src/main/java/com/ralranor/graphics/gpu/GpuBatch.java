package com.ralranor.graphics.gpu;

import java.util.Arrays;

/**
 * The frame's lists of triangles. Opaque triangles are batched together and translucent ones apart;
 * edges, markers and shadow geometry each have a list of their own.
 */
public final class GpuBatch {

    // One triangle is its three vertices. Each vertex is eight floats: the
    // position (3), a texture coordinate (2), the colour (1) and what drawing it needs (1) and which way
    // the triangle faces (1). The array grows as the frame needs.
    static final int FLOATS_PER_VERTEX = 8;

    /**
     * Starts at 1 << 18 floats, room for 32768 vertices before the first growth.
     */
    float[] data = new float[1 << 18];
    /**
     * The number of floats written so far, not vertices; always a multiple of FLOATS_PER_VERTEX.
     */
    int   count;
    final String  name;

    GpuBatch(String name) { this.name = name; }

    static final GpuBatch OPAQUE      = new GpuBatch("opaque");
    static final GpuBatch ALPHA       = new GpuBatch("alpha");
    // Polygon edges: every edge is written as two vertices.
    static final GpuBatch LINES       = new GpuBatch("lines");
    // Marker quads, flagged with OVERLAY in their info word.
    static final GpuBatch MARKERS     = new GpuBatch("markers");
    // The shadow geometry of the current frame.
    static final GpuBatch SHADOW        = new GpuBatch("shadow");

    // The static shadow geometry. clearAll leaves it alone, so it lasts across frames.
    static final GpuBatch STATIC_SHADOW = new GpuBatch("static shadow");

    // When set, opaque triangles go to this list and translucent ones are dropped. With no override the
    // opaque and alpha lists keep their usual job.
    public static GpuBatch shadowTarget;

    // Flags in a vertex's info word.
    static final int OVERLAY  = 0x08000000;
    static final int RELIT    = 0x04000000;
    static final int MATERIAL = 0x02000000;

    /** The list of the frame's shadow geometry. */
    public static GpuBatch shadowBatch() { return SHADOW; }

    /** The list of the static shadow geometry. */
    public static GpuBatch staticShadowBatch() { return STATIC_SHADOW; }

    static void clearAll() {
        // STATIC_SHADOW is left out on purpose, so its geometry survives from one frame to the
        // next.
        OPAQUE.count = ALPHA.count = LINES.count = MARKERS.count = SHADOW.count = 0;
    }

    /** Which list a triangle of the given alpha belongs to, or null when it is to be skipped. */
    private static GpuBatch target(int alpha) {
        // With an override set, translucent triangles return null and are dropped, so shadow
        // geometry holds opaque faces only.
        if (shadowTarget != null) return alpha == 0 ? shadowTarget : null;
        return alpha == 0 ? OPAQUE : ALPHA;
    }

    /**
     * A marker quad: two triangles over the four world-space corners, flagged as an overlay.
     */
    public static void markerQuad(int[] x, int[] y, int[] z, int rgb, int opacity) {
        // Every corner shares one colour and a normal pointing along negative y.
        final int colour = pack(rgb, opacity);
        final int up     = packNormal(0f, -1f, 0f);
        // Corners 0, 1, 2 and 0, 2, 3 split the quad along its 0 to 2 diagonal into two triangles.
        for (final int vertex : new int[] {0, 1, 2, 0, 2, 3}) {
            MARKERS.vertex(x[vertex], y[vertex], z[vertex], 0f, 0f,
                colour, OVERLAY, up);
        }
    }

    /**
     * Whole vertices only, since vertex always adds eight floats at a time.
     */
    int vertices() { return count / FLOATS_PER_VERTEX; }

    // Grow the array when the given number of floats does not fit.
    private void ensure(int floats) {
        if (count + floats > data.length) {
            // Doubling keeps growth amortised; the max covers a request larger than the doubled
            // array.
            data = Arrays.copyOf(data, Math.max(data.length * 2, count + floats));
        }
    }

    void vertex(float x, float y, float z, float u, float v, int colour, int info, int normal) {
        ensure(FLOATS_PER_VERTEX);
        data[count]     = x;
        data[count + 1] = y;
        data[count + 2] = z;
        data[count + 3] = u;
        data[count + 4] = v;
        // The colour, info and normal ints keep their exact bits by being stored as float bit
        // patterns; they must be read back with floatToRawIntBits, not as numbers.
        data[count + 5] = Float.intBitsToFloat(colour);
        data[count + 6] = Float.intBitsToFloat(info);
        data[count + 7] = Float.intBitsToFloat(normal);
        count += FLOATS_PER_VERTEX;
    }

    /**
     * A coloured triangle, each corner with its own RGB colour.
     *
     * @param alpha 0 for an opaque triangle, anything else for a translucent one
     * @param priority the face's priority, kept in the info word
     * @param back whether the triangle is a back face
     * @param thin whether the triangle's edges are added to the line list as well
     * @param n1 the corner's packed normal
     */
    public static void colouredFace(
        int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3,
        int rgb1, int rgb2, int rgb3, int alpha, int priority, boolean back, boolean thin,
        int n1, int n2, int n3
    ) {
        final GpuBatch target = target(alpha);
        if (target == null) return;
        // Cleared before use, so no edges are written while a shadow target is set.
        thin &= shadowTarget == null; // the wireframe belongs to the scene, not to a model’s shadow

        // Alpha 0 gives opacity 255; alpha 255 gives 0.
        final int opacity = 255 - alpha;
        // Bits 16 to 23 hold the priority and bit 24 the back flag; the low 16 bits stay free for
        // a texture or material.
        final int info = (priority & 0xFF) << 16 | (back ? 0x01000000 : 0);
        final int c1 = pack(rgb1, opacity), c2 = pack(rgb2, opacity), c3 = pack(rgb3, opacity);
        target.vertex(x1, y1, z1, 0f, 0f, c1, info, n1);
        target.vertex(x2, y2, z2, 0f, 0f, c2, info, n2);
        target.vertex(x3, y3, z3, 0f, 0f, c3, info, n3);

        // An opaque front face also adds its three edges, two vertices each.
        if (thin && alpha == 0 && !back) {
            // The pairs 1-2, 2-3 and 3-1 draw the three edges as separate line segments.
            LINES.vertex(x1, y1, z1, 0f, 0f, c1, info, n1);
            LINES.vertex(x2, y2, z2, 0f, 0f, c2, info, n2);
            LINES.vertex(x2, y2, z2, 0f, 0f, c2, info, n2);
            LINES.vertex(x3, y3, z3, 0f, 0f, c3, info, n3);
            LINES.vertex(x3, y3, z3, 0f, 0f, c3, info, n3);
            LINES.vertex(x1, y1, z1, 0f, 0f, c1, info, n1);
        }
    }

    /**
     * A coloured triangle the shader lights itself. The HSL colour, elevation and opacity travel in the
     * colour word, the ambient and diffuse light in the texture coordinate, and the material in the info
     * word next to the RELIT flag.
     *
     * @param hsl the face's HSL colour
     * @param ambient the ambient light
     * @param diffuse the diffuse light
     * @param elevation the elevation byte
     * @param material the packed material
     * @param alpha 0 for an opaque triangle, anything else for a translucent one
     */
    public static void relitFace(
        int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3,
        int hsl, int ambient, float diffuse, int elevation, int material, int alpha, int priority,
        boolean back, boolean thin, int n1, int n2, int n3
    ) {
        final GpuBatch target = target(alpha);
        if (target == null) return;
        thin &= shadowTarget == null; // the wireframe belongs to the scene, not to a model’s shadow

        // 0x04000000 is the RELIT flag; the material takes the low 16 bits, so a material above
        // 0xFFFF loses its high bits.
        final int info = (priority & 0xFF) << 16 | (back ? 0x01000000 : 0) | RELIT
                       | (material & 0xFFFF);
        // Byte 0 holds the low byte of hsl, byte 1 the next byte, byte 2 the elevation and byte 3
        // the opacity, 255 - alpha.
        final int packedColour = hsl & 0xFF | (hsl >> 8 & 0xFF) << 8
                               | (elevation & 0xFF) << 16 | (255 - alpha & 0xFF) << 24;
        // The ambient int becomes the u float and diffuse the v float, so a shader reads them as
        // light values, not texture coordinates.
        target.vertex(x1, y1, z1, ambient, diffuse, packedColour, info, n1);
        target.vertex(x2, y2, z2, ambient, diffuse, packedColour, info, n2);
        target.vertex(x3, y3, z3, ambient, diffuse, packedColour, info, n3);

        // The opaque front faces keep their edges, see colouredFace above.
        if (thin && alpha == 0 && !back) {
            LINES.vertex(x1, y1, z1, ambient, diffuse, packedColour, info, n1);
            LINES.vertex(x2, y2, z2, ambient, diffuse, packedColour, info, n2);
            LINES.vertex(x2, y2, z2, ambient, diffuse, packedColour, info, n2);
            LINES.vertex(x3, y3, z3, ambient, diffuse, packedColour, info, n3);
            LINES.vertex(x3, y3, z3, ambient, diffuse, packedColour, info, n3);
            LINES.vertex(x1, y1, z1, ambient, diffuse, packedColour, info, n1);
        }
    }

    static int packHsl(int hsl) {
        return hsl & 0xFF | (hsl >> 8 & 0xFF) << 8 | 0xFF000000;
    }

    /**
     * A textured triangle. The texture coordinates come from the texture plane given by the points p, m
     * and n; each corner carries its shade as a grey colour.
     *
     * @param texture the texture id, stored plus one in the info word
     * @param shade1 the first corner's shade
     * @param alpha 0 for an opaque triangle, anything else for a translucent one
     */
    public static void texturedFace(
        int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3,
        int px, int py, int pz, int mx, int my, int mz,
        int nx, int ny, int nz, int texture, int shade1, int shade2, int shade3, int alpha, int priority,
        boolean back, int n1, int n2, int n3
    ) {
        final GpuBatch target = target(alpha);
        if (target == null) return;
        final int opacity = 255 - alpha;
        // Texture + 1 makes id 0 store as 1, leaving 0 in the low bits for an untextured face; id
        // -1 stores as 0.
        final int info = (priority & 0xFF) << 16 | (texture + 1 & 0xFFFF) | (back ? 0x01000000 : 0);
        // PLANE is one shared instance, so this method is not thread safe and the plane must be
        // set before each triangle's vertices.
        final Plane plane = PLANE.set(px, py, pz, mx, my, mz, nx, ny, nz);
        plane.vertex(target, x1, y1, z1, packShade(shade1, opacity), info, n1);
        plane.vertex(target, x2, y2, z2, packShade(shade2, opacity), info, n2);
        plane.vertex(target, x3, y3, z3, packShade(shade3, opacity), info, n3);
    }

    // One plane is reused for every textured triangle.
    private static final Plane PLANE = new Plane();

    static final class Plane {

        private double px, py, pz, ux, uy, uz, vx, vy, vz;
        private boolean valid;

        Plane set(
            double x, double y, double z, double mx, double my, double mz, double nx, double ny, double nz
        ) {
            // The corner p is stored as the texture origin, where u and v are both 0.
            px = x; py = y; pz = z;

            // The texture axes: u is 1 at m and 0 at n, v is 1 at n and 0 at m, both 0 at the origin.
            final double e1x = mx - x, e1y = my - y, e1z = mz - z;
            final double e2x = nx - x, e2y = ny - y, e2z = nz - z;
            // c is the plane normal, e1 × e2.
            final double cx = e1y * e2z - e1z * e2y;
            final double cy = e1z * e2x - e1x * e2z;
            final double cz = e1x * e2y - e1y * e2x;

            // ia = e2 × c is perpendicular to e2 and to the normal, so its dot with any point on
            // the n edge is 0.
            final double iax = e2y * cz - e2z * cy, iay = e2z * cx - e2x * cz, iaz = e2x * cy - e2y * cx;
            final double ibx = e1z * cy - e1y * cz, iby = e1x * cz - e1z * cx, ibz = e1y * cx - e1x * cy;

            // Dividing by da = e1 · ia scales u to 1 at m; db does the same for v at n.
            final double da = e1x * iax + e1y * iay + e1z * iaz;
            final double db = e2x * ibx + e2y * iby + e2z * ibz;
            // Collinear or coincident p, m and n give a zero normal and so zero da or db; the
            // plane is then marked invalid and its old axes are ignored.
            valid = Math.abs(da) > 1e-9 && Math.abs(db) > 1e-9;
            if (valid) {
                this.ux = iax / da; this.uy = iay / da; this.uz = iaz / da;
                this.vx = ibx / db; this.vy = iby / db; this.vz = ibz / db;
            }
            return this;
        }

        /**
         * Appends the vertex with its texture coordinate on this plane; an invalid plane maps to (0, 0).
         */
        void vertex(
            GpuBatch batch, float x, float y, float z, int shade, int info, int n
        ) {
            float u = 0f, v = 0f;
            if (valid) {
                final double dx = x - px, dy = y - py, dz = z - pz;
                u = (float) (dx * ux + dy * uy + dz * uz);
                v = (float) (dx * vx + dy * vy + dz * vz);
            }
            batch.vertex(x, y, z, u, v, shade, info, n);
        }
    }

    /** Three floats, normalised, to three signed ten bit fields of one int. */
    public static int packNormal(float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        // A zero-length vector cannot be normalised and falls back to (0, 0, -1).
        if (length < 1e-6f) {
            x = 0f; y = 0f; z = -1f;
        } else {
            x /= length; y /= length; z /= length;
        }
        // Each component becomes -511 to 511 in ten bit two's complement; -1 becomes -511, stored
        // as 0x201.
        return (Math.round(x * 511f) & 0x3FF)
             | (Math.round(y * 511f) & 0x3FF) << 10
             | (Math.round(z * 511f) & 0x3FF) << 20;
    }

    // A shade as a grey colour: (127 - light) * 2 clamped to a byte, with the opacity on top.
    static int packShade(int light, int opacity) {
        // Light 0 gives 254, light 127 gives 0, and a negative light is clamped to 255.
        int s = (127 - light) * 2;
        s = s < 0 ? 0 : s > 0xFF ? 0xFF : s;
        return s | s << 8 | s << 16 | (opacity & 0xFF) << 24;
    }

    // RGB and opacity into one int, with the red in the least significant byte.
    static int pack(int rgb, int opacity) {
        // Red and blue are swapped, so 0x112233 packs as 0x332211 under the opacity byte.
        return (rgb >> 16) & 0xFF | (rgb & 0xFF00) | (rgb & 0xFF) << 16 | (opacity & 0xFF) << 24;
    }
}
