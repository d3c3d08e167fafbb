/*
 * Fills an NPC definition for one of four orc ids. Shared defaults are written first, then a
 * switch on the id sets the name, description, combat level, single model and stand and walk
 * animations, and finally the run animation is copied from the walk animation.
 * SpiderBrood.ensureRegistered is called before any field is written.
 */
package com.ralranor.entity.definitions;

/**
 * Orc horde enemies: three ordinary combatants and a two-tile brute.
 */
public final class OrcHorde {

    public static final int WARRIOR = 14217;
    public static final int MARKSMAN = 14218;
    public static final int SHAMAN = 14219;
    public static final int BRUTE = 14220;

    private static final int WARRIOR_MODEL = 140383;
    private static final int MARKSMAN_MODEL = 140384;
    private static final int SHAMAN_MODEL = 140385;
    private static final int BRUTE_MODEL = 140386;

    public static void apply(NPCDef npc, int id) {
        SpiderBrood.ensureRegistered();

        // Defaults come before the switch, so each branch only overrides what differs; only the
        // brute branch overrides the footprint and sizes. The colour lists are cleared, so no
        // recolouring left in npc carries over.
        npc.actions = new String[]{null, "Attack", null, null, null};
        npc.squaresNeeded = 1;
        npc.sizeXZ = 128;
        npc.sizeY = 128;
        npc.drawMinimapDot = true;
        npc.originalColours = null;
        npc.destColours = null;

        switch (id) {
            case WARRIOR -> {
                npc.name = "Orc Warrior";
                npc.description = "A hulking orc with a heavy cleaver.";
                npc.combatLevel = 310;
                npc.models = new int[]{WARRIOR_MODEL};
                npc.standAnim = 13885;
                npc.walkAnim = 13886;
            }
            case MARKSMAN -> {
                npc.name = "Orc Marksman";
                npc.description = "It keeps its distance and a throwing axe ready.";
                npc.combatLevel = 290;
                npc.models = new int[]{MARKSMAN_MODEL};
                npc.standAnim = 13881;
                npc.walkAnim = 13882;
            }
            case SHAMAN -> {
                npc.name = "Orc Shaman";
                npc.description = "It mutters to the skull on its staff.";
                npc.combatLevel = 300;
                npc.models = new int[]{SHAMAN_MODEL};
                npc.standAnim = 13883;
                npc.walkAnim = 13884;
            }
            // Any id other than the three named cases lands here, not just BRUTE, so an unknown id
            // becomes an Orc Brute.
            default -> {
                npc.name = "Orc Brute";
                npc.description = "Bigger than the others, and twice as angry.";
                npc.combatLevel = 360;
                npc.models = new int[]{BRUTE_MODEL};
                npc.standAnim = 13887;
                npc.walkAnim = 13888;
                npc.squaresNeeded = 2;
                npc.sizeXZ = 150;
                npc.sizeY = 150;
            }
        }

        // This must come after the switch because each branch sets walkAnim; placed earlier,
        // runAnim would copy whatever walkAnim npc held before.
        npc.runAnim = npc.walkAnim;
    }
}
