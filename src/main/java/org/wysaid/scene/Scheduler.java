/*
 * Drives a scene from a frame loop. tick() measures uptime since the last tick, scales it by
 * timeScale and adds it to elapsedTime, then runs the scheduled tasks and updates the root node's
 * tree. Scheduled tasks measure their delays against elapsedTime, so pauses and the time scale
 * affect them too. Width, height and scale are pushed to the root node whenever they change or a
 * root is set. Shared program and buffer pairs are cached per sprite class and released by
 * destroy(). Touches are passed to the root node's click dispatch.
 */
package org.wysaid.scene;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.wysaid.common.TextureSize;
import org.wysaid.sprite.AnimatedSprite;
import org.wysaid.sprite.CustomSprite;
import org.wysaid.sprite.DerivedTextureSprite;
import org.wysaid.sprite.SimpleSprite;
import org.wysaid.sprite.Sprite;
import org.wysaid.sprite.TextureSprite;

public class Scheduler {

    public interface ScheduleCallback extends NodeCallback.ScheduleCallback {
    }

    private SceneNode rootNode;

    private float width;
    private float height;
    private float scaleX;
    private float scaleY;
    private long lastUptime = 0;
    private boolean running = true;
    private float timeScale = 1.0f;
    private long elapsedTime = 0;
    private long lastFrameTime = 0L;
    private int frameCount = 0;

    private List<ScheduledTask> tasks = new LinkedList<>();

    public Scheduler(float w, float h) {
        width = w;
        height = h;
        scaleX = 1;
        scaleY = 1;
    }

