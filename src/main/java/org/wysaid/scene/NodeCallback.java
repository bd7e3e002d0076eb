/*
 * Groups the callback kinds a scene node takes; each receives the node and a time delta, and the
 * indexed kind also gets an index.
 */
package org.wysaid.scene;

public interface NodeCallback {
    interface ScheduleCallback extends NodeCallback {
        void onSchedule(SceneNode node, long delta);
    }

    interface UpdateCallback extends NodeCallback {
        void onUpdate(SceneNode node, long delta);
    }

    interface IndexedCallback extends NodeCallback {
    void onPeriodicSchedule(SceneNode node, long delta, int index);
    }

}
