/*
 * Drives a Scene through Robolectric's shadow clock to check several behaviours: timing of node
 * animations and scheduled tasks, pause and resume, a parent's scale reaching its child, a node's
 * frame timer on a sprite sheet, and glyph layout in a CharMapSpriteNode. advance() moves the
 * clock, ticks the scene and renders, so each check reads positions and drawable transforms as
 * they stand after a rendered frame. The timing tests tick once before advancing so that later
 * ticks measure time from that tick.
 */
package org.wysaid.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.wysaid.animation.Animation2;
import org.wysaid.animation.AnimationAdapter;
import org.wysaid.animation.ParallelAnimationSet;
import org.wysaid.animation.PositionAnimation;
import org.wysaid.animation.ScaleAnimation;
import org.wysaid.engine.scene.Scene;
import org.wysaid.mesh.TextureHolder;
import org.wysaid.sprite.BlankSource;
import org.wysaid.sprite.TextureSprite;

@RunWith(RobolectricTestRunner.class)
public class SceneAnimationTest {

    private Scene scene;
    private SceneNode root;

    @Before
    public void setUp() {
        // A 480x640 scene whose root covers it, so local positions are scene positions.
        scene = new Scene(480, 640);
        scene.setScale(1, -1);
        root = new SceneNode(new BlankSource(), 480, 640);
        root.setPosition(240, 320);
        scene.setRootNode(root);
    }

