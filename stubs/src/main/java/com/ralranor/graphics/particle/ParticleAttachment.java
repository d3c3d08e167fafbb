package com.ralranor.graphics.particle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's particle attachments (not part of this project): emitters put
 * on vertices of a model by id, applied whenever that model is loaded.
 */
public class ParticleAttachment {

    /** By model id: pairs of {vertex index, particle definition index}. */
    public static final Map<Integer, int[][]> attachments = new HashMap<>();

    public static void attach(int modelId, int[][] vertexAndParticle) {
        attachments.put(modelId, vertexAndParticle);
    }
}
