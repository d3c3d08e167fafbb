package com.ralranor.graphics.sprite;

import com.ralranor.entity.definitions.ItemDef;
import com.ralranor.entity.definitions.OrcHorde;
import com.ralranor.graphics.DrawingArea;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The sprite art that works without the client: chat picture tags and the frame's tiled edges. */
class SpriteArtTest {

    /** An item tag shrinks the item's 32x32 picture into the middle of a 14x14 icon, outlined. */
    @Test
    void itemTagShowsTheItemPicture() {
        ItemDef def = new ItemDef();
        def.sprite = new Sprite(32, 32);
        for (int y = 4; y < 14; y++) {
            for (int x = 2; x < 22; x++) {
                def.sprite.myPixels[x + y * 32] = 0xC03020;
            }
        }
        ItemDef.cache.put(4151, def);
        Sprite icon = ChatItemIcons.forTag("item=4151");
        assertNotNull(icon);
        assertEquals(ChatItemIcons.SIZE, icon.myWidth);
        // 20 x 10 scales to 12 x 6, centred: columns 1-12, rows 4-9, an outline of 1 around it.
        assertEquals(0xC03020, icon.myPixels[7 + 7 * 14]);
        assertEquals(1, icon.myPixels[7 + 3 * 14]);
        assertEquals(0, icon.myPixels[7 + 1 * 14]);
    }

    /** An npc tag renders a portrait; the negative id of the same npc gives it in grey. */
    @Test
    void npcTagRendersAPortraitGreyForANegativeId() {
        DrawingArea.initDrawingArea(20, 20, new int[400]);
        Sprite colour = ChatItemIcons.forTag("npc=" + OrcHorde.WARRIOR);
        Sprite grey = ChatItemIcons.forTag("npc=-" + OrcHorde.WARRIOR);
        int drawn = 0, tinted = 0;
        for (int i = 0; i < 14 * 14; i++) {
            if (grey.myPixels[i] > 2) {
                drawn++;
                assertTrue(isGrey(grey.myPixels[i]));
                tinted += isGrey(colour.myPixels[i]) ? 0 : 1;
            }
        }
        assertTrue(drawn > 20 && tinted > 20);
        assertEquals(20, DrawingArea.width, "the drawing area is put back after the portrait");
    }

    private static boolean isGrey(int rgb) {
        return (rgb >> 16 & 0xFF) == (rgb & 0xFF) && (rgb >> 8 & 0xFF) == (rgb & 0xFF);
    }

    /** An edge is tiled only over the rows asked for, and the clip is put back afterwards. */
    @Test
    void leftEdgeTilesWithinItsRows() {
        int[] pixels = new int[100 * 100];
        Arrays.fill(pixels, 0xFFFFFF);
        DrawingArea.initDrawingArea(100, 100, pixels);
        assertTrue(FrameAssets.available());
        FrameAssets.leftEdge(20, 5, 60);
        assertTrue(pixels[10 + 5 * 100] != 0xFFFFFF && pixels[10 + 59 * 100] != 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[10 + 60 * 100]);
        assertEquals(0xFFFFFF, pixels[10 + 4 * 100]);
        assertEquals(100, DrawingArea.clipBottom);
        assertEquals(0, DrawingArea.clipTop);
    }

    /** A rank icon with a GIF takes its frames in turn, and asks for the chat to be drawn again. */
    @Test
    void rankIconAnimates() throws Exception {
        Sprite owner = SpriteLoader.sprites[682];
        RankIcons.init(SpriteLoader.sprites[685]);
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        RankIcons.beginChatDraw();
        RankIcons.animate(owner);
        RankIcons.endChatDraw();
        for (long t = System.currentTimeMillis(); System.currentTimeMillis() - t < 3000 && seen.size() < 2; Thread.sleep(20)) {
            seen.add(RankIcons.animate(owner).myPixels[7 + 7 * 14]);
        }
        assertTrue(seen.size() > 1 && RankIcons.chatNeedsRedraw());
    }
}
