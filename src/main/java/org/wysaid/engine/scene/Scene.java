package org.wysaid.engine.scene;

import org.wysaid.scene.Scheduler;

/**
 * The Scheduler under the name its game filters use.
 */
public class Scene extends Scheduler {

    public Scene(float w, float h) {
        super(w, h);
    }
}
