/*
 * Splits a list of marks into four arrays sorted by lookup key: NPC type marks by entity id, NPC
 * instance marks by NPC index, object type marks by id, and object instance marks by a packed
 * id-and-position key. Each lookup runs binary searches and tries the instance array before the
 * type array, so an instance mark wins. The constructor fills every array once, and no method here
 * modifies them afterwards.
 */
package com.ralranor.client.plugins.entityhighlighter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Immutable lookup index for the current marks. Instance marks take priority
 * over type marks for the same NPC or game object.
 */
final class MarkIndex {

    /**
     * Index with no marks, held by MarkRepository until marks are loaded.
     */
    static final MarkIndex EMPTY = new MarkIndex(new ArrayList<>());

    /**
     * Counts every mark passed in, so isEmpty reflects the whole list.
     */
    private final int size;

    /**
     * Each id or key array runs parallel to the mark array after it: entry i of one belongs to
     * mark i of the other.
     */
    private final int[] npcTypeIds;
    private final EntityMark[] npcTypeMarks;
    private final int[] npcInstanceIndices;
    private final EntityMark[] npcInstanceMarks;

    private final int[] objectTypeIds;
    private final EntityMark[] objectTypeMarks;
    private final long[] objectInstanceKeys;
    private final EntityMark[] objectInstanceMarks;

    MarkIndex(List<EntityMark> marks) {
        final List<EntityMark> npcTypes = new ArrayList<>();
        final List<EntityMark> npcInst = new ArrayList<>();
        final List<EntityMark> objectTypes = new ArrayList<>();
        final List<EntityMark> objectInst = new ArrayList<>();

        for (EntityMark m : marks) {
            final boolean instance = m.getScope() == EntityMark.Scope.INSTANCE;
            if (m.getKind() == EntityMark.Kind.NPC) {
                (instance ? npcInst : npcTypes).add(m);
            } else {
                (instance ? objectInst : objectTypes).add(m);
            }
        }

        size = marks.size();

        npcTypes.sort(Comparator.comparingInt(EntityMark::getEntityId));
        npcTypeIds = new int[npcTypes.size()];
        npcTypeMarks = npcTypes.toArray(new EntityMark[0]);
        for (int i = 0; i < npcTypeIds.length; i++) {
            npcTypeIds[i] = npcTypeMarks[i].getEntityId();
        }

        npcInst.sort(Comparator.comparingInt(EntityMark::getNpcIndex));
        npcInstanceIndices = new int[npcInst.size()];
        npcInstanceMarks = npcInst.toArray(new EntityMark[0]);
        for (int i = 0; i < npcInstanceIndices.length; i++) {
            npcInstanceIndices[i] = npcInstanceMarks[i].getNpcIndex();
        }

        objectTypes.sort(Comparator.comparingInt(EntityMark::getEntityId));
        objectTypeIds = new int[objectTypes.size()];
        objectTypeMarks = objectTypes.toArray(new EntityMark[0]);
        for (int i = 0; i < objectTypeIds.length; i++) {
            objectTypeIds[i] = objectTypeMarks[i].getEntityId();
        }

        // Instance object marks are sorted by the same key that forObject searches with, as
        // binarySearch requires.
        objectInst.sort(Comparator.comparingLong(m ->
                objectKey(m.getEntityId(), m.getX(), m.getY(), m.getPlane())));
        objectInstanceKeys = new long[objectInst.size()];
        objectInstanceMarks = objectInst.toArray(new EntityMark[0]);
        for (int i = 0; i < objectInstanceKeys.length; i++) {
            final EntityMark m = objectInstanceMarks[i];
            objectInstanceKeys[i] = objectKey(m.getEntityId(), m.getX(), m.getY(), m.getPlane());
        }
    }

    /**
     * Puts the object id in bits 34 and up, the plane in bits 30-31, and the low 15 bits of world
     * x and y in bits 15-29 and 0-14. Example: id 5, x 3200, y 3201, plane 1 gives (5 << 34) | (1
     * << 30) | (3200 << 15) | 3201. Positions that differ by a multiple of 32768 share a key.
     */
    static long objectKey(int objectId, int worldX, int worldY, int plane) {
        return ((long) objectId << 34)
                | ((long) (plane & 3) << 30)
                | ((long) (worldX & 0x7fff) << 15)
                | (worldY & 0x7fff);
    }

    boolean isEmpty() {
        return size == 0;
    }

    boolean hasNpcMarks() {
        return npcTypeIds.length > 0 || npcInstanceIndices.length > 0;
    }

    boolean hasObjectMarks() {
        return objectTypeIds.length > 0 || objectInstanceKeys.length > 0;
    }

    /**
     * The instance mark for this index applies only while its entity id equals npcId. When the
     * index now holds a different NPC, the lookup falls through to the type mark for npcId; null
     * means unmarked.
     */
    EntityMark forNpc(int npcIndex, int npcId) {
        int i = Arrays.binarySearch(npcInstanceIndices, npcIndex);
        if (i >= 0 && npcInstanceMarks[i].getEntityId() == npcId) {
            return npcInstanceMarks[i];
        }

        i = Arrays.binarySearch(npcTypeIds, npcId);
        return i >= 0 ? npcTypeMarks[i] : null;
    }

    /**
     * An exact id-and-position match wins over any type mark for the id; the length check skips
     * building the key when there are no instance marks.
     */
    EntityMark forObject(int objectId, int worldX, int worldY, int plane) {
        if (objectInstanceKeys.length > 0) {
            final int i = Arrays.binarySearch(
                    objectInstanceKeys, objectKey(objectId, worldX, worldY, plane));
            if (i >= 0) {
                return objectInstanceMarks[i];
            }
        }

        final int i = Arrays.binarySearch(objectTypeIds, objectId);
        return i >= 0 ? objectTypeMarks[i] : null;
    }

    /**
     * Returns this index's own array, ordered by NPC index.
     */
    EntityMark[] npcInstanceMarks() {
        return npcInstanceMarks;
    }
}
