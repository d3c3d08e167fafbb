/*
 * Reads a JSON array of item objects and turns each one's bonus object and optional custom fields
 * into plain values. It passes them to ItemHovers.storeDefinition, then prints the cache size and
 * the load time. It depends on CustomItemDefinition.BONUS_INDEXES being filled beforehand; with an
 * empty map every bonus stays zero.
 */
package com.ralranor.content;

import java.io.FileReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loader for custom item definitions from a JSON file
 */
public class CustomItemDefinitionLoader {

	/**
	 * Loads all custom item definitions from a JSON file
	 */
	public static void loadDefinitionsFromJson(String filePath) {
		long startTime = System.currentTimeMillis();
		try (FileReader reader = new FileReader(filePath)) {
			JSONTokener tokener = new JSONTokener(reader);
			JSONArray itemsArray = new JSONArray(tokener);

			for (int i = 0; i < itemsArray.length(); i++) {
				JSONObject itemObj = itemsArray.getJSONObject(i);
				// A missing id, name or bonus object throws, and the outer catch then abandons the
				// remaining items. Items stored before that point stay in the cache.
				int id = itemObj.getInt("id");
				String name = itemObj.getString("name");

				// build bonus array from the bonus object
				int[] bonuses = new int[18];
				JSONObject bonusObj = itemObj.getJSONObject("bonus");
				Iterator<String> keys = bonusObj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Keys not in the map are skipped.
					Integer index = CustomItemDefinition.BONUS_INDEXES.get(key);
					if (index != null) {
						// Values are read as doubles and truncated toward zero, so 3.7 becomes 3
						// and -2.5 becomes -2.
						bonuses[index] = (int) bonusObj.getDouble(key);
					}
				}

				// parse custom fields (using defaults when not present)
				int aoe = itemObj.optInt("areaOfEffect", 0);
				int critChance = itemObj.optInt("criticalStrikeChance", 0);
				int critDamage = itemObj.optInt("criticalStrikeDamageBoost", 0);
				int dropRate = itemObj.optInt("dropRateBoost", 0);
				int doubleDrop = itemObj.optInt("doubleDrop", 0);
				int hitCount = itemObj.optInt("hitCount", 0);
				int attackSpeed = itemObj.optInt("attackSpeed", 0);
				// The two defaults are independent: an item that sets neither field gets
				// equipmentType WEAPON with isWeapon false.
				String equipmentType = itemObj.optString("equipmentType", "WEAPON");
				Boolean isWeapon = itemObj.optBoolean("isWeapon", false);
				ItemHovers.storeDefinition(id, name, bonuses, aoe, critChance, critDamage, dropRate, doubleDrop, hitCount, attackSpeed, equipmentType, isWeapon);
			}
			System.out.println("Loaded " + ItemHovers.getCache().size() + " item definitions.");
			System.out.println("Loading item definitions took " + (System.currentTimeMillis() - startTime) +"ms");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
