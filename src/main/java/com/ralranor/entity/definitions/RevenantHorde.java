/*
 * Fills an NPC definition for one of three revenant ids. Actions, minimap dot and colour lists are
 * reset first. A switch then sets the name, description, combat level, model, stand and walk
 * animations, footprint and size. SpiderBrood.ensureRegistered is called first.
 */
package com.ralranor.entity.definitions;

/**
 * Revenant enemies: a horror, a demon and a dragon.
 */
public final class RevenantHorde {

    public static final int HORROR = 14223;
    public static final int DEMON = 14224;
    public static final int DRAGON = 14225;

    public static void apply(NPCDef npc, int id) {
        SpiderBrood.ensureRegistered();

        npc.actions = new String[]{null, "Attack", null, null, null};
        npc.drawMinimapDot = true;
        npc.originalColours = null;
        npc.destColours = null;

        // Footprint and sizes have no defaults here, so every branch must set all three.
        switch (id) {
            case HORROR -> {
                npc.name = "Revenant Horror";
                npc.description = "Crystal has grown through it where its heart once was.";
                npc.combatLevel = 130;
                npc.models = new int[]{140407};
                npc.standAnim = 4231;
                npc.walkAnim = 4236;
                npc.squaresNeeded = 2;
                npc.sizeY = 150;
                npc.sizeXZ = 150;
            }
            case DEMON -> {
                npc.name = "Revenant Demon";
                npc.description = "Its wings are torn, but it has not forgotten how to fly.";
                npc.combatLevel = 140;
                npc.models = new int[]{140408};
                npc.standAnim = 14967;
                npc.walkAnim = 14966;
                npc.squaresNeeded = 3;
                npc.sizeY = 100;
                npc.sizeXZ = 100;
            }
            // Any id other than HORROR and DEMON gets the dragon settings.
            default -> {
                npc.name = "Revenant Dragon";
                npc.description = "Bone, hide and a cold violet fire.";
                npc.combatLevel = 150;
                npc.models = new int[]{140409};
                npc.standAnim = 12248;
                npc.walkAnim = 12246;
                npc.squaresNeeded = 4;
                npc.sizeY = 128;
                npc.sizeXZ = 128;
            }
        }

        // Copies the walkAnim the switch just chose, so it must stay after the switch.
        npc.runAnim = npc.walkAnim;
    }
}
