/*
 * An immutable record of an entity-menu interaction. It holds the entity kind, an int handle,
 * world X/Y, plane, entity id and display name, all fixed at construction. It offers only getters,
 * so a handler can't change what other subscribers of the same event see.
 */
package com.ralranor.client.api.event;

public class EntityMenuEvent {

    /**
     * The two kinds of entity this event can describe; any consumer that branches on it must
     * handle both.
     */
    public enum Kind {
        NPC, OBJECT
    }

    private final Kind kind;
    private final int handle;
    private final int worldX;
    private final int worldY;
    private final int plane;
    private final int entityId;
    private final String name;

    public EntityMenuEvent(Kind kind, int handle, int worldX, int worldY, int plane, int entityId, String name) {
        this.kind = kind;
        this.handle = handle;
        this.worldX = worldX;
        this.worldY = worldY;
        this.plane = plane;
        this.entityId = entityId;
        this.name = name;
    }

    public Kind getKind() {
        return kind;
    }

    public int getHandle() {
        return handle;
    }

    public int getWorldX() {
        return worldX;
    }

    public int getWorldY() {
        return worldY;
    }

    public int getPlane() {
        return plane;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getName() {
        return name;
    }
}
