package com.ralranor.entity;

import com.ralranor.entity.definitions.NPCDef;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.model.Model;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/** The custom NPC ids through {@code NPCDef.forID} and an NPC's model. */
class CustomNpcTest {

    private static final int[] IDS = IntStream.concat(IntStream.of(14208, 14209, 14210, 14211),
            IntStream.concat(IntStream.rangeClosed(14213, 14220), IntStream.rangeClosed(14223, 14235))).toArray();

    @BeforeAll
    static void start() {
        Animation.loadTables();
    }

    private static Model draw(NPCDef def, int anim, int frame) {
        NPC npc = new NPC();
        npc.desc = def;
        npc.idleAnim = def.standAnim;
        npc.forcedAnim = anim;
        npc.currentForcedAnimFrame = frame;
        return npc.getRotatedModel();
    }

    @Test
    void everyCustomIdHasItsDefinitionAndIsDrawn() {
        for (int id : IDS) {
            NPCDef def = NPCDef.forID(id);
            assertTrue(def.standAnim >= 0 && def.walkAnim >= 0, "anims of " + id);
            assertNotNull(draw(def, -1, 0), "model of " + id);
        }
        NPCDef brute = NPCDef.forID(14220);
        assertEquals("Orc Brute", brute.name);
        assertEquals(360, brute.combatLevel);
        assertEquals(2, brute.squaresNeeded);
        assertEquals(300, draw(brute, -1, 0).modelHeight, "two tiles high at 150/128");
        NPCDef shardling = NPCDef.forID(14209);
        assertEquals("Vorthar Shardling", shardling.name);
        assertEquals(180, shardling.combatLevel);
        assertEquals(4, NPCDef.forID(14225).squaresNeeded);
        assertNull(NPCDef.forID(14212));
    }

    @Test
    void spidersStandAndWalkByTheirFrames() {
        for (int id = 14213; id <= 14216; id++) {
            NPCDef def = NPCDef.forID(id);
            int[] rest = draw(def, -1, 0).anIntArray1628;
            assertFalse(Arrays.equals(rest, draw(def, def.standAnim, 5).anIntArray1628), "stand " + id);
            assertFalse(Arrays.equals(rest, draw(def, def.walkAnim, 5).anIntArray1628), "walk " + id);
        }
    }

    @Test
    void aPetShowsItsNameAndShrinks() {
        NPCDef pet = NPCDef.forID(14226);
        NPCDef orc = NPCDef.forID(14217);
        assertEquals("Grunt", pet.name);
        assertEquals(0, pet.combatLevel);
        assertEquals(1, pet.squaresNeeded);
        assertEquals(46, pet.sizeXZ);
        assertEquals(orc.standAnim, pet.standAnim);
        assertEquals(draw(orc, -1, 0).modelHeight * 36 / 100, draw(pet, -1, 0).modelHeight);
        NPCDef hatchling = NPCDef.forID(14232);
        assertEquals("Venomfang Hatchling", hatchling.name);
        assertTrue(draw(hatchling, -1, 0).modelHeight < draw(NPCDef.forID(14213), -1, 0).modelHeight / 3);
    }
}
