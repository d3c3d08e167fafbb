package com.ralranor.graphics.particle;

/** Stand-in for the game engine's particle vector (not part of this project): x, y (down) and z. */
public class ParticleVector {

    public final int x;
    public final int y;
    public final int z;

    public ParticleVector(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
