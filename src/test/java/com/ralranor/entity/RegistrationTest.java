/*
 * Loads the animation tables once, then checks that the animations, frame files, models, effect
 * graphics and particle definitions for fixed id ranges are present and consistent. The list of
 * effect graphics is shared by three tests. One checks the tables, one attaches each graphic to an
 * NPC and compares model sizes, and one checks each frame's groups against the graphic's model.
 */
package com.ralranor.entity;

import com.ralranor.entity.definitions.NPCDef;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.model.Model;
import com.ralranor.graphics.particle.ParticleDefinition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/** What the start's registration puts in the engine's tables, and the effect graphics drawn on an NPC. */
class RegistrationTest {

    private static int[] ids(int... ranges) {
        // Reads the arguments as inclusive pairs: ids(3060, 3062, 3070, 3071) gives 3060, 3061,
        // 3062, 3070, 3071, and a pair such as (30210, 30210) gives a single id. An odd last
        // argument is ignored.
        return IntStream.range(0, ranges.length / 2).flatMap(i -> IntStream.rangeClosed(ranges[2 * i], ranges[2 * i + 1])).toArray();
    }

    /**
     * 53 graphic ids in four ranges.
     */
    private static final int[] GRAPHICS = ids(3060, 3062, 3070, 3105, 3110, 3111, 3120, 3131);

    @BeforeAll
    static void start() {
        Animation.loadTables();
    }

    @Test
    void startRegistersEveryTable() {
        for (int id : ids(30110, 30111, 30120, 30180, 30190, 30196, 30200, 30205, 30210, 30210, 30220, 30221, 30230, 30253)) {
            assertNotNull(Animation.anims[id], "animation " + id);
            for (int frame : Animation.anims[id].frameIDs) {
                assertFalse(FrameReader.isNullFrame(frame), "frame of " + id);
            }
        }
        for (int file = 4990; file <= 5001; file++) {
            assertNotNull(FrameReader.animationlist[file], "frame file " + file);
        }
        for (int id : ids(199902, 199903, 199910, 199939, 199950, 199959, 199962, 199963, 199970, 199981)) {
            assertTrue(Model.getModel(id).anInt1630 > 0, "model " + id);
        }
        for (int id : GRAPHICS) {
            // Each graphic is stored under its own id.
            assertEquals(id, SpotAnim.cache[id].getId());
        }
        assertEquals(18, ParticleDefinition.cache.length);
        assertTrue(Arrays.stream(ParticleDefinition.cache).allMatch(d -> d != null && d.colors.length > 0));
    }

    @Test
    void everyEffectGraphicIsDrawnOnAnNpc() {
        NPC npc = new NPC();
        npc.desc = NPCDef.forID(14213);
        // The NPC's model with no graphic is the base that the sums below are measured against.
        int alone = npc.getRotatedModel().anInt1626;
        for (int id : GRAPHICS) {
            npc.graphic = id;
            // The middle frame of the graphic's animation is chosen.
            npc.currentAnim = SpotAnim.cache[id].animation.frameIDs.length / 2;
            // With the graphic on, the model's anInt1626 must equal the NPC's plus the graphic
            // model's, so the graphic's model is joined to the NPC's.
            assertEquals(alone + SpotAnim.cache[id].getModel().anInt1626, npc.getRotatedModel().anInt1626, "graphic " + id);
        }
    }

    /** Each frame of a graphic moves bones and fades alpha groups its model has. */
    @Test
    void effectFramesMoveWhatTheirModelsHave() {
        for (int id : GRAPHICS) {
            Model model = SpotAnim.cache[id].getModel();
            for (int frameId : SpotAnim.cache[id].animation.frameIDs) {
                FrameReader frame = FrameReader.forID(frameId);
                for (int skin : frame.skinIds) {
                    int type = frame.skinList.types[skin];
                    // Type 5 groups are looked up in the model's triangle labels and other types
                    // in its vertex labels; type 0 groups are not checked.
                    int[] labels = type == 5 ? model.triangleSkin : model.vertexSkin;
                    for (int group : type == 0 ? new int[0] : frame.skinList.labels[skin]) {
                        assertTrue(Arrays.stream(labels).anyMatch(l -> l == group), "graphic " + id + " group " + group);
                    }
                }
            }
        }
    }
}
