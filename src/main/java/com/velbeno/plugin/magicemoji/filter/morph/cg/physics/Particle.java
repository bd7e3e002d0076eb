package com.velbeno.plugin.magicemoji.filter.morph.cg.physics;

import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple3;

/**
 * A point mass moved by a constant acceleration. getPosition and getVelocity return the particle's
 * own tuples, so changes to them move the particle.
 */
public class Particle implements Cloneable {
    private Tuple3 mPosition = new Tuple3();
    private Tuple3 mVelocity = new Tuple3();
    private Tuple3 mAcceleration = new Tuple3();
    /**
     * Share of the velocity kept per second; 1 keeps all of it.
     */
    private float mDamping = 1.0f;
    private long mLifeTotal;
    private long mLifeLeft;

    public void setPosition(Tuple3 position) {
        mPosition = position;
    }

    public Tuple3 getPosition() {
        return mPosition;
    }

    public void setVelocity(Tuple3 velocity) {
        mVelocity = velocity;
    }

    public Tuple3 getVelocity() {
        return mVelocity;
    }

    public void setAcceleration(Tuple3 acceleration) {
        mAcceleration = acceleration;
    }

    public void setDamping(float damping) {
        mDamping = damping;
    }

    /**
     * Gives the particle ms milliseconds to live, from now.
     */
    public void setLife(long ms) {
        mLifeTotal = ms;
        mLifeLeft = ms;
    }

    public long getLifeTotal() {
        return mLifeTotal;
    }

    /**
     * The share of its life left: 1 when born, 0 when dead.
     */
    public float getLifePercentage() {
        return mLifeTotal <= 0 ? 0 : (float) mLifeLeft / mLifeTotal;
    }

    /**
     * Advances by ms milliseconds: the position moves by the velocity, then the velocity takes the
     * acceleration and the damping.
     */
    public void integrate(long ms) {
        if (ms <= 0) {
            return;
        }
        mLifeLeft = Math.max(0, mLifeLeft - ms);
        float dt = ms / 1000.0f;
        mPosition.x += mVelocity.x * dt;
        mPosition.y += mVelocity.y * dt;
        mPosition.z += mVelocity.z * dt;
        float keep = (float) Math.pow(mDamping, dt);
        mVelocity.x = (mVelocity.x + mAcceleration.x * dt) * keep;
        mVelocity.y = (mVelocity.y + mAcceleration.y * dt) * keep;
        mVelocity.z = (mVelocity.z + mAcceleration.z * dt) * keep;
    }

    @Override
    public Particle clone() {
        Particle p = new Particle();
        p.mPosition = mPosition.clone();
        p.mVelocity = mVelocity.clone();
        p.mAcceleration = mAcceleration.clone();
        p.mDamping = mDamping;
        p.mLifeTotal = mLifeTotal;
        p.mLifeLeft = mLifeLeft;
        return p;
    }

    @Override
    public String toString() {
        return "Particle{position=" + mPosition + ", velocity=" + mVelocity + "}";
    }
}
