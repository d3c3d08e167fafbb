package com.ralranor.graphics.gpu;

import com.ralranor.graphics.model.Model;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Which material a model's faces get on the GPU pipeline, by the model's id or name. Every rule lists
 * bands of the 16 bit HSL face colour and the gloss, glow and shine of the faces in each band. The
 * rules are read from hd/materials.json.
 */
public final class GpuMaterials {

    public enum Kind {
        ITEM("items"),
        NPC("npcs"),
        OBJECT("objects"),
        GRAPHIC("graphics");

        // The kind's array in the json.
        final String key;

        Kind(String key) {
            this.key = key;
        }
    }

    /** One band of hues and the material its triangles get. */
    private static final class Part {
        /**
         * The defaults cover the whole 16 bit HSL range: light 0 to 127, saturation 0 to 7, hue 0
         * to 63.
         */
        int minLight = 0, maxLight = 127;
        int minSat = 0, maxSat = 7;
        int hueMin = 0, hueMax = 63;
        int packed;

        boolean matches(int hsl) {
            final int hue   = hsl >> 10 & 0x3F;
            final int sat   = hsl >> 7 & 0x7;
            final int light = hsl & 0x7F;
            // A band with hueMin above hueMax wraps around; [60, 3] matches hues 60 to 63 and 0 to
            // 3.
            final boolean inHue = hueMin <= hueMax ? hue >= hueMin && hue <= hueMax
                                                   : hue >= hueMin || hue <= hueMax;
            return inHue && sat >= minSat && sat <= maxSat && light >= minLight && light <= maxLight;
        }
    }

    /** One rule from the json: which models it covers and the materials of its bands. */
    private static final class Rule {
        String name;
        final Set<Integer> ids = new HashSet<>();
        final List<String> words = new ArrayList<>();
        final List<String> with = new ArrayList<>();
        boolean all;
        final List<Part> parts = new ArrayList<>();

        boolean matches(int id, String lower) {
            // Any listed id or the all flag matches on its own; otherwise a name must hold one of
            // words and, if with is not empty, one of with too.
            return ids.contains(id) || all
                || lower != null && anyWord(lower, words)
                    && (with.isEmpty() || anyWord(lower, with));
        }
    }

    private static final List<List<Rule>> RULES = new ArrayList<>();
    private static boolean loaded;

    private GpuMaterials() { }

    /**
     * Give a model the material of the first rule its id or name matches. Models without a rule get none.
     */
    public static void apply(Model model, Kind kind, int id, String name) {
        if (model == null) return;
        try {
            load();
            Rule hit = null;
            final String lower = name == null ? null : name.toLowerCase(Locale.ROOT);
            // Rules are tried in json order, so an earlier rule wins over a later one.
            for (final Rule rule : RULES.get(kind.ordinal())) {
                if (rule.matches(id, lower)) { hit = rule; break; }
            }
            // A model matching no rule, or whose faces all pack to zero, ends with a null
            // material.
            model.gpuMaterial = hit == null ? null : faces(model, hit);
        } catch (RuntimeException ignored) {
            // A model whose material cannot be worked out gets none.
            model.gpuMaterial = null;
        }
    }

    /** The packed material of every face; each face gets the first band that matches. */
    private static int[] faces(Model model, Rule rule) {
        final int count = model.anInt1630;
        final int[] colours = model.triangleColour;
        if (colours == null) return null;
        final int[] packed = new int[count];
        // A mesh whose faces all pack to zero gets no material array.
        boolean any = false;
        // Faces beyond the colour array's length stay zero.
        for (int face = 0; face < count && face < colours.length; face++) {
            final int hsl = colours[face];
            // Colours outside 0 to 0xFFFF are skipped and keep material 0.
            if (hsl < 0 || hsl > 0xFFFF) continue;
            for (final Part part : rule.parts) {
                if (part.matches(hsl)) {
                    packed[face] = part.packed;
                    any |= part.packed != 0;
                    break;
                }
            }
        }
        return any ? packed : null;
    }

    // A word matches only where it starts and ends at a boundary, so key does not hit on hockey stick.
    private static boolean anyWord(String name, List<String> words) {
        for (final String word : words) {
            // Every occurrence is tried, so a word inside another word does not hide a later
            // whole-word match.
            for (int at = name.indexOf(word); at >= 0; at = name.indexOf(word, at + 1)) {
                final boolean left = at == 0 || !Character.isLetterOrDigit(name.charAt(at - 1));
                final int end = at + word.length();
                final boolean right = end == name.length() || !Character.isLetterOrDigit(name.charAt(end));
                if (left && right) return true;
            }
        }
        return false;
    }

