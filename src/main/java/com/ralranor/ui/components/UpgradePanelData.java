package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parsed view of the Upgrading Panel payload: the active tab, the selected
 * row, the recipes and an optional index of pairs.
 */
public final class UpgradePanelData {

	/** The six tabs, in tab-index order. */
	public static final String[] TABS = { "Weapons", "Armour", "Armour II", "Pets", "Slayer", "Extras" };

	/** One ingredient of a recipe. */
	public static final class Ingredient {

		public final int itemId;
		public final int amount;
		/** True = quantity retained, false = quantity consumed. */
		public final boolean kept;

		Ingredient(int itemId, int amount, boolean kept) {
			this.itemId = itemId;
			this.amount = amount;
			this.kept = kept;
		}
	}

	/** One recipe. */
	public static final class Recipe {

		public final int resultId;
		public final int rate;
		public final int blm;
		public final int made;
		public final int failed;
		public final Ingredient[] ingredients;

		Recipe(int resultId, int rate, int blm, int made, int failed, Ingredient[] ingredients) {
			this.resultId = resultId;
			this.rate = rate;
			this.blm = blm;
			this.made = made;
			this.failed = failed;
			this.ingredients = ingredients;
		}

		/** Success rate: (rate + blm) clamped to 100. */
		public int chance() {
			// For example, a rate of 85 plus a blm of 30 shows as 100.
			return Math.min(100, rate + blm);
		}
	}

	public static final UpgradePanelData EMPTY = new UpgradePanelData(-1, -1, Collections.<Recipe>emptyList(), null);

	private final int tab;
	private final int selected;
	private final List<Recipe> recipes;
	/** Pairs of ints from the payload; null when the payload carried none. */
	private final int[][] index;

	private UpgradePanelData(int tab, int selected, List<Recipe> recipes, int[][] index) {
		this.tab = tab;
		this.selected = selected;
		this.recipes = recipes;
		this.index = index;
	}

	/** Index pairs from the payload, or null when it carried none. */
	public int[][] getIndex() {
		return index;
	}

	public int getTab() {
		return tab;
	}

	public int getSelected() {
		return selected;
	}

	public int size() {
		return recipes.size();
	}

	/** The recipe at a zero-based list row, or null when out of range. */
	public Recipe get(int index) {
		return index < 0 || index >= recipes.size() ? null : recipes.get(index);
	}

	/**
	 * Decodes the payload:
	 * tab | selected | row;row;... | a:b,a:b,...
	 * row = result~rate~blm~made~failed~ingredient,ingredient,...
	 * ingredient = item:amount:kept
	 */
	public static UpgradePanelData parse(String message) {
		if (message == null || message.isEmpty()) {
			return EMPTY;
		}
		try {
			// The limit of 4 keeps every comma in the fourth part inside it, and an empty fourth
			// part still counts as present.
			String[] parts = message.split("\\|", 4);
			int tab = Integer.parseInt(parts[0]);
			int selected = Integer.parseInt(parts[1]);
			List<Recipe> recipes = new ArrayList<>();
			if (parts.length > 2 && !parts[2].isEmpty()) {
				for (String r : parts[2].split(";")) {
					String[] f = r.split("~", -1);
					// An empty ingredient field gives a recipe with no ingredients instead of one
					// bogus entry.
					String[] ing = f[5].isEmpty() ? new String[0] : f[5].split(",");
					Ingredient[] ingredients = new Ingredient[ing.length];
					for (int j = 0; j < ing.length; j++) {
						String[] g = ing[j].split(":");
						// Only a kept value of "1" means retained; any other value means consumed.
						ingredients[j] = new Ingredient(Integer.parseInt(g[0]), Integer.parseInt(g[1]), "1".equals(g[2]));
					}
					recipes.add(new Recipe(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
							Integer.parseInt(f[3]), Integer.parseInt(f[4]), ingredients));
				}
			}
			int[][] index = null;
			// The index stays null when the payload has only three parts, but becomes an empty
			// array when the fourth part is present and empty.
			if (parts.length > 3) {
				String[] entries = parts[3].isEmpty() ? new String[0] : parts[3].split(",");
				index = new int[entries.length][];
				for (int i = 0; i < entries.length; i++) {
					String[] g = entries[i].split(":");
					index[i] = new int[] { Integer.parseInt(g[0]), Integer.parseInt(g[1]) };
				}
			}
			return new UpgradePanelData(tab, selected, recipes, index);
		} catch (RuntimeException e) {
			// Degrade to the empty view like the other decoders.
			e.printStackTrace();
			return EMPTY;
		}
	}
}
