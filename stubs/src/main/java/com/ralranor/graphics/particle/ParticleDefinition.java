package com.ralranor.graphics.particle;

/**
 * Stand-in for the game engine's particle emitter definition (not part of this project): how its
 * particles start, move, change size and colour over their life. Model vertices name a definition
 * by its index in {@link #cache} plus one.
 */
public class ParticleDefinition {

    /** The loaded definitions; the client appends its own. */
    public static ParticleDefinition[] cache = new ParticleDefinition[0];

    public ParticleVector startVelocity;
    public ParticleVector endVelocity;
    public ParticleVector gravity;
    public int lifeSpan;
    public int startColor;
    public int spawnRate;
    public float startSize;
    public float endSize;
    public float startAlpha;
    /** Per-tick change of size and of each velocity axis, from {@link #initializeSteps}. */
    public float sizeStep;
    public float[] velocityStep;
    /** The colours a particle passes through over its life, in order. */
    public int[] colors;
    public boolean softGlow;

    public void setStartVelocity(ParticleVector v) {
        startVelocity = v;
    }

    public void setEndVelocity(ParticleVector v) {
        endVelocity = v;
    }

    public void setGravity(ParticleVector v) {
        gravity = v;
    }

    public void setLifeSpan(int ticks) {
        lifeSpan = ticks;
    }

    public void setStartColor(int rgb) {
        startColor = rgb;
    }

    public void setSpawnRate(int perTick) {
        spawnRate = perTick;
    }

    public void setStartSize(float size) {
        startSize = size;
    }

    public void setEndSize(float size) {
        endSize = size;
    }

    public void setStartAlpha(float alpha) {
        startAlpha = alpha;
    }

    /** Works out the per-tick steps from the start to the end values over the life span. */
    public void initializeSteps() {
        sizeStep = (endSize - startSize) / lifeSpan;
        velocityStep = new float[]{(endVelocity.x - startVelocity.x) / (float) lifeSpan,
                (endVelocity.y - startVelocity.y) / (float) lifeSpan, (endVelocity.z - startVelocity.z) / (float) lifeSpan};
    }

    public void setColors(int[] rgbs) {
        colors = rgbs;
    }

    public void setSoftGlow(boolean soft) {
        softGlow = soft;
    }
}
