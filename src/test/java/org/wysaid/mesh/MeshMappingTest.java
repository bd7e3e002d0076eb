/*
 * Checks, under Robolectric with GL calls caught by RecordingGLES20, what a MeshSpriteNode hands
 * to GL when it draws a mask over a face. For each of three spaces (camera frame, scene and mask
 * image) it checks the direction, centre and one-pixel step of two face points, plus the textures
 * on units 0 and 1 and the draw call. Each test sets up nodes, calls scene.release() to render,
 * then reads the recorded uniforms back by name. A last test checks the vertex count of a
 * custom-shaped Sprite.
 */
package org.wysaid.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.wysaid.geometry.TexCoords;
import org.wysaid.scene.MeshSpriteNode;
import org.wysaid.scene.SceneNode;
import org.wysaid.scene.Scheduler;
import org.wysaid.sprite.BlankSource;
import org.wysaid.sprite.CustomSprite;
import org.wysaid.sprite.Sprite;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class MeshMappingTest {

    /**
     * Tolerance for the float uniform checks; expected values such as 174.5 / 480 don't come out
     * exact.
     */
    private static final float E = 1e-4f;
    private static final int CAMERA_TEXTURE = 5;
    private static final int MASK_TEXTURE = 7;

    private Scheduler scene;
    private MeshSpriteNode face;

    @Before
    public void setUp() {
        // The recorder keeps its maps in static fields, so they are emptied before each test;
        // otherwise uniforms, bindings and draws of an earlier test would still be read.
        RecordingGLES20.clear();
        // A 480x640 scene showing a 720x1280 camera frame, with a 150x200 face slot whose top
        // left is at (100, 100).
        scene = new Scheduler(480, 640);
        SceneNode root = new SceneNode(new BlankSource(), 480, 640);
        root.setPosition(240, 320);
        scene.setRootNode(root);
        face = new MeshSpriteNode(150, 200);
        face.setOrigin(-1, -1);
        face.setPosition(100, 100);
        // The view size is the camera frame that the source points are given in; srcFaceStep below
        // is one over it, 1/720 by 1/1280.
        face.setViewSize(720, 1280);
        scene.addNode(face, 1);
        face.setTextureUnit(CAMERA_TEXTURE);
    }

    private static void assertUniform(String name, float x, float y) {
        assertArrayEquals(name, new float[]{x, y}, RecordingGLES20.uniform(name), E);
    }

    @Test
    public void facePointsAreMappedOntoTheSlot() {
        // Two points inside the 150x200 mask image give the mask uniforms: a direction of 111 - 38
        // = 73 and a centre of (74.5, 83).
        face.setRegion(MASK_TEXTURE, new float[]{38, 83, 111, 83}, 150, 200);
        face.setRegionCoords(new float[]{38, 101, 111, 101});
        // Face points in camera-frame pixels: the source direction is (420 - 300, 700 - 700) =
        // (120, 0) and their centre is (360, 700).
        face.setFacePoints(new float[]{300, 700, 420, 700});

        // release() renders the scene, and that render is what sets the uniforms, binds the
        // textures and draws.
        scene.release();

        // Source: the two face points in the camera frame.
        assertUniform("srcUpDir", 120, 0);
        assertUniform("uTexCoord", 360f / 720, 700f / 1280);
        assertUniform("srcFaceStep", 1f / 720, 1f / 1280);
        // Destination: the slot's points moved to (138, 201) and (211, 201) in the scene; y is
        // flipped for GL.
        assertUniform("dstUpDir", -73, 0);
        // x is the centre of the destination points, (138 + 211) / 2 = 174.5, over the scene width
        // 480; y is 201 over 640, flipped.
        assertUniform("uPosition", 174.5f / 480, 1 - 201f / 640);
        assertUniform("dstFaceStep", 1f / 480, 1f / 640);
        // Mask: its own two points in the 150x200 mask image.
        assertUniform("maskUpDir", 73, 0);
        assertUniform("uMaskCoord", 74.5f / 150, 83f / 200);
        assertUniform("maskFaceStep", 1f / 150, 1f / 200);

        // Camera frame on texture unit 0 and mask on unit 1, as the recorder keys bindings by
        // active unit.
        assertEquals(CAMERA_TEXTURE, (int) RecordingGLES20.boundTextures.get(0));
        assertEquals(MASK_TEXTURE, (int) RecordingGLES20.boundTextures.get(1));
        int[] draw = RecordingGLES20.draws.get(RecordingGLES20.draws.size() - 1);
        assertArrayEquals(new int[]{GLES20.GL_TRIANGLE_FAN, 0, 32}, draw);
    }

    @Test
    public void atlasFramesAndMissingFace() {
        // Frame 5 of a 4x2 atlas of 150x200 cells sits in column 1, row 1.
        Atlas.AtlasEntry entry = Atlas.create().setTexture(MASK_TEXTURE, 600, 400).setGrid(4, 2, 8);
        // Every frame gets the points (40, 150 - i) and (110, 150 - i), so frame 5 has (40, 145)
        // and (110, 145): a direction of 70 and a centre of (75, 145) within its cell.
        TexCoords[] frames = new TexCoords[8];
        for (int i = 0; i < 8; ++i) {
            frames[i] = new TexCoords(40, 150 - i, 110, 150 - i);
            entry.setFrame(i, frames[i]);
        }
        face.setAtlas(entry, frames);
        // 40 frames per second over 8 frames: 25 ms a frame and 200 ms in all, so 125 ms lands on
        // frame 125 / 25 = 5.
        face.animate(40, 8);
        face.stopAnimation();
        face.update(125); // 125 of 200 ms: frame 5
        face.setFacePoints(new float[]{300, 700, 420, 700});
        scene.release();

        assertUniform("maskUpDir", 70, 0);
        // Frame 5's cell starts at (150, 200) in the 600x400 texture, with cells 600 / 4 = 150
        // wide and 400 / 2 = 200 high. Moved by the slot's top left (100, 100), the same centre
        // gives the destination centre (175, 245).
        assertUniform("uMaskCoord", (150 + 75f) / 600, (200 + 145f) / 400);
        // The frame's points are the destination too.
        assertUniform("uPosition", 175f / 480, 1 - 245f / 640);

        // Without a face nothing more is drawn.
        int drawn = RecordingGLES20.draws.size();
        // The count taken before clearing must include the face draw, or the equality below would
        // prove nothing.
        assertTrue(drawn > 0);
        face.setFacePoints(null);
        scene.release();
        assertEquals(drawn, RecordingGLES20.draws.size());
    }

    @Test
    public void customShapeSpriteDrawsEachOfItsVertices() {
        // Six (x, y) pairs in twelve floats, so the fan below has six vertices.
        float[] hexagon = {1, 0, 0.5f, 0.87f, -0.5f, 0.87f, -1, 0, -0.5f, -0.87f, 0.5f, -0.87f};
        Sprite sprite = Sprite.create(new TextureHolder(MASK_TEXTURE, 64, 64, false), null,
                CustomSprite.createSharedBuffer(false, hexagon), false);
        // render() alone issues the draw, with no scene around it, so it is the first call
        // recorded.
        sprite.render();
        assertArrayEquals(new int[]{GLES20.GL_TRIANGLE_FAN, 0, 6}, RecordingGLES20.draws.get(0));
    }
}
