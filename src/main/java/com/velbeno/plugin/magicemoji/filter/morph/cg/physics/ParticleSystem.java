/*
 * Keeps a steady population of particles. The Builder writes its settings straight into one
 * instance. Each updateParticles call with the elapsed milliseconds advances, culls and refills
 * the same set, which the caller reads along with the drawing getters.
 */
package com.velbeno.plugin.magicemoji.filter.morph.cg.physics;

import android.graphics.Bitmap;

import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple3;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

/**
 * count particles living in a box (origin, width x height x depth): each is born at a random place
 * in it, falls by accelerate with damping, lives life milliseconds less up to lifeSpan of that at
 * random, and is replaced when it dies. The drawing settings (texture, sprite grid, size, scale,
 * fade, rotation, blend and tests) are kept for the filter that draws them.
 */
public class ParticleSystem {
    private int mLife;
    private Tuple3 mAccelerate = new Tuple3();
    private int mCount;
    private Tuple3 mOrigin = new Tuple3();
    private float mWidth;
    private float mHeight;
    private float mDepth;
    private Bitmap mUV;
    private float mRotate;
    private int mSpriteDur;
    /**
     * The sprite grid defaults to 1 by 1, a single image, so getRatio divides by a valid cell
     * count.
     */
    private int mSpriteX = 1;
    private int mSpriteY = 1;
    private float mSize;
    /**
     * Scale and damping default to 1: full size and no loss of speed.
     */
    private float mScale = 1;
    private int mScaleDur;
    private float mFade;
    private String mBlend;
    private boolean mAlphaTest;
    private boolean mDepthTest;
    private float mNoiseRatio;
    private float mLifeSpan;
    private float mDamping = 1;

    /**
     * Insertion-ordered, so iteration runs oldest first. Particle has no equals, so each instance
     * is its own entry.
     */
    private final Set<Particle> mParticles = new LinkedHashSet<>();
    private final Random mRandom = new Random();

    /**
     * Moves every particle on by diffTime milliseconds, replaces the dead and returns the living.
     */
    public Set<Particle> updateParticles(long diffTime) {
        // Removal goes through the iterator so the set can shrink during the loop.
        for (Iterator<Particle> it = mParticles.iterator(); it.hasNext(); ) {
            Particle p = it.next();
            p.integrate(diffTime);
            // A particle whose total life is 0 also reads as dead here, so it lasts only until the
            // next update.
            if (p.getLifePercentage() <= 0) {
                it.remove();
            }
        }
        // New particles are not advanced in this call, so they appear at their birth place. The
        // first call fills the empty set up to count.
        while (mParticles.size() < mCount) {
            mParticles.add(newParticle());
        }
        // This is the set itself, not a copy, so the next update changes what the caller holds.
        return mParticles;
    }

    private Particle newParticle() {
        Particle p = new Particle();
        // Uniform within the box centred on origin: each axis spans half the box size either side.
        p.setPosition(new Tuple3(mOrigin.x + (mRandom.nextFloat() - 0.5f) * mWidth,
                mOrigin.y + (mRandom.nextFloat() - 0.5f) * mHeight,
                mOrigin.z + (mRandom.nextFloat() - 0.5f) * mDepth));
        // Each axis starts with random speed of up to half noiseRatio either way; with noiseRatio
        // 0, particles start at rest.
        p.setVelocity(new Tuple3((mRandom.nextFloat() - 0.5f) * mNoiseRatio,
                (mRandom.nextFloat() - 0.5f) * mNoiseRatio, (mRandom.nextFloat() - 0.5f) * mNoiseRatio));
        // Each particle gets its own copy, so a later change to the shared tuple does not reach
        // living particles.
        p.setAcceleration(mAccelerate.clone());
        p.setDamping(mDamping);
        // Life is cut by up to lifeSpan of itself. Life 2000 with lifeSpan 0.5 gives more than
        // 1000 and up to 2000 ms, truncated to whole ms.
        p.setLife((long) (mLife * (1 - mLifeSpan * mRandom.nextFloat())));
        return p;
    }

    /**
     * Width over height of one sprite cell of the texture; 1 without a texture.
     */
    public float getRatio() {
        if (mUV == null || mUV.getHeight() == 0) {
            return 1;
        }
        // A 512x256 sheet with a 4 by 2 grid has 128x128 cells, giving 1.
        return ((float) mUV.getWidth() / mSpriteX) / ((float) mUV.getHeight() / mSpriteY);
    }

    public Bitmap getUV() {
        return mUV;
    }

    public float getRotate() {
        return mRotate;
    }

    public int getSpriteDur() {
        return mSpriteDur;
    }

    public int getSpriteX() {
        return mSpriteX;
    }

    public int getSpriteY() {
        return mSpriteY;
    }

    public float getSize() {
        return mSize;
    }

    public float getScale() {
        return mScale;
    }

    public int getScaleDur() {
        return mScaleDur;
    }

    public float getFade() {
        return mFade;
    }

    public String getBlend() {
        return mBlend;
    }

    public boolean useAlphaTest() {
        return mAlphaTest;
    }

    public boolean useDepthTest() {
        return mDepthTest;
    }

    /**
     * Tuples are stored as given, not copied, so changing the origin tuple later moves where new
     * particles are born.
     */
    public static class Builder {
        private final ParticleSystem s = new ParticleSystem();

        public Builder setLife(int life) { s.mLife = life; return this; }
        public Builder setAccelerate(Tuple3 accelerate) { s.mAccelerate = accelerate; return this; }
        public Builder setCount(int count) { s.mCount = count; return this; }
        public Builder setOrigin(Tuple3 origin) { s.mOrigin = origin; return this; }
        public Builder setWidth(float width) { s.mWidth = width; return this; }
        public Builder setHeight(float height) { s.mHeight = height; return this; }
        public Builder setDepth(float depth) { s.mDepth = depth; return this; }
        public Builder setUV(Bitmap uv) { s.mUV = uv; return this; }
        public Builder setRotate(float rotate) { s.mRotate = rotate; return this; }
        public Builder setSpriteDur(int spriteDur) { s.mSpriteDur = spriteDur; return this; }
        public Builder setSpriteX(int spriteX) { s.mSpriteX = spriteX; return this; }
        public Builder setSpriteY(int spriteY) { s.mSpriteY = spriteY; return this; }
        public Builder setSize(float size) { s.mSize = size; return this; }
        public Builder setScale(float scale) { s.mScale = scale; return this; }
        public Builder setScaleDur(int scaleDur) { s.mScaleDur = scaleDur; return this; }
        public Builder setFade(float fade) { s.mFade = fade; return this; }
        public Builder setBlend(String blend) { s.mBlend = blend; return this; }
        public Builder setAlphaTest(boolean alphaTest) { s.mAlphaTest = alphaTest; return this; }
        public Builder setDepthTest(boolean depthTest) { s.mDepthTest = depthTest; return this; }
        public Builder setNoiseRatio(float noise) { s.mNoiseRatio = noise; return this; }
        public Builder setLifeSpan(float lifeSpan) { s.mLifeSpan = lifeSpan; return this; }
        public Builder setDamping(float damping) { s.mDamping = damping; return this; }

        /**
         * Returns the same instance every time, so setters called afterwards still change it.
         */
        public ParticleSystem build() {
            return s;
        }
    }
}