    /**
     * Pack gloss, glow and shine into 16 bits: two 6 bit values and a 4 bit exponent mapping 8 up to
     * 128. No gloss and no glow pack to zero.
     */
    static int pack(double gloss, double glow, double shine) {
        final int glossBits = (int) Math.round(Math.max(0, Math.min(1, gloss)) * 63);
        final int glowBits = (int) Math.round(Math.max(0, Math.min(1, glow)) * 63);
        // The exponent is 4 × log2(shine / 8): 8 gives 0, 32 gives 8, 128 gives 16, which the
        // clamp below cuts to 15.
        final int sExp = (int) Math.round(Math.log(Math.max(8, Math.min(128, shine)) / 8) / Math.log(2) * 4);
        // Gloss sits in bits 0 to 5, glow in bits 6 to 11 and the exponent in 12 to 15, so the
        // result fits the 16 bit material field of the info word.
        return glossBits == 0 && glowBits == 0 ? 0 : glossBits | glowBits << 6 | Math.max(0, Math.min(15, sExp)) << 12;
    }

    private static synchronized void load() {
        if (loaded) return;
        // Set before reading, so a missing or broken file is not retried and every kind keeps its
        // empty list.
        loaded = true;
        // One list per Kind in ordinal order, so RULES.get(kind.ordinal()) is always valid once
        // loaded.
        for (int k = 0; k < Kind.values().length; k++) {
            RULES.add(new ArrayList<>());
        }
        int count = 0;
        try (InputStream in = GpuMaterials.class.getResourceAsStream("/hd/materials.json")) {
            if (in == null) {
                System.out.println("[GPU] No hd/materials.json; no materials");
                return;
            }
            final JsonObject root = new JsonParser()
                .parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (final Kind kind : Kind.values()) {
                if (!root.has(kind.key)) continue;
                for (final JsonElement element : root.getAsJsonArray(kind.key)) {
                    RULES.get(kind.ordinal()).add(rule(element.getAsJsonObject()));
                    count++;
                }
            }
        } catch (final Exception ex) {
            System.out.println("[GPU] hd/materials.json could not be read: " + ex);
        }
        System.out.println("[GPU] Materials: " + count + " rules");
    }

    private static Rule rule(JsonObject o) {
        final Rule rule = new Rule();
        rule.name = o.has("name") ? o.get("name").getAsString() : "";
        rule.all = o.has("all") && o.get("all").getAsBoolean();
        for (final JsonElement e : array(o, "ids"))   rule.ids.add(e.getAsInt());
        for (final JsonElement e : array(o, "words")) rule.words.add(e.getAsString().toLowerCase(Locale.ROOT));
        for (final JsonElement e : array(o, "with"))  rule.with.add(e.getAsString().toLowerCase(Locale.ROOT));
        final JsonArray parts = array(o, "parts");
        // A rule without a parts array is read as one band from its own fields.
        if (parts.size() == 0) rule.parts.add(part(o));
        else for (final JsonElement e : parts) rule.parts.add(part(e.getAsJsonObject()));
        return rule;
    }

    private static Part part(JsonObject o) {
        final Part part = new Part();
        if (o.has("hue")) {
            final JsonArray hue = o.getAsJsonArray("hue");
            // Only the first two entries are read; fewer than two throws while loading.
            part.hueMin = hue.get(0).getAsInt();
            part.hueMax = hue.get(1).getAsInt();
        }
        part.minLight = o.has("minLight") ? o.get("minLight").getAsInt() : part.minLight;
        part.maxLight = o.has("maxLight") ? o.get("maxLight").getAsInt() : part.maxLight;
        part.minSat   = o.has("minSat") ? o.get("minSat").getAsInt() : part.minSat;
        part.maxSat   = o.has("maxSat") ? o.get("maxSat").getAsInt() : part.maxSat;
        part.packed = pack(
            o.has("gloss") ? o.get("gloss").getAsDouble() : 0,
            o.has("glow") ? o.get("glow").getAsDouble() : 0,
            o.has("shine") ? o.get("shine").getAsDouble() : 32);
        return part;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }
}
