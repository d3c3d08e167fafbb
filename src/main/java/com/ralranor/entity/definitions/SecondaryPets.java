package com.ralranor.entity.definitions;

/**
 * Ten secondary companion pets. Each borrows the shell of an existing horde
 * monster, scaled down, with no combat level and no menu actions.
 */
public final class SecondaryPets {

    public static final int FIRST = 14226;
    public static final int LAST = 14235;

    // Base monster shell for each pet; the last four are spider-brood ids.
    private static final int[] MONSTER = {
            OrcHorde.WARRIOR, OrcHorde.MARKSMAN, OrcHorde.SHAMAN, OrcHorde.BRUTE,
            RevenantHorde.HORROR, RevenantHorde.DEMON,
            SpiderBrood.VENOM, SpiderBrood.BLOOD, SpiderBrood.FROST, SpiderBrood.VOID
    };

    private static final String[] NAME = {
            "Grunt", "Nock", "Hex", "Bruiser",
            "Horrorling", "Hollow Imp",
            "Venomfang Hatchling", "Bloodfang Hatchling",
            "Frostfang Hatchling", "Voidfang Hatchling"
    };

    /**
     * Percent applied to the shell's size after the shell is applied; a 128 shell at 36% gives 128
     * * 36 / 100 = 46 by integer division.
     */
    private static final int[] SCALE_PERCENT = {36, 36, 36, 34, 34, 36, 32, 32, 32, 32};

    private SecondaryPets() {}

    /** Whether {@code id} is one of the secondary companion NPC definitions. */
    public static boolean isPet(int id) {
        return id >= FIRST && id <= LAST;
    }

    public static void apply(NPCDef npc, int id) {
        // Precondition: isPet(id), otherwise the index is out of the arrays' range.
        int index = id - FIRST;
        int monster = MONSTER[index];

        // The shell's own apply runs first, then every pet field below overwrites it.
        if (monster >= SpiderBrood.VENOM && monster <= SpiderBrood.VOID) {
            SpiderBrood.apply(npc, monster);
        } else if (monster == RevenantHorde.HORROR || monster == RevenantHorde.DEMON) {
            RevenantHorde.apply(npc, monster);
        } else {
            OrcHorde.apply(npc, monster);
        }

        npc.name = NAME[index];
        npc.description = "Your secondary pet.";
        npc.actions = null;
        npc.combatLevel = 0;
        // Every pet takes a single tile, even over a larger shell.
        npc.squaresNeeded = 1;
        npc.drawMinimapDot = false;

        int scale = SCALE_PERCENT[index];
        npc.sizeXZ = npc.sizeXZ * scale / 100;
        npc.sizeY = npc.sizeY * scale / 100;
    }
}
