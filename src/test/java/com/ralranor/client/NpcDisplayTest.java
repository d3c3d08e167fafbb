/*
 * Launches a client, waits for loading, and feeds it hand-built NPC update and animation packets,
 * then checks the NPC slots, their definitions, the pixels drawn and the animation state. A
 * projection listener set in start stores each projected model's screen box in box, and the
 * drawing test uses it to bound its pixel search. stop removes the listener and restores the zoom
 * and plugins, which are static and would otherwise affect later tests.
 */
package com.ralranor.client;

import com.ralranor.entity.NPC;
import com.ralranor.entity.definitions.NPCDef;
import com.ralranor.entity.definitions.OrcHorde;
import com.ralranor.entity.definitions.SecondaryPets;
import com.ralranor.entity.definitions.SpiderBrood;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.model.Model;
import com.ralranor.util.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NPCs the server shows (packet 65), from the client's start: drawn, named (a nameless one is not labelled), sized and animated. */
class NpcDisplayTest {

    /**
     * 25 ids: 14208 to 14211, 14213 to 14220 and 14223 to 14235, leaving out 14212, 14221 and
     * 14222.
     */
    private static final int[] IDS = IntStream.concat(IntStream.rangeClosed(14208, 14211),
            IntStream.concat(IntStream.rangeClosed(14213, 14220), IntStream.rangeClosed(14223, 14235))).toArray();

    @TempDir
    Path config;
    Client client;
    /** The screen box [minX, minY, maxX, maxY] of the last model projected. */
    int[] box;

    @BeforeEach
    void start() throws InterruptedException {
        client = Client.launch(config.toString());
        do {
            client.cycle();
        } while (client.loadRow >= 0);
        client.cycle();
        Thread.sleep(1000);
        client.cycle();
        // Each projection replaces box, so after a cycle it holds the last model drawn; its min
        // and max over xs and ys give [minX, minY, maxX, maxY].
        Model.projectionListener = (uid, id, xs, ys, count) -> box = new int[]{
                Arrays.stream(xs).min().getAsInt(), Arrays.stream(ys).min().getAsInt(),
                Arrays.stream(xs).max().getAsInt(), Arrays.stream(ys).max().getAsInt()};
    }

    @AfterEach
    void stop() {
        Model.projectionListener = null;
        // clientZoom is static, so it goes back to 600 after a test moves the camera.
        Client.clientZoom = 600;
        Client.getPluginManager().stopPlugins();
    }

    private void npcPacket(int index, int id, int tileX, int tileY) {
        // The index fills the top 18 (NPC_BITS) bits of three bytes.
        Stream in = new Stream(new byte[]{(byte) (index >> 10), (byte) (index >> 2), (byte) (index << 6), (byte) (id >> 8), (byte) id, 0, (byte) tileX, 0, (byte) tileY});
        client.handlePacket(Client.NPC_UPDATE, in);
    }

    @Test
    void eachCustomNpcIsShownDrawnWithItsNameAndRemoved() {
        // The camera is fixed before the empty ground is captured, so each NPC frame is compared
        // with the same view.
        client.setBenchmarkCamera(0, 400, 2400);
        client.cycle();
        int[] ground = client.gameScreen.myPixels.clone();
        int orcHeight = 0;
        for (int i = 0; i < IDS.length; i++) {
            // Every NPC goes to tile 52, 53 and is removed at the end of its round, so exactly one
            // is local at a time.
            npcPacket(i, IDS[i], 52, 53);
            box = null;
            client.cycle();
            NPC npc = client.getNpc(i);
            NPCDef def = NPCDef.forID(IDS[i]);
            assertSame(def, npc.desc);
            assertEquals(def.squaresNeeded, npc.boundDim);
            assertEquals(1, client.getLocalNpcCount());
            int changed = 0;
            boolean label = false;
            // The search reaches 60 px to each side and 30 px above the model's box to catch the
            // name label, clamped to the 512 x 334 view; only pixels inside the box count as
            // changed.
            for (int y = Math.max(0, box[1] - 30); y <= Math.min(333, box[3]); y++) {
                for (int x = Math.max(0, box[0] - 60); x <= Math.min(511, box[2] + 60); x++) {
                    int rgb = client.gameScreen.myPixels[x + y * 512];
                    label |= (rgb & 0xFFFFFF) == 0xFFFF00;
                    changed += y >= box[1] && x >= box[0] && x <= box[2] && rgb != ground[x + y * 512] ? 1 : 0;
                }
            }
            assertTrue(changed > 20, "model of " + IDS[i]);
            assertEquals(def.name != null, label, "name of " + IDS[i]);
            // The pet's check uses the warrior's height, so WARRIOR must come before
            // SecondaryPets.FIRST in IDS.
            if (IDS[i] == OrcHorde.WARRIOR) {
                orcHeight = box[3] - box[1];
            } else if (IDS[i] == SecondaryPets.FIRST) {
                assertTrue(box[3] - box[1] < orcHeight / 2, "the pet is smaller than its orc");
            }
            // Id 65535 in a slot removes its NPC, leaving the slot empty and the local count at 0.
            npcPacket(i, 65535, 0, 0);
            assertNull(client.getNpc(i));
            assertEquals(0, client.getLocalNpcCount());
        }
    }

