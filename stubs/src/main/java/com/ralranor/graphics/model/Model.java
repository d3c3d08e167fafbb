package com.ralranor.graphics.model;

import com.ralranor.client.plugins.hd.HdSettings;
import com.ralranor.content.SkinList;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.Rasterizer;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.particle.ParticleAttachment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for the game engine's 3D model (not part of this project): vertices, faces with HSL
 * colours, the animation labels, flat lighting and a plain painter's-order software render.
 * Heights grow downwards (negative Y is up). There is no game cache here: {@link #getModel} loads
 * only the models the client builds itself ({@link #customModels}); an NPC whose models are all
 * missing is drawn as a plain box sized from its definition (see {@code NPCDef}).
 */
public class Model {

    /** Sine and cosine of a 0..2047 angle times 65536: the same arrays as the rasterizer's. */
    public static final int[] SINE = Rasterizer.anIntArray1470;
    public static final int[] COSINE = Rasterizer.anIntArray1471;

    /** Told the screen position of every vertex of a model projected into the scene. */
    public interface ProjectionListener {
        void modelProjected(int uid, int id, int[] screenX, int[] screenY, int vertexCount);
    }

    public static ProjectionListener projectionListener;
    /** Faces further from the camera than this are not drawn. */
    public static int farClip = 3500;
    /** GPU path switches: relight faces in the shader, and apply {@link #gpuMaterial}. */
    public static boolean gpuRelight;
    public static boolean gpuMaterials;
    /** Models the client builds itself, by model id; each call builds a new model. */
    public static final Map<Integer, Supplier<Model>> customModels = new HashMap<>();

    /** Vertex count and the vertex X, Y (height) and Z. */
    public int anInt1626;
    public int[] anIntArray1627;
    public int[] anIntArray1628;
    public int[] anIntArray1629;
    /** Face count, the face corners, the HSL colour and the alpha (0 opaque) of each face. */
    public int anInt1630;
    public int[] faceA;
    public int[] faceB;
    public int[] faceC;
    public int[] triangleColour;
    public int[] anIntArray1639;
    /** Each face's RGB after {@link #light}; null until lit. */
    public int[] faceRgb;
    /** The animation label of each vertex and face. */
    public int[] vertexSkin;
    public int[] triangleSkin;
    /** The particle emitter of each vertex: definition index plus one, 0 for none; or null. */
    public int[] vertexParticles;
    /** The packed GPU material of each face, or null. */
    public int[] gpuMaterial;
    public int modelHeight;
    public int boundingCylinderRadius;
    public boolean rendersWithinOneTile;
    public boolean preciseHover;

    /** Vertex and face indices by label, built by {@link #createBones}. */
    private int[][] vertexGroups;
    private int[][] faceGroups;
    private int originX;
    private int originY;
    private int originZ;

    public Model(int vertexCount, int faceCount) {
        anInt1626 = vertexCount;
        anIntArray1627 = new int[vertexCount];
        anIntArray1628 = new int[vertexCount];
        anIntArray1629 = new int[vertexCount];
        anInt1630 = faceCount;
        faceA = new int[faceCount];
        faceB = new int[faceCount];
        faceC = new int[faceCount];
        triangleColour = new int[faceCount];
    }

    /** Loads model {@code id} with the particle emitters attached to it; null when there is none. */
    public static Model getModel(int id) {
        Supplier<Model> custom = customModels.get(id);
        Model model = custom == null ? null : custom.get();
        int[][] attached = ParticleAttachment.attachments.get(id);
        if (model != null && attached != null) {
            if (model.vertexParticles == null) {
                model.vertexParticles = new int[model.anInt1626];
            }
            for (int[] pair : attached) {
                model.vertexParticles[pair[0]] = pair[1] + 1;
            }
        }
        return model;
    }

    /** Paints the faces of colour {@code from} in colour {@code to}. */
    public void recolour(int from, int to) {
        for (int f = 0; f < anInt1630; f++) {
            if (triangleColour[f] == from) {
                triangleColour[f] = to;
            }
        }
    }

    /**
     * A copy whose vertices can be transformed without touching {@code model}. Colours, alphas and
     * lit colours are shared with it when the flag says they will not be changed, else copied.
     */
    public Model(boolean shareColours, boolean shareAlpha, boolean shareLight, Model model) {
        anInt1626 = model.anInt1626;
        anIntArray1627 = model.anIntArray1627.clone();
        anIntArray1628 = model.anIntArray1628.clone();
        anIntArray1629 = model.anIntArray1629.clone();
        anInt1630 = model.anInt1630;
        faceA = model.faceA;
        faceB = model.faceB;
        faceC = model.faceC;
        triangleColour = shareColours ? model.triangleColour : model.triangleColour.clone();
        anIntArray1639 = shareAlpha || model.anIntArray1639 == null ? model.anIntArray1639 : model.anIntArray1639.clone();
        faceRgb = shareLight || model.faceRgb == null ? model.faceRgb : model.faceRgb.clone();
        vertexSkin = model.vertexSkin;
        triangleSkin = model.triangleSkin;
        vertexParticles = model.vertexParticles;
        gpuMaterial = model.gpuMaterial;
        bounds();
    }

    /** The models (null entries skipped) joined into one; a joined model is not animated again. */
    public Model(Model[] models) {
        this(count(models, true), count(models, false));
        int v = 0;
        int f = 0;
        boolean alpha = false;
        boolean lit = true;
        boolean materials = false;
        boolean particles = false;
        for (Model m : models) {
            if (m != null) {
                alpha |= m.anIntArray1639 != null;
                lit &= m.faceRgb != null;
                materials |= m.gpuMaterial != null;
                particles |= m.vertexParticles != null;
            }
        }
        vertexParticles = particles ? new int[anInt1626] : null;
        anIntArray1639 = alpha ? new int[anInt1630] : null;
        faceRgb = lit ? new int[anInt1630] : null;
        gpuMaterial = materials ? new int[anInt1630] : null;
        for (Model m : models) {
            if (m == null) {
                continue;
            }
            System.arraycopy(m.anIntArray1627, 0, anIntArray1627, v, m.anInt1626);
            System.arraycopy(m.anIntArray1628, 0, anIntArray1628, v, m.anInt1626);
            System.arraycopy(m.anIntArray1629, 0, anIntArray1629, v, m.anInt1626);
            for (int i = 0; i < m.anInt1630; i++) {
                faceA[f + i] = m.faceA[i] + v;
                faceB[f + i] = m.faceB[i] + v;
                faceC[f + i] = m.faceC[i] + v;
            }
            System.arraycopy(m.triangleColour, 0, triangleColour, f, m.anInt1630);
            copyRange(m.anIntArray1639, anIntArray1639, f, m.anInt1630);
            copyRange(m.faceRgb, faceRgb, f, m.anInt1630);
            copyRange(m.gpuMaterial, gpuMaterial, f, m.anInt1630);
            copyRange(m.vertexParticles, vertexParticles, v, m.anInt1626);
            v += m.anInt1626;
            f += m.anInt1630;
        }
        bounds();
    }

    private static int count(Model[] models, boolean vertices) {
        int n = 0;
        for (Model m : models) {
            n += m == null ? 0 : vertices ? m.anInt1626 : m.anInt1630;
        }
        return n;
    }

    private static void copyRange(int[] from, int[] to, int at, int count) {
        if (from != null && to != null) {
            System.arraycopy(from, 0, to, at, count);
        }
    }

    public void translate(int x, int y, int z) {
        for (int i = 0; i < anInt1626; i++) {
            anIntArray1627[i] += x;
            anIntArray1628[i] += y;
            anIntArray1629[i] += z;
        }
        bounds();
    }

    /** Scales by n/128: X and Z across, Y up. */
    public void scaleT(int scaleX, int scaleZ, int scaleY) {
        for (int i = 0; i < anInt1626; i++) {
            anIntArray1627[i] = anIntArray1627[i] * scaleX / 128;
            anIntArray1628[i] = anIntArray1628[i] * scaleY / 128;
            anIntArray1629[i] = anIntArray1629[i] * scaleZ / 128;
        }
        bounds();
    }

    /** Groups the vertices and faces by their animation label. */
    public void createBones() {
        vertexGroups = groups(vertexSkin);
        faceGroups = groups(triangleSkin);
    }

    private static int[][] groups(int[] labels) {
        if (labels == null) {
            return null;
        }
        int max = -1;
        for (int label : labels) {
            max = Math.max(max, label);
        }
        int[][] groups = new int[max + 1][];
        int[] sizes = new int[max + 1];
        for (int label : labels) {
            if (label >= 0) {
                sizes[label]++;
            }
        }
        for (int g = 0; g <= max; g++) {
            groups[g] = new int[sizes[g]];
            sizes[g] = 0;
        }
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] >= 0) {
                groups[labels[i]][sizes[labels[i]]++] = i;
            }
        }
        return groups;
    }

    /** Applies an animation frame to the grouped vertices; an unknown frame changes nothing. */
    public void applyTransform(int frameId) {
        applyTransform(frameId, null);
    }

    /** The same, moving only the given labels (all when null). */
    public void applyTransform(int frameId, int[] only) {
        FrameReader frame = FrameReader.forID(frameId);
        if (frame == null || vertexGroups == null) {
            return;
        }
        SkinList skins = frame.skinList;
        originX = originY = originZ = 0;
        for (int step = 0; step < frame.skinIds.length; step++) {
            int skin = frame.skinIds[step];
            int type = skins.types[skin];
            int[] labels = type == 0 || only == null ? skins.labels[skin]
                    : Arrays.stream(skins.labels[skin]).filter(l -> Arrays.stream(only).anyMatch(o -> o == l)).toArray();
            transform(type, labels, frame.dx[step], frame.dy[step], frame.dz[step]);
        }
        bounds();
    }

    private void transform(int type, int[] labels, int dx, int dy, int dz) {
        if (type == 5) {
            for (int label : labels) {
                if (faceGroups != null && label < faceGroups.length && anIntArray1639 != null) {
                    for (int f : faceGroups[label]) {
                        anIntArray1639[f] = Math.max(0, Math.min(255, anIntArray1639[f] + dx * 8));
                    }
                }
            }
            return;
        }
        int count = 0;
        int sx = 0, sy = 0, sz = 0;
        for (int label : labels) {
            if (label >= vertexGroups.length) {
                continue;
            }
            for (int v : vertexGroups[label]) {
                if (type == 0) {
                    sx += anIntArray1627[v];
                    sy += anIntArray1628[v];
                    sz += anIntArray1629[v];
                    count++;
                } else if (type == 1) {
                    anIntArray1627[v] += dx;
                    anIntArray1628[v] += dy;
                    anIntArray1629[v] += dz;
                } else if (type == 2) {
                    turn(v, dx & 2047, dy & 2047, dz & 2047);
                } else if (type == 3) {
                    anIntArray1627[v] = originX + (anIntArray1627[v] - originX) * dx / 128;
                    anIntArray1628[v] = originY + (anIntArray1628[v] - originY) * dy / 128;
                    anIntArray1629[v] = originZ + (anIntArray1629[v] - originZ) * dz / 128;
                }
            }
        }
        if (type == 0) {
            originX = dx + (count > 0 ? sx / count : 0);
            originY = dy + (count > 0 ? sy / count : 0);
            originZ = dz + (count > 0 ? sz / count : 0);
        }
    }

    /** Turns one vertex about the origin: roll about Z, then pitch about X, then yaw about Y. */
    private void turn(int v, int pitch, int yaw, int roll) {
        int x = anIntArray1627[v] - originX;
        int y = anIntArray1628[v] - originY;
        int z = anIntArray1629[v] - originZ;
        int t = y * SINE[roll] + x * COSINE[roll] >> 16;
        y = y * COSINE[roll] - x * SINE[roll] >> 16;
        x = t;
        t = y * COSINE[pitch] - z * SINE[pitch] >> 16;
        z = y * SINE[pitch] + z * COSINE[pitch] >> 16;
        y = t;
        t = z * SINE[yaw] + x * COSINE[yaw] >> 16;
        z = z * COSINE[yaw] - x * SINE[yaw] >> 16;
        x = t;
        anIntArray1627[v] = x + originX;
        anIntArray1628[v] = y + originY;
        anIntArray1629[v] = z + originZ;
    }

    /**
     * Lights each face flat: {@code ambient} plus {@code contrast} scaled by how squarely the face
     * turns to the light (x, y, z), as a lightness out of 128. The direction goes through the HD
     * plugin's shared sun. This stand-in shades flat whatever {@code flat} asks.
     */
    public void light(int ambient, int contrast, int x, int y, int z, boolean flat) {
        int[] dir = HdSettings.entityLight(x, y, z);
        double length = Math.sqrt((double) dir[0] * dir[0] + (double) dir[1] * dir[1] + (double) dir[2] * dir[2]);
        if (faceRgb == null) {
            faceRgb = new int[anInt1630];
        }
        for (int f = 0; f < anInt1630; f++) {
            int a = faceA[f], b = faceB[f], c = faceC[f];
            long ux = anIntArray1627[b] - anIntArray1627[a], uy = anIntArray1628[b] - anIntArray1628[a], uz = anIntArray1629[b] - anIntArray1629[a];
            long vx = anIntArray1627[c] - anIntArray1627[a], vy = anIntArray1628[c] - anIntArray1628[a], vz = anIntArray1629[c] - anIntArray1629[a];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double n = Math.sqrt(nx * nx + ny * ny + nz * nz) * length;
            double facing = n == 0 ? 0 : Math.max(0, (nx * dir[0] + ny * dir[1] + nz * dir[2]) / n);
            int hsl = triangleColour[f];
            int lightness = (int) ((hsl & 127) * (ambient + contrast * facing / 8) / 128);
            faceRgb[f] = Rasterizer.hslToRgb[(hsl & 0xFF80) | Math.max(2, Math.min(126, lightness))];
        }
    }

    /**
     * Draws the model alone into the drawing area: turned by roll, then yaw, moved by (x, y, z)
     * and then tilted by pitch, projected about the rasterizer's view centre.
     */
    public void renderSingle(int yaw, int roll, int pitch, int x, int y, int z) {
        int[] sx = new int[anInt1626];
        int[] sy = new int[anInt1626];
        int[] depth = new int[anInt1626];
        for (int v = 0; v < anInt1626; v++) {
            int vx = anIntArray1627[v], vy = anIntArray1628[v], vz = anIntArray1629[v];
            int t = vy * SINE[roll] + vx * COSINE[roll] >> 16;
            vy = vy * COSINE[roll] - vx * SINE[roll] >> 16;
            vx = t;
            t = vz * SINE[yaw] + vx * COSINE[yaw] >> 16;
            vz = vz * COSINE[yaw] - vx * SINE[yaw] >> 16;
            vx = t + x;
            vy += y;
            vz += z;
            t = (int) ((long) vy * COSINE[pitch] - (long) vz * SINE[pitch] >> 16);
            vz = (int) ((long) vy * SINE[pitch] + (long) vz * COSINE[pitch] >> 16);
            vy = t;
            depth[v] = vz;
            if (vz >= 50) {
                sx[v] = Rasterizer.textureInt1 + (vx << 9) / vz;
                sy[v] = Rasterizer.textureInt2 + (vy << 9) / vz;
            }
        }
        Integer[] order = new Integer[anInt1630];
        for (int f = 0; f < anInt1630; f++) {
            order[f] = f;
        }
        Arrays.sort(order, (p, q) -> Integer.compare(depth[faceA[q]] + depth[faceB[q]] + depth[faceC[q]],
                depth[faceA[p]] + depth[faceB[p]] + depth[faceC[p]]));
        for (int f : order) {
            int a = faceA[f], b = faceB[f], c = faceC[f];
            if (depth[a] < 50 || depth[b] < 50 || depth[c] < 50 || (depth[a] + depth[b] + depth[c]) / 3 > farClip) {
                continue;
            }
            int alpha = anIntArray1639 == null ? 0 : anIntArray1639[f] & 0xFF;
            int rgb = faceRgb != null ? faceRgb[f] : Rasterizer.hslToRgb[triangleColour[f] & 0xFFFF];
            fillTriangle(sx[a], sy[a], sx[b], sy[b], sx[c], sy[c], rgb, 256 - alpha, (depth[a] + depth[b] + depth[c]) / 3f);
        }
    }

    /** Fills a triangle inside the clip, blended at {@code opacity} of 256; scene faces record their depth. */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int rgb, int opacity, float depth) {
        long area = (long) (x2 - x1) * (y3 - y1) - (long) (x3 - x1) * (y2 - y1);
        if (area == 0 || Rasterizer.skipDraw) {
            return;
        }
        int left = Math.max(DrawingArea.clipLeft, Math.min(x1, Math.min(x2, x3)));
        int right = Math.min(DrawingArea.clipRight - 1, Math.max(x1, Math.max(x2, x3)));
        int top = Math.max(DrawingArea.clipTop, Math.min(y1, Math.min(y2, y3)));
        int bottom = Math.min(DrawingArea.clipBottom - 1, Math.max(y1, Math.max(y2, y3)));
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                long w1 = (long) (x2 - x1) * (y - y1) - (long) (y2 - y1) * (x - x1);
                long w2 = (long) (x3 - x2) * (y - y2) - (long) (y3 - y2) * (x - x2);
                long w3 = (long) (x1 - x3) * (y - y3) - (long) (y1 - y3) * (x - x3);
                if (area > 0 ? w1 >= 0 && w2 >= 0 && w3 >= 0 : w1 <= 0 && w2 <= 0 && w3 <= 0) {
                    int i = x + y * DrawingArea.width;
                    DrawingArea.pixels[i] = opacity >= 256 ? rgb : DrawingArea.blend(DrawingArea.pixels[i], rgb, opacity);
                    if (Rasterizer.aBoolean1464) {
                        DrawingArea.depthBuffer[i] = depth;
                    }
                }
            }
        }
    }

    /** Height above the ground (heights grow downwards) and the widest horizontal reach. */
    private void bounds() {
        int top = 0;
        int radius = 0;
        for (int v = 0; v < anInt1626; v++) {
            top = Math.min(top, anIntArray1628[v]);
            int x = anIntArray1627[v], z = anIntArray1629[v];
            radius = Math.max(radius, (int) Math.sqrt((double) x * x + (double) z * z));
        }
        modelHeight = -top;
        boundingCylinderRadius = radius;
    }
}
