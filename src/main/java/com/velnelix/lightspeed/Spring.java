/*
 * Moves value toward target as a damped spring scaled by elapsed 60 Hz frames.
 */
package com.velnelix.lightspeed;

/** A damped spring moving value toward target; stiffness and damping are per 60 Hz frame. */
final class Spring {
    float target, value;
    private float velocity;
    private final float stiffness, damping;

    Spring(float stiffness, float damping, float start) {
        this.stiffness = stiffness;
        this.damping = damping;
        snap(start);
    }

    void step(float dt) {
        float frames = dt * 60f;
        // At dt = 1/30, frames = 2, so damping 0.8 scales velocity by 0.64.
        velocity = (velocity + (target - value) * stiffness * frames) * (float) Math.pow(damping, frames);
        value += velocity * frames;
        // Snapping gives settled() the exact equality it checks; otherwise value only approaches
        // target.
        if (Math.abs(target - value) < 0.001f && Math.abs(velocity) < 0.001f) snap(target);
    }

    boolean settled() { return value == target && velocity == 0f; }

    void snap(float v) {
        target = value = v;
        velocity = 0f;
    }
}