    @Test
    void aSpiderStandsThenWalksToItsNewTile() {
        NPCDef spider = NPCDef.forID(SpiderBrood.VENOM);
        npcPacket(7, SpiderBrood.VENOM, 52, 58);
        client.cycle();
        NPC npc = client.getNpc(7);
        assertEquals(spider.standAnim, npc.forcedAnim);
        npcPacket(7, SpiderBrood.VENOM, 53, 58);
        // Moving one tile east makes the NPC walk; the pose taken from the model must differ after
        // one more cycle.
        client.cycle();
        assertEquals(spider.walkAnim, npc.forcedAnim);
        int[] pose = npc.getRotatedModel().anIntArray1628;
        client.cycle();
        assertFalse(Arrays.equals(pose, npc.getRotatedModel().anIntArray1628), "walk frames");
        for (int f = 0; f < 40; f++) {
            client.cycle();
        }
        // 40 cycles are enough to arrive: 128 units per tile plus 64 for the tile's centre, 53 *
        // 128 + 64 = 6848.
        assertEquals(53 * 128 + 64, npc.x);
        assertEquals(spider.standAnim, npc.forcedAnim);
    }

    /** Packet 104: animation and delay, graphic, height and delay on NPC {@code index}. */
    private void animationPacket(int index, int anim, int delay, int graphic, int height, int graphicDelay) {
        // Same 18-bit index as npcPacket, then anim in two bytes, delay in one, graphic in two,
        // and height and graphicDelay each as a zero high byte and a low byte.
        client.handlePacket(Client.NPC_ANIMATION, new Stream(new byte[]{(byte) (index >> 10), (byte) (index >> 2), (byte) (index << 6),
                (byte) (anim >> 8), (byte) anim, (byte) delay, (byte) (graphic >> 8), (byte) graphic, 0, (byte) height, 0, (byte) graphicDelay}));
    }

    @Test
    void theServerStartsAnimationsAndGraphicsOnNpcs() {
        npcPacket(1, SpiderBrood.VENOM, 52, 55);
        npcPacket(2, SpiderBrood.FROST, 49, 55);
        // An unknown id sent to slot 2 leaves the frost spider there; the final assertion checks
        // that it has not moved.
        npcPacket(2, 14000, 60, 60);
        client.cycle();
        NPC venom = client.getNpc(1), frost = client.getNpc(2);
        // The standing model's anInt1626 is the baseline; the acid graphic must raise it and
        // clearing both must bring it back.
        int standing = venom.getRotatedModel().anInt1626;
        animationPacket(1, SpiderBrood.ANIM_BITE, 0, SpiderBrood.GFX_ACID, 0, 0);
        animationPacket(2, SpiderBrood.ANIM_CAST, 0, 65535, 0, 0);
        client.cycle();
        assertEquals(SpiderBrood.ANIM_BITE, venom.anim);
        assertEquals(SpiderBrood.ANIM_CAST, frost.anim);
        assertTrue(venom.getRotatedModel().anInt1626 > standing, "the graphic joins the model");
        // A second request with ids 12345 and 9999 leaves the cast running and the frost spider
        // still without a graphic.
        animationPacket(2, 12345, 0, 9999, 0, 0);
        assertEquals(SpiderBrood.ANIM_CAST, frost.anim);
        assertEquals(-1, frost.graphic);
        // 65535 for both animation and graphic clears them, so anim becomes -1.
        animationPacket(1, 65535, 0, 65535, 0, 0);
        client.cycle();
        assertEquals(-1, venom.anim);
        assertEquals(venom.getRotatedModel().anInt1626, standing);
        assertEquals(SpiderBrood.ANIM_CAST, frost.anim);
        assertEquals(49 * 128 + 64, frost.x, "an unknown NPC id does not move the NPC in its slot");
    }

    @Test
    void aStartedAnimationEndsAfterItsDelayAndStepsAndTheNpcStandsAgain() {
        npcPacket(1, SpiderBrood.VENOM, 52, 55);
        client.cycle();
        NPC npc = client.getNpc(1);
        animationPacket(1, SpiderBrood.ANIM_BITE, 3, SpiderBrood.GFX_ACID, 0, 3);
        Animation bite = Animation.anims[SpiderBrood.ANIM_BITE];
        int frames = 0;
        // Counts cycles until the animation ends, capped at 1000 so a stuck animation fails the
        // assertion below instead of hanging.
        while (npc.anim != -1 && frames < 1000) {
            client.cycle();
            frames++;
        }
        // The expected count is the delay of 3 plus each frame lasting delays[0] + 1 cycles; 5
        // frames with delays[0] = 2 give 3 + 5 * 3 = 18.
        assertEquals(3 + bite.frameIDs.length * (bite.delays[0] + 1), frames);
        assertEquals(-1, npc.graphic);
        assertEquals(NPCDef.forID(SpiderBrood.VENOM).standAnim, npc.forcedAnim);
    }
}
