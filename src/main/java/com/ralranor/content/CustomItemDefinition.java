/*
 * Holds one item's combat bonuses and extra stats and turns them into display text, while its
 * static part maps JSON bonus keys to array slots and starts loading of the item file. init() must
 * run first: it fills BONUS_INDEXES, which CustomItemDefinitionLoader reads for every bonus key,
 * and then hands the loader the path of items.json in the cache directory. toString() joins a name
 * and id line with the output of the two text builders below.
 */
package com.ralranor.content;

import com.ralranor.util.signlink;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

public class CustomItemDefinition {
	
	public int id;
    public String name;
    public String equipmentType = null;
    public boolean isWeapon = false;


    /**
     * Array of bonus values indexed as follows:
     * 0: Attack Stab
     * 1: Attack Slash
     * 2: Attack Crush
     * 3: Attack Magic
     * 4: Attack Ranged
     * 5: Defence Stab
     * 6: Defence Slash
     * 7: Defence Crush
     * 8: Defence Magic
     * 9: Defence Ranged
     * 10: Defence Summoning
     * 11: Absorb Melee
     * 12: Absorb Magic
     * 13: Absorb Ranged
     * 14: Strength
     * 15: Ranged Strength
     * 16: Prayer
     * 17: Magic Damage
     */
    public int[] bonuses = new int[18];

    public int aoe = 0;
    public int critChance = 0;
    public int critDamage = 0;
    public int dropRate = 0;
    public int doubleDrop = 0;
    public int hitCount = 0;
    public int attackSpeed = 0;
	/**
	 * Lists each nonzero bonus, negative ones included, one per line, and takes its label from
	 * names at the same index. names has exactly 18 entries to match the 18 slots of bonuses. For
	 * example, bonuses[14] = 5 gives the line "Strength: 5".
	 */
	public String getFormattedBonuses() {
		StringBuilder builder = new StringBuilder();
		String[] names = {
			"Attack Stab", "Attack Slash", "Attack Crush", "Attack Magic",
			"Attack Ranged", "Stab Defence", "Slash Defence", "Crush Defence",
			"Magic Defence", "Ranged Defence", "Summoning Defence",
			"Absorb Melee", "Absorb Magic", "Absorb Ranged", "Strength",
			"Ranged Strength", "Prayer", "Magic Damage"
		};
		for (int i = 0; i < bonuses.length; i++) {
			if (bonuses[i] != 0) {
				builder.append(names[i]).append(": ").append(bonuses[i]).append("\n");
			}
		}
		return builder.toString();
	}

	// mapping from JSON key to bonus array index
	public static final Map<String, Integer> BONUS_INDEXES = new HashMap<>();
	
	/**
	 * Calling this again puts the same 18 entries back, so the map is unchanged, but the whole
	 * file is loaded again.
	 */
	public static void init() {
		BONUS_INDEXES.put("attack_stab", 0);
		BONUS_INDEXES.put("attack_slash", 1);
		BONUS_INDEXES.put("attack_crush", 2);
		BONUS_INDEXES.put("attack_magic", 3);
		BONUS_INDEXES.put("attack_range", 4);
		BONUS_INDEXES.put("defence_stab", 5);
		BONUS_INDEXES.put("defence_slash", 6);
		BONUS_INDEXES.put("defence_crush", 7);
		BONUS_INDEXES.put("defence_magic", 8);
		BONUS_INDEXES.put("defence_range", 9);
		BONUS_INDEXES.put("defence_summoning", 10);
		BONUS_INDEXES.put("absorb_melee", 11);
		BONUS_INDEXES.put("absorb_magic", 12);
		BONUS_INDEXES.put("absorb_ranged", 13);
		BONUS_INDEXES.put("strength", 14);
		BONUS_INDEXES.put("ranged_strength", 15);
		BONUS_INDEXES.put("prayer", 16);
		BONUS_INDEXES.put("magic_damage", 17);

		// items.json is appended directly to the returned directory string, with no separator
		// added here.
		Path itemDefinitionPath = Paths.get(signlink.findcachedir() + "items.json");
        CustomItemDefinitionLoader.loadDefinitionsFromJson(itemDefinitionPath.toString());
	}
	/**
	 * Only positive values produce a line, and doubleDrop and isWeapon never appear in this text.
	 */
	public String getCustomStats() {
		StringBuilder builder = new StringBuilder();
		if (aoe > 0) {
			builder.append("AOE Radius: ").append(aoe).append("\n");
		}
		if (critChance > 0) {
			builder.append("Crit Chance: ").append(critChance).append("%\n");
		}
		if (critDamage > 0) {
			builder.append("Crit Damage: ").append(critDamage).append("%\n");
		}
		if (dropRate > 0) {
			builder.append("Drop Rate Boost: ").append(dropRate).append("%\n");
		}
		if (hitCount > 0) {
			builder.append("Hit Count: ").append(hitCount).append("\n");
		}
		if (attackSpeed > 0) {
			builder.append("Attack Speed: ").append(attackSpeed).append("\n");
		}
		return builder.toString();
	}

	
	/**
	 * Only positive bonuses count. An item whose nonzero bonuses are all negative returns false
	 * here, even though getFormattedBonuses lists them.
	 */
	public boolean hasStats() {
		return IntStream.of(bonuses).anyMatch(bonus -> bonus > 0);
	}

	
	/**
	 * Returns the live array, so writes through it change this definition.
	 */
	public int[] getBonuses() {
		return bonuses;
	}


	@Override
	public String toString() {
		return name + " (ID: " + id + ")\n" + getFormattedBonuses() + getCustomStats();
	}
}