    public void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
        if (rootNode != null) {
            rootNode.setLayout(width, height, scaleX, scaleY);
        }
    }

    public void setSize(float w, float h) {
        width = w;
        height = h;
        if (rootNode != null) {
            rootNode.setLayout(width, height, scaleX, scaleY);
        }
    }

    private Map<Class<? extends Sprite>, TextureSize> pairCache = new HashMap<>();
    /**
     * Checks the listed classes in order and takes the first that cls is assignable from. A match
     * is cached. A class with no match gets a new pair of nulls on every call, and such pairs are
     * never cached, so destroy only releases real pairs.
     */
    public TextureSize getOrCreateResources(Class<? extends Sprite> cls) {
        TextureSize pair = pairCache.get(cls);
        if (pair == null) {
            if (cls.isAssignableFrom(Sprite.class)) {
                pair = new TextureSize(Sprite.createSharedProgram(), Sprite.createSharedBuffer(false));
            } else if (cls.isAssignableFrom(SimpleSprite.class)) {
                pair = new TextureSize(SimpleSprite.createSharedProgram(), SimpleSprite.createSharedBuffer(false));
            } else if (cls.isAssignableFrom(AnimatedSprite.class)) {
                pair = new TextureSize(AnimatedSprite.createSharedProgram(), AnimatedSprite.createSharedBuffer(false));
            } else if (cls.isAssignableFrom(TextureSprite.class)) {
                pair = new TextureSize(TextureSprite.createSharedProgram(), TextureSprite.createSharedBuffer(false));
            } else if (cls.isAssignableFrom(DerivedTextureSprite.class)) {
                pair = new TextureSize(DerivedTextureSprite.createSharedProgram(), DerivedTextureSprite.createSharedBuffer(false));
            } else if (cls.isAssignableFrom(CustomSprite.class)) {
                pair = new TextureSize(CustomSprite.createSharedProgram(), CustomSprite.createSharedBuffer(false, null));
            }
            if (pair != null) {
                pairCache.put(cls, pair);
            }
        }
        return pair != null ? pair : new TextureSize(null, null);
    }

    public void setRootNode(SceneNode rootNode) {
        this.rootNode = rootNode;
        // The root must be non-null because its layout is set right away.
        this.rootNode.setLayout(width, height, scaleX, scaleY);
    }

    public SceneNode getRootNode() {
        return this.rootNode;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void addNode(SceneNode target) {
        addNode(target, target.getOrder(), true);
    }

    public void addNode(SceneNode target, int order) {
        addNode(target, order, true);
    }

    public void addNode(SceneNode target, int order, boolean autoRelease) {
        // Without a root node the call does nothing.
        if (rootNode != null) {
            rootNode.addChild(target, order, autoRelease);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void pause() {
        running = false;
    }

    public void resume() {
        running = true;
        // Restarting the clock here keeps the paused time out of the next delta.
        lastUptime = SystemClock.uptimeMillis();
    }

    public void reset() {
        // A zero lastUptime makes the next tick record the current uptime and produce a delta of
        // 0.
        lastUptime = 0;
        elapsedTime = 0;
        timeScale = 1.f;
        running = true;
        clearTasks();
    }

    public void release() {
        if (rootNode != null) {
            // Draws the whole tree once, then unbinds GL_ARRAY_BUFFER so later GL code sees no
            // vertex buffer bound.
            rootNode.render();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    public void destroy() {
        // Tasks are cleared before the tree and the cached shared programs and buffers are
        // released.
        reset();
        if (rootNode != null) {
            rootNode.release();
        }
        for (TextureSize pair : pairCache.values()) {
            pair.first.release();
            pair.second.release();
        }
        pairCache.clear();
    }

    public void tick() {
        if (!running) return;
        long uptime = SystemClock.uptimeMillis();

        if (lastUptime == 0) {
            lastUptime = uptime;
        }
        // The scaled delta is truncated: 40 ms at a timeScale of 0.5 gives 20 ms.
        long deltaMs = (long) (timeScale * (uptime - lastUptime));
        lastUptime = uptime;
        elapsedTime += deltaMs;

        runTasks(deltaMs);

        if (rootNode != null) {
            rootNode.update(deltaMs);
        }
    }

    public boolean handleTouch(PointF point) {
        // The touch point is passed on unchanged, in the coordinates the nodes use.
        return rootNode != null && rootNode.dispatchClick(point);
    }

    private void runTasks(long deltaMs) {
        // Runs over a copy so callbacks can schedule or cancel tasks while the loop runs.
        ScheduledTask[] tasks = this.tasks.toArray(new ScheduledTask[0]);
        for (ScheduledTask task : tasks) {
            // kind 2: called on every tick with the frame delta
            if (task.kind == 2) {
                ((NodeCallback.UpdateCallback) task.callback).onUpdate(task.node, deltaMs);
            } else {
                // Kinds other than 2 wait until a full period of elapsed time has passed since the
                // task was scheduled.
                long progress = elapsedTime - task.startTime;
                if (progress < task.period) continue;

                // kind 0: fires once and is removed; other kinds fire every period
                if (task.kind == 0) {
                    ((NodeCallback.ScheduleCallback) task.callback)
                            .onSchedule(task.node, progress - task.period);
                    // Removes from the live list; the copy being iterated is unaffected.
                    this.tasks.remove(task);
                } else {
                    // With a period of 100, fireCount 0 and progress 350, current is 3. The
                    // callback gets 50 ms past the last boundary and 2 skipped fires, and
                    // fireCount becomes 3.
                    int current = (int) (progress / task.period);
                    if (current > task.fireCount) {
                        ((NodeCallback.IndexedCallback) task.callback).onPeriodicSchedule(task.node,
                                progress - current * task.period,
                                current - 1 - task.fireCount);
                        task.fireCount = current;
                    }
                }
            }
        }
    }

    /**
     * The delay is measured in scaled elapsed time from now, so the task fires on the first tick
     * where at least delay ms have passed. A delay of 0 fires on the next tick.
     */
    public void scheduleOnce(SceneNode node, NodeCallback.ScheduleCallback callback, long delay) {
        ScheduledTask task = new ScheduledTask();
        task.kind = 0;
        task.node = node;
        task.callback = callback;
        task.period = delay;
        task.startTime = elapsedTime;
        tasks.add(task);
    }

    public void cancelTasksFor(SceneNode node) {
        Iterator<ScheduledTask> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            ScheduledTask config = iterator.next();
            // Matches by identity, removing every task for that node.
            if (config.node == node) {
                iterator.remove();
            }
        }
    }

    public void clearTasks() {
        tasks.clear();
    }


    /**
     * kind selects behaviour: 0 fires once, 2 fires on each tick, and the others fire each period.
     * fireCount counts the periods already reported.
     */
    public static class ScheduledTask {
        public SceneNode node;
        public NodeCallback callback;
        public long startTime;
        public long period;
        public int kind = 0;
        public int fireCount = 0;
    }

}