    /**
     * Time comes from the shadow clock, so advance(0) gives a tick and a render with no time
     * passing.
     */
    private void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        scene.tick();
        scene.release(); // renders, which pushes node transforms to the drawables
    }

    @Test
    public void nodeMovesOverTimeAndScheduledTaskFires() {
        SceneNode node = new SceneNode(new BlankSource(), 100, 50);
        node.setOrigin(-1, -1);
        scene.addNode(node, 1);
        node.setPosition(10, 20);
        node.prepare();

        final List<String> events = new ArrayList<>();
        // Moving by (100, 40) over 1000 ms from (10, 20) puts the node at (60, 40) half way, at
        // 500 ms, and at (110, 60) at the end.
        node.setAnimation(AnimationFactory.moveBy(node, 100, 40, 1000).addListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation2 animation) {
                events.add("end");
            }
        }));
        // Due 800 ms after the start, the task fires in the tick at 1100 ms and receives 300, the
        // 1100 - 800 by which that tick is late.
        scene.scheduleOnce(node, new Scheduler.ScheduleCallback() {
            @Override
            public void onSchedule(SceneNode n, long delta) {
                events.add("task " + delta);
            }
        }, 800);

        scene.tick(); // the first tick starts the clock
        advance(500);
        assertEquals(60f, node.getDrawable().getTranslation().x, 1e-3f);
        assertEquals(40f, node.getDrawable().getTranslation().y, 1e-3f);
        // At 500 ms neither the task (due at 800) nor the end (at 1000) has come.
        assertTrue(events.isEmpty());

        advance(600);
        assertEquals(110f, node.getPosition().x, 1e-3f);
        assertEquals(60f, node.getPosition().y, 1e-3f);
        // 500 + 600 ms.
        assertEquals(1100, scene.getElapsedTime());
        assertTrue(events.contains("end"));
        assertTrue(events.contains("task 300"));
    }

    @Test
    public void cancelledSetStopsMovingTheNodeAndSendsNoEnd() {
        SceneNode node = new SceneNode(new BlankSource(), 100, 50);
        scene.addNode(node, 1);
        node.prepare();
        final List<String> events = new ArrayList<>();
        ParallelAnimationSet set = ParallelAnimationSet.create(false, new PositionAnimation(0, 0, 100, 0, 1000));
        set.addListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation2 animation) {
                events.add("end");
            }
        });
        node.setAnimation(set);
        scene.tick();
        advance(500);
        // Sampled at 500 ms; after the cancel, 300 more ms must leave it there and must not send
        // onAnimationEnd.
        float x = node.getPosition().x;
        set.cancel();
        advance(300);
        assertEquals(x, node.getPosition().x, 1e-3f);
        assertTrue(events.isEmpty());
    }

    @Test
    public void pausedTimeFrameTimerAndParentTransform() {
        // Paused time never reaches animations; resume restarts the clock.
        SceneNode node = new SceneNode(new BlankSource(), 40, 40);
        scene.addNode(node, 1);
        node.setAnimation(new PositionAnimation(0, 0, 100, 0, 1000));
        scene.tick();
        advance(200);
        scene.pause();
        advance(5000);
        scene.resume();
        advance(300);
        // 200 ms before the pause plus 300 after the resume; the 5000 ms in between are not
        // counted. At 500 of 1000 ms, the move from 0 to 100 gives 50.
        assertEquals(500, scene.getElapsedTime());
        assertEquals(50f, node.getDrawable().getTranslation().x, 1e-3f);

        // A child is placed from the parent's top left and scaled about the parent's position.
        SceneNode parent = new SceneNode(new BlankSource(), 200, 100);
        parent.setPosition(240, 320);
        scene.addNode(parent, 2);
        SceneNode child = new SceneNode(new BlankSource(), 20, 20);
        parent.addChild(child);
        child.setPosition(10, 10);
        parent.setAnimation(ParallelAnimationSet.create(false, new ScaleAnimation(1, 1, 2, 2, 100)));
        // advance(0) renders once with the scale set; the 100 ms that follow are the scale's whole
        // duration, so it ends at 2.
        advance(0);
        advance(100);
        // Parent top left is (140, 270); child at (150, 280) scaled by 2 about (240, 320).
        assertEquals(60f, child.getDrawable().getTranslation().x, 1e-3f);
        assertEquals(240f, child.getDrawable().getTranslation().y, 1e-3f);
        assertEquals(2f, child.getDrawable().getScaling().x, 1e-3f);

        // The node frame timer picks sprite frames: 8 frames at 40 fps take 200 ms.
        TextureSprite sheet = TextureSprite.create(new TextureHolder(3, 600, 400, false), null, false);
        // 4 columns by 2 rows on a 600x400 texture, 8 frames in all, each 150x200.
        sheet.setGrid(4, 2, 8);
        SceneNode mouse = new SceneNode(sheet, 150, 200);
        scene.addNode(mouse, 3);
        mouse.animate(40, 8);
        mouse.stopAnimation(); // starts the timer over
        advance(0);
        // At 40 fps a frame lasts 25 ms, so 100 ms reach frame 100 / 25 = 4.
        advance(100);
        assertEquals(4, sheet.getFrameIndex());
        // 250 ms in all is past the 200 ms that the 8 frames take; the index stays on the last
        // frame, 7, and the sheet is not reported finished.
        advance(150);
        assertEquals(7, sheet.getFrameIndex());
        assertFalse(sheet.isFinished());
    }

    @Test
    public void charMapTextKeepsSlotsAndPicksGlyphFrames() {
        // One row of 12 glyphs on a 240x40 texture; each glyph gets a 30-wide slot.
        CharMapSpriteNode score = new CharMapSpriteNode(new TextureHolder(9, 240, 40, false), "0123456789+%", 30, 60, null);
        score.setOrigin(-1, -1);
        scene.addNode(score, 1);
        score.setPosition(100, 200);
        score.setText("+3x5"); // 'x' is not in the map: skipped, but its slot is kept
        scene.release();

        // Four characters take four 30-wide slots: 4 * 30 = 120, the skipped 'x' included.
        assertEquals(120f, score.getWidth(), 1e-3f);
        List<SceneNode> glyphs = score.collectNodes(false);
        // Only '+', '3' and '5' get a node.
        assertEquals(3, glyphs.size());
        int[] frames = {10, 3, 5};
        // Each left edge is 100 plus 30 per slot, for slots 0, 1 and 3; slot 2 is the missing 'x'.
        float[] left = {100, 130, 190};
        for (int i = 0; i < 3; ++i) {
            SceneNode glyph = glyphs.get(i);
            assertEquals(frames[i], ((TextureSprite) glyph.getDrawable()).getFrameIndex());
            assertEquals(left[i], glyph.getPosition().x, 1e-3f);
            assertEquals(200f, glyph.getPosition().y, 1e-3f);
        }
    }
}
