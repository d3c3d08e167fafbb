/*
 * Writes an items.json of three items into the cache folder, runs CustomItemDefinition.init, and
 * checks the definitions that ItemHovers returns by id. The file is deleted right after loading,
 * whether or not the load throws, so it does not stay in the cache folder.
 */
package com.ralranor.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralranor.net.CacheUpdateManager;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** Custom item stats loaded from items.json in the cache folder the updater fills. */
class CustomItemsTest {

    @Test
    void loadsItemsFromCacheFolderUpToTheBadValue() throws Exception {
        // CACHE_DIR is a shared folder rather than a test temp folder, which is why the file is
        // deleted below.
        Path items = Path.of(CacheUpdateManager.CACHE_DIR, "items.json");
        Files.createDirectories(items.getParent());
        Files.writeString(items, "[{\"id\":990001,\"name\":\"Test blade\",\"bonus\":{"
                + "\"attack_stab\":1,\"attack_slash\":2,\"attack_crush\":3,\"attack_magic\":4,\"attack_range\":5,"
                + "\"defence_stab\":6,\"defence_slash\":7,\"defence_crush\":8,\"defence_magic\":9,\"defence_range\":10,"
                + "\"defence_summoning\":11,\"absorb_melee\":12,\"absorb_magic\":13,\"absorb_ranged\":14,"
                + "\"strength\":15,\"ranged_strength\":16,\"prayer\":17,\"magic_damage\":18.9,\"unknown\":99},"
                + "\"areaOfEffect\":2,\"criticalStrikeChance\":15,\"criticalStrikeDamageBoost\":50,\"dropRateBoost\":10,"
                + "\"doubleDrop\":5,\"hitCount\":3,\"attackSpeed\":4,\"equipmentType\":\"SHIELD\",\"isWeapon\":true},"
                + "{\"id\":990002,\"name\":\"Bad\",\"bonus\":{\"strength\":\"lots\"}},"
                + "{\"id\":990003,\"name\":\"After\",\"bonus\":{}}]");
        try {
            CustomItemDefinition.init();
        } finally {
            Files.delete(items);
        }

        CustomItemDefinition blade = ItemHovers.getCustomDefinition(990001);
        // Every bonus is listed with a label in a fixed order. The unknown key is left out, and
        // magic_damage 18.9 shows as 18, without its fraction.
        assertEquals("Attack Stab: 1\nAttack Slash: 2\nAttack Crush: 3\nAttack Magic: 4\nAttack Ranged: 5\n"
                + "Stab Defence: 6\nSlash Defence: 7\nCrush Defence: 8\nMagic Defence: 9\nRanged Defence: 10\n"
                + "Summoning Defence: 11\nAbsorb Melee: 12\nAbsorb Magic: 13\nAbsorb Ranged: 14\nStrength: 15\n"
                + "Ranged Strength: 16\nPrayer: 17\nMagic Damage: 18\n", blade.getFormattedBonuses());
        // Crit chance, crit damage and drop rate boost carry a percent sign; doubleDrop is not in
        // this text and is checked as a field below.
        assertEquals("AOE Radius: 2\nCrit Chance: 15%\nCrit Damage: 50%\nDrop Rate Boost: 10%\nHit Count: 3\n"
                + "Attack Speed: 4\n", blade.getCustomStats());
        assertEquals(5, blade.doubleDrop);
        // equipmentType SHIELD and isWeapon true are both kept as given, with no check between
        // them.
        assertEquals("SHIELD", blade.equipmentType);
        assertTrue(blade.isWeapon);
        // A bonus that is not a number ends the load: the bad item and every item after it are left out.
        assertNull(ItemHovers.getCustomDefinition(990002));
        assertNull(ItemHovers.getCustomDefinition(990003));
    }
}
