/*
 * Warps a mask and lookup image onto tracked face landmarks and composites the result over the
 * camera frame. Face updates are queued by setFaces/updateCameraFacePoints and run at the start of
 * the next onDraw. There they fill a deduplicated mesh of vertices, mask texture coordinates and
 * triangle indices, drawn in drawMesh. onDraw renders the frame into one offscreen target and the
 * warped mesh into another, then draws both to the caller's framebuffer. Mesh vertex positions are
 * rebuilt for every update. Texture coordinates and indices are rebuilt and re-uploaded only when
 * the face count changes, because they depend on nothing else.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.SparseArray;

import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.loader.AssetBitmapLoader;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple3;
import com.velbeno.plugin.magicemoji.filter.morph.util.LogUtil;
import com.velbeno.plugin.magicemoji.filter.morph.util.SimpleQueueHelper;
import com.velbeno.plugin.magicemoji.util.EncryptionUtils;
import com.velbeno.plugin.magicemoji.util.FacePointsFilterUtils;
import com.velbeno.plugin.magicemoji.util.IOUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class GPUImageMaskLookupFilter extends GPUImageFilter implements CameraStateSink {
    /**
     * Landmarks per face. A flat point list holds face k's landmarks at k * 101 through k * 101 +
     * 100, so 202 points mean two faces.
     */
    private static final int FACE_POINTS_SIZE = 101;
    // Triangle list over the landmark indices of a single face.
    private static final int[] INNER_FACE_INDEX = new int[]{97, 24, 29, 23, 24, 29, 23, 29, 30, 19, 20, 0, 33, 34, 18, 19, 20, 28, 20, 21, 28, 21, 28, 27, 21, 27, 22, 22, 27, 26, 22, 23, 26, 26, 25, 23, 23, 24, 25, 29, 30, 38, 30, 31, 38, 31, 38, 37, 31, 32, 37, 32, 37, 36, 32, 33, 36, 36, 35, 33, 33, 34, 35, 0, 1, 39, 0, 19, 39, 19, 28, 39, 28, 39, 40, 28, 40, 27, 27, 40, 41, 27, 41, 26, 26, 41, 42, 26, 42, 25, 25, 42, 43, 25, 43, 24, 24, 43, 44, 24, 44, 45, 24, 45, 63, 24, 63, 97, 97, 74, 29, 29, 51, 74, 51, 52, 29, 29, 52, 53, 29, 53, 38, 38, 53, 54, 38, 54, 37, 37, 54, 55, 37, 55, 36, 36, 55, 56, 36, 56, 35, 35, 56, 57, 35, 57, 34, 34, 57, 18, 17, 18, 57, 1, 39, 2, 2, 39, 50, 2, 50, 49, 2, 49, 48, 48, 47, 65, 47, 46, 65, 46, 45, 64, 64, 65, 47, 2, 65, 48, 45, 64, 63, 46, 64, 65, 58, 57, 17, 58, 16, 17, 59, 58, 16, 60, 59, 16, 60, 16, 72, 60, 61, 72, 61, 62, 72, 62, 72, 73, 51, 62, 73, 51, 73, 74, 63, 97, 64, 97, 74, 73, 64, 73, 97, 64, 73, 98, 64, 65, 98, 72, 73, 98, 65, 98, 99, 72, 98, 99, 99, 71, 72, 99, 70, 71, 99, 69, 70, 99, 68, 69, 99, 67, 68, 99, 66, 67, 99, 65, 66, 65, 2, 3, 65, 3, 66, 66, 3, 4, 66, 4, 67, 67, 4, 75, 67, 75, 76, 67, 76, 77, 67, 68, 77, 68, 77, 78, 68, 69, 78, 78, 79, 69, 69, 70, 79, 79, 80, 70, 70, 80, 81, 70, 81, 14, 70, 71, 14, 14, 15, 71, 71, 72, 15, 15, 16, 72, 4, 5, 75, 5, 6, 75, 75, 86, 6, 6, 7, 86, 85, 86, 7, 7, 8, 85, 84, 85, 8, 8, 9, 84, 83, 84, 9, 83, 9, 10, 82, 83, 10, 82, 10, 11, 81, 82, 11, 11, 12, 81, 12, 13, 81, 13, 14, 81, 75, 76, 87, 76, 87, 88, 76, 88, 77, 77, 88, 78, 78, 88, 89, 78, 89, 79, 79, 89, 90, 79, 90, 80, 80, 90, 91, 80, 91, 81, 91, 81, 82, 91, 82, 92, 82, 92, 83, 92, 83, 93, 83, 93, 84, 93, 84, 94, 84, 94, 85, 94, 85, 86, 94, 86, 87, 86, 87, 75, 39, 40, 50, 40, 41, 50, 49, 50, 41, 41, 42, 49, 49, 48, 42, 42, 43, 48, 48, 47, 43, 43, 44, 47, 47, 46, 44, 44, 45, 46, 51, 52, 62, 52, 62, 53, 53, 62, 61, 61, 54, 53, 54, 61, 60, 60, 54, 55, 55, 60, 59, 59, 55, 56, 56, 59, 58, 56, 57, 58, 87, 88, 94, 88, 89, 94, 89, 94, 93, 89, 90, 93, 90, 93, 92, 90, 91, 92};
    private static final int MAX_FACE_COUNT = 4;
    /**
     * Camera state is passed to the mesh shader as uniforms in drawMesh.
     */
    protected int mCameraRotation;
    private int mCameraRotationHandle;
    private int mFilterInputTextureUniform2;
    private int mFilterInputTextureUniform3;
    private int mFilterThirdTextureCoordinateAttribute;
    private int mFrontCameraHandle;
    private int mIndexBufferIndex;
    protected boolean mIsFrontCamera;
    protected boolean mIsRecording;
    /**
     * Buffer object names generated in onInit for mesh positions, mask texture coordinates and
     * triangle indices.
     */
    private int mMeshBufferIndex;
    private PointVertexTransform mPointVertexTransform;
    private int mRecordingHandle;
    private int mTextureBufferIndex;
    private String mLookupFragmentShader;
    private Bitmap mLookupBitmap = null;
    private String mLookupVertexShader;
    private Bitmap mMaskBitmap = null;
    private int mFilterSourceTexture2 = -1;
    private int mFilterSourceTexture3 = -1;
    /**
     * Mask texture coordinates per landmark index (0 to 100), normalized to 0..1 by the mask
     * bitmap size. They are looked up without the per-face offset, so every face shares the same
     * mask layout.
     */
    private SparseArray<Tuple2> mMaskTexCoordinates = null;
    private FloatBuffer mTexBuffer = null;
    private FloatBuffer mMeshBuffer = null;
    private ShortBuffer mIndexBuffer = null;
    /**
     * Triangle-list indices into the compacted vertex array. A landmark shared by several
     * triangles appears here more than once but is stored as a vertex only once.
     */
    private List<Integer> mIndexArray = null;
    /**
     * Maps a flat landmark index (face offset included) to its slot in the compacted vertex array.
     * Its size is the unique vertex count used for buffer upload sizes.
     */
    private SparseArray<Integer> mVertex2IndexMap = null;
    /**
     * Face updates are handed to onDraw through this queue, so the mesh buffers are only written
     * where they are also drawn.
     */
    private SimpleQueueHelper mQueue = new SimpleQueueHelper();
    /**
     * Face count for which mTexBuffer and mIndexArray were last built; -1 forces a rebuild.
     */
    private int mVBOInitOnceFlag = -1;
    /**
     * Face count for which texture coordinates and indices were last uploaded to their buffer
     * objects; -1 forces a re-upload.
     */
    private int mVBOUploadOnceFlag = -1;
    private int mMeshProgramId = -1;
    private int mTmpFBO = -1;
    private int mTmpFBOTexture = -1;
    private int mMeshFBO = -1;
    private int mMeshTexture = -1;
    /**
     * Framebuffer binding and viewport captured at the start of each mesh frame, so the final pass
     * returns to whatever target the caller had bound.
     */
    private IntBuffer mScreenFBO = IntBuffer.allocate(1);
    private int[] mScreenViewport = new int[4];
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Starts at -1, meaning no update has run yet. The empty-face update sets it to 0, which makes
     * onDraw draw the input unchanged.
     */
    private int mFaceCount = -1;
    /**
     * All landmarks of the current update, keyed by flat index.
     */
    private SparseArray<Tuple2> mFacePoints = new SparseArray();
    /**
     * Full-screen quad with unrotated texture coordinates, used for the compositing passes. The
     * offscreen textures already hold the frame in output orientation.
     */
    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;

    public GPUImageMaskLookupFilter(int width, int height, String vs, String fs) {
        // The base program is a plain textured passthrough. It draws the input into the offscreen
        // target and the two textures to the screen, while the given lookup shaders are compiled
        // separately in onInit.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
        this.mWidth = width;
        this.mHeight = height;
        this.mVertex2IndexMap = new SparseArray();
        this.mMaskTexCoordinates = new SparseArray();
        this.mIndexArray = new ArrayList();
        this.mLookupVertexShader = vs;
        this.mLookupFragmentShader = fs;
        // Direct, native-order buffers are needed so GL can read the floats; position 0 is reset
        // after the put so the whole quad is read.
        this.mGLCubeBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE_VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) this.mGLCubeBuffer.put(TextureRotationUtil.CUBE_VERTICES)).position(0);
        this.mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) this.mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION)).position(0);
    }

    public void onInit() {
        super.onInit();
        // The mesh program must declare inputTextureCoordinate3, inputImageTexture2,
        // inputImageTexture3, isFront, cameraRotation and isRecording. A name it lacks yields
        // location -1, which GL ignores.
        this.mMeshProgramId = OpenGlUtils.loadProgram(this.mLookupVertexShader, this.mLookupFragmentShader);
        this.mFilterThirdTextureCoordinateAttribute = GLES20.glGetAttribLocation(this.mMeshProgramId, "inputTextureCoordinate3");
        this.mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(this.mMeshProgramId, "inputImageTexture2");
        this.mFilterInputTextureUniform3 = GLES20.glGetUniformLocation(this.mMeshProgramId, "inputImageTexture3");
        this.mFrontCameraHandle = GLES20.glGetUniformLocation(this.mMeshProgramId, "isFront");
        this.mCameraRotationHandle = GLES20.glGetUniformLocation(this.mMeshProgramId, "cameraRotation");
        this.mRecordingHandle = GLES20.glGetUniformLocation(this.mMeshProgramId, "isRecording");
        int[] bindex = new int[3];
        GLES20.glGenBuffers(bindex.length, bindex, 0);
        this.mMeshBufferIndex = bindex[0];
        this.mTextureBufferIndex = bindex[1];
        this.mIndexBufferIndex = bindex[2];
        // Capacity is 2 floats for each triangle-list entry of up to four faces. That bounds the
        // unique vertex count, since deduplication only shrinks it.
        this.mTexBuffer = ByteBuffer.allocateDirect(INNER_FACE_INDEX.length * 2 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.mMeshBuffer = ByteBuffer.allocateDirect(INNER_FACE_INDEX.length * 2 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // length * 4 * 2 bytes holds length * 4 shorts, one per index entry for up to four faces.
        // Indices are cast to short in drawMesh.
        this.mIndexBuffer = ByteBuffer.allocateDirect(INNER_FACE_INDEX.length * 4 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        createFbo();
    }

    // Rebuilds the mesh vertices on the GL thread; texture coordinates and indices only when the face count changes.
    public void updateCameraFacePoints(final List<Tuple2> facePoints, final List<Tuple3> face3dPoses) {
        // Empty input is queued like any other update, so the next onDraw takes the
        // passthrough path.
        if (facePoints == null || facePoints.size() == 0) {
            this.mQueue.offer(new Runnable() {
                public void run() {
                    GPUImageMaskLookupFilter.this.mFaceCount = 0;
                    GPUImageMaskLookupFilter.this.mFacePoints.clear();
                }
            });
            return;
        }
        this.mQueue.offer(new Runnable() {
            public void run() {
                // Integer division: 303 points give 3 faces, and any leftover points past the last
                // full face are ignored.
                GPUImageMaskLookupFilter.this.mFaceCount = facePoints.size() / GPUImageMaskLookupFilter.FACE_POINTS_SIZE;
                GPUImageMaskLookupFilter.this.mFacePoints.clear();
                for (int i = 0; i < facePoints.size(); i++) {
                    GPUImageMaskLookupFilter.this.mFacePoints.put(i, facePoints.get(i));
                }
                ((Buffer) GPUImageMaskLookupFilter.this.mMeshBuffer).position(0);
                // Texture coordinates and indices depend only on the face count, so they are
                // rewritten only when it differs from the count they were built for. Positions are
                // rewritten on every update because the landmarks move.
                if (GPUImageMaskLookupFilter.this.mVBOInitOnceFlag != GPUImageMaskLookupFilter.this.mFaceCount) {
                    ((Buffer) GPUImageMaskLookupFilter.this.mTexBuffer).position(0);
                    GPUImageMaskLookupFilter.this.mIndexArray.clear();
                }
                // Cleared on every update. It also tells drawMesh how many vertices to upload, so
                // it must reflect the current frame's face count.
                GPUImageMaskLookupFilter.this.mVertex2IndexMap.clear();
                int mesh_vertex_index = 0;
                for (int faceIndex = 0; faceIndex < GPUImageMaskLookupFilter.this.mFaceCount; faceIndex++) {
                    for (int k = 0; k < GPUImageMaskLookupFilter.INNER_FACE_INDEX.length; k++) {
                        // The face offset keeps faces apart. Landmark 97 of the second face
                        // becomes 97 + 101 = 198.
                        int index = GPUImageMaskLookupFilter.INNER_FACE_INDEX[k] + (GPUImageMaskLookupFilter.FACE_POINTS_SIZE * faceIndex);
                        // A vertex is emitted the first time its landmark appears. The triangle
                        // list opens 97, 24, 29, 23, 24, 29, so vertices 0 to 3 go to landmarks
                        // 97, 24, 29, 23 and the indices read 0, 1, 2, 3, 1, 2.
                        if (GPUImageMaskLookupFilter.this.mVertex2IndexMap.get(index) == null) {
                            Tuple2 point = (Tuple2) GPUImageMaskLookupFilter.this.mFacePoints.get(index);
                            // point2vertex relies on mPointVertexTransform, which is set only by
                            // setCameraFacing, setCameraRotation or setRecordingState. One of them
                            // must have run before a non-empty update runs.
                            Tuple2 vertex = GPUImageMaskLookupFilter.this.point2vertex(point);
                            GPUImageMaskLookupFilter.this.mMeshBuffer.put(vertex.x);
                            GPUImageMaskLookupFilter.this.mMeshBuffer.put(vertex.y);
                            if (GPUImageMaskLookupFilter.this.mVBOInitOnceFlag != GPUImageMaskLookupFilter.this.mFaceCount) {
                                // Looked up by the raw landmark index, so every landmark used by
                                // the triangle list needs an entry from setMaskTextureCoordinates.
                                Tuple2 texture = (Tuple2) GPUImageMaskLookupFilter.this.mMaskTexCoordinates.get(GPUImageMaskLookupFilter.INNER_FACE_INDEX[k]);
                                GPUImageMaskLookupFilter.this.mTexBuffer.put(texture.x);
                                GPUImageMaskLookupFilter.this.mTexBuffer.put(texture.y);
                                GPUImageMaskLookupFilter.this.mIndexArray.add(Integer.valueOf(mesh_vertex_index));
                            }
                            GPUImageMaskLookupFilter.this.mVertex2IndexMap.put(index, mesh_vertex_index);
                            mesh_vertex_index++;
                        } else if (GPUImageMaskLookupFilter.this.mVBOInitOnceFlag != GPUImageMaskLookupFilter.this.mFaceCount) {
                            // A repeated landmark only adds an index to the already emitted
                            // vertex.
                            GPUImageMaskLookupFilter.this.mIndexArray.add(GPUImageMaskLookupFilter.this.mVertex2IndexMap.get(index));
                        }
                    }
                }
                // Recorded after the build, so a later update with the same face count keeps the
                // cached texture coordinates and indices.
                GPUImageMaskLookupFilter.this.mVBOInitOnceFlag = GPUImageMaskLookupFilter.this.mFaceCount;
            }
        });
    }

    private void createFbo() {
        // Runs only while no offscreen target exists. onOutputSizeChanged resets the handle to -1
        // so both targets are recreated at the new size.
        if (this.mTmpFBO == -1) {
            int[] fbo = new int[1];
            int[] texture = new int[1];
            GLES20.glGenFramebuffers(1, fbo, 0);
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(3553, texture[0]);
            // RGBA byte storage at the output size with no initial data, linear filtering and
            // clamp-to-edge wrapping. The framebuffer is then unbound so later drawing does not
            // land in it.
            GLES20.glTexImage2D(3553, 0, 6408, this.mWidth, this.mHeight, 0, 6408, 5121, null);
            GLES20.glTexParameterf(3553, 10240, 9729.0f);
            GLES20.glTexParameterf(3553, 10241, 9729.0f);
            GLES20.glTexParameterf(3553, 10242, 33071.0f);
            GLES20.glTexParameterf(3553, 10243, 33071.0f);
            GLES20.glBindFramebuffer(36160, fbo[0]);
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, texture[0], 0);
            GLES20.glBindTexture(3553, 0);
            GLES20.glBindFramebuffer(36160, 0);
            this.mTmpFBO = fbo[0];
            this.mTmpFBOTexture = texture[0];
            // The second target receives only the warped mesh and is later blended over the frame.
            int[] fbo2 = new int[1];
            int[] texture2 = new int[1];
            GLES20.glGenFramebuffers(1, fbo2, 0);
            GLES20.glGenTextures(1, texture2, 0);
            GLES20.glBindTexture(3553, texture2[0]);
            GLES20.glTexImage2D(3553, 0, 6408, this.mWidth, this.mHeight, 0, 6408, 5121, null);
            GLES20.glTexParameterf(3553, 10240, 9729.0f);
            GLES20.glTexParameterf(3553, 10241, 9729.0f);
            GLES20.glTexParameterf(3553, 10242, 33071.0f);
            GLES20.glTexParameterf(3553, 10243, 33071.0f);
            GLES20.glBindFramebuffer(36160, fbo2[0]);
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, texture2[0], 0);
            GLES20.glBindTexture(3553, 0);
            GLES20.glBindFramebuffer(36160, 0);
            this.mMeshFBO = fbo2[0];
            this.mMeshTexture = texture2[0];
        }
    }

    private void saveScreenFBO() {
        // Reads the current framebuffer binding and viewport from GL state; switchScreenFBO
        // restores them.
        GLES20.glGetIntegerv(36006, this.mScreenFBO);
        GLES20.glGetIntegerv(2978, IntBuffer.wrap(this.mScreenViewport));
    }

    private void switchScreenFBO() {
        GLES20.glBindFramebuffer(36160, this.mScreenFBO.get(0));
        GLES20.glViewport(this.mScreenViewport[0], this.mScreenViewport[1], this.mScreenViewport[2], this.mScreenViewport[3]);
        // The clear uses whatever clear color is current at that moment. The transparent color set
        // afterwards applies to the next clear.
        GLES20.glClear(16384);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    }

    private void switchTmpFBO() {
        GLES20.glBindFramebuffer(36160, this.mTmpFBO);
        GLES20.glViewport(0, 0, this.mWidth, this.mHeight);
        GLES20.glClear(16384);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    }

    private void switchMeshFBO() {
        GLES20.glBindFramebuffer(36160, this.mMeshFBO);
        GLES20.glViewport(0, 0, this.mWidth, this.mHeight);
        GLES20.glClear(16384);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Runs pending face-point work here, on the drawing thread, before mFaceCount is read.
        this.mQueue.consumeLast();
        // No faces: the input is drawn straight to the caller's target without the offscreen
        // passes.
        if (this.mFaceCount == 0) {
            super.onDraw(textureId, cubeBuffer, textureBuffer);
            return;
        }
        saveScreenFBO();
        switchTmpFBO();
        // The base program draws the camera frame into the temporary target with the caller's
        // geometry, so later passes can sample it with the plain quad.
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        switchMeshFBO();
        // The base onDraw selects its own program, so the mesh program is made current again
        // before drawMesh.
        GLES20.glUseProgram(this.mMeshProgramId);
        drawMesh(this.mTmpFBOTexture);
        switchScreenFBO();
        // Copies the frame to the restored target, then blends the mesh texture over it with
        // factors ONE and ONE_MINUS_SRC_ALPHA, a premultiplied-alpha over. Blending is disabled
        // afterwards so later filters are not affected.
        super.onDraw(this.mTmpFBOTexture, this.mGLCubeBuffer, this.mGLTextureBuffer);
        GLES20.glEnable(3042);
        GLES20.glBlendFunc(1, 771);
        super.onDraw(this.mMeshTexture, this.mGLCubeBuffer, this.mGLTextureBuffer);
        GLES20.glDisable(3042);
    }

    private void setupPointTransform() {
        // Every camera setting installs the same PreviewFront mapping; the settings reach the
        // shader as uniforms instead.
        this.mPointVertexTransform = new PreviewFront();
    }

    private Tuple2 point2vertex(Tuple2 point) {
        return this.mPointVertexTransform.transform(point);
    }

    public void setMaskTextureCoordinates(HashMap<Integer, Tuple2> texcoords) {
        for (Integer intValue : texcoords.keySet()) {
            // Entries are merged into the existing map, so keys not present here keep their
            // earlier coordinates.
            this.mMaskTexCoordinates.put(intValue.intValue(), texcoords.get(Integer.valueOf(intValue.intValue())));
        }
    }

    /**
     * Parses entries of the form index:x,y separated by semicolons, with x and y in mask-bitmap
     * pixels. With a 512x256 mask, 12:256,128 maps landmark 12 to (0.5, 0.5). Blank entries are
     * skipped, and malformed ones throw from split indexing or number parsing.
     */
    public void setMaskTextureCoordinates(String transx) {
        if (this.mMaskBitmap == null) {
            throw new InvalidParameterException("set mask bitmap first.");
        }
        String[] lines = transx.split(";");
        HashMap<Integer, Tuple2> map = new HashMap();
        for (String line : lines) {
            if (!(line == null || line.replaceAll(" ", "").replaceAll("\n", "").length() == 0)) {
                String[] items = line.split(":");
                Integer key = Integer.valueOf(Integer.parseInt(items[0]));
                String[] xy = items[1].split(",");
                map.put(key, new Tuple2(Float.parseFloat(xy[0]) / ((float) this.mMaskBitmap.getWidth()), Float.parseFloat(xy[1]) / ((float) this.mMaskBitmap.getHeight())));
            }
        }
        setMaskTextureCoordinates(map);
    }

    public void setLookupBitmap(Bitmap bitmap) {
        // A recycled bitmap is ignored entirely. Null clears the stored bitmap but leaves any
        // uploaded texture in place.
        if (bitmap == null || !bitmap.isRecycled()) {
            this.mLookupBitmap = bitmap;
            if (this.mLookupBitmap != null) {
                final Bitmap bitmap2 = bitmap;
                runOnDraw(new Runnable() {
                    public void run() {
                        // Uploads once on the GL thread into texture unit 3, where drawMesh binds
                        // it. While a texture exists, later bitmaps are stored but not uploaded
                        // until onDestroy resets the handle to -1.
                        if (GPUImageMaskLookupFilter.this.mFilterSourceTexture2 == -1 && !bitmap2.isRecycled()) {
                            GLES20.glActiveTexture(33987);
                            GPUImageMaskLookupFilter.this.mFilterSourceTexture2 = OpenGlUtils.loadTexture(bitmap2, -1, false);
                        }
                    }
                });
            }
        }
    }

    public void setMaskBitmap(Bitmap bitmap) {
        if (bitmap == null || !bitmap.isRecycled()) {
            this.mMaskBitmap = bitmap;
            if (this.mMaskBitmap != null) {
                final Bitmap bitmap2 = bitmap;
                runOnDraw(new Runnable() {
                    public void run() {
                        // Same once-only upload as the lookup texture, into unit 4 for
                        // inputImageTexture3.
                        if (GPUImageMaskLookupFilter.this.mFilterSourceTexture3 == -1 && !bitmap2.isRecycled()) {
                            GLES20.glActiveTexture(33988);
                            GPUImageMaskLookupFilter.this.mFilterSourceTexture3 = OpenGlUtils.loadTexture(bitmap2, -1, false);
                        }
                    }
                });
            }
        }
    }

    private void recycleBitmap() {
        if (this.mLookupBitmap != null && !this.mLookupBitmap.isRecycled()) {
            this.mLookupBitmap.recycle();
            this.mLookupBitmap = null;
        }
        if (this.mMaskBitmap != null && !this.mMaskBitmap.isRecycled()) {
            this.mMaskBitmap.recycle();
            this.mMaskBitmap = null;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Handles are reset to -1 so setLookupBitmap and setMaskBitmap would upload again after a
        // new onInit.
        GLES20.glDeleteTextures(2, new int[]{this.mFilterSourceTexture2, this.mFilterSourceTexture3}, 0);
        this.mFilterSourceTexture2 = -1;
        this.mFilterSourceTexture3 = -1;
        recycleBitmap();
        GLES20.glDeleteTextures(1, new int[]{this.mTmpFBOTexture}, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{this.mTmpFBO}, 0);
        GLES20.glDeleteTextures(1, new int[]{this.mMeshTexture}, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{this.mMeshFBO}, 0);
        this.mTmpFBO = -1;
        this.mTmpFBOTexture = -1;
        this.mMeshFBO = -1;
        this.mMeshTexture = -1;
        GLES20.glDeleteProgram(this.mMeshProgramId);
        this.mMeshProgramId = -1;
        GLES20.glDeleteBuffers(3, new int[]{this.mMeshBufferIndex, this.mTextureBufferIndex, this.mIndexBufferIndex}, 0);
        // Resetting both flags forces the next update and draw to rebuild and re-upload texture
        // coordinates and indices into the new buffer objects.
        this.mVBOInitOnceFlag = -1;
        this.mVBOUploadOnceFlag = -1;
    }

    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        LogUtil.INFO.log("onOutputSizeChanged:" + width + "," + height);
        // Targets are deleted only if they were created; createFbo then rebuilds them because
        // every handle was just set to -1.
        if (this.mTmpFBO > 0) {
            GLES20.glDeleteTextures(1, new int[]{this.mTmpFBOTexture}, 0);
            GLES20.glDeleteFramebuffers(1, new int[]{this.mTmpFBO}, 0);
            GLES20.glDeleteTextures(1, new int[]{this.mMeshTexture}, 0);
            GLES20.glDeleteFramebuffers(1, new int[]{this.mMeshFBO}, 0);
        }
        this.mWidth = width;
        this.mHeight = height;
        this.mTmpFBO = -1;
        this.mTmpFBOTexture = -1;
        this.mMeshFBO = -1;
        this.mMeshTexture = -1;
        createFbo();
    }

    private void drawMesh(int textureId) {
        // The offscreen frame goes to unit 0, the lookup image to unit 3 and the mask to unit 4.
        // These match the units the bitmap uploads used.
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(3553, textureId);
        GLES20.glUniform1i(this.mGLUniformTexture, 0);
        GLES20.glActiveTexture(33987);
        GLES20.glBindTexture(3553, this.mFilterSourceTexture2);
        GLES20.glUniform1i(this.mFilterInputTextureUniform2, 3);
        GLES20.glActiveTexture(33988);
        GLES20.glBindTexture(3553, this.mFilterSourceTexture3);
        GLES20.glUniform1i(this.mFilterInputTextureUniform3, 4);
        ((Buffer) this.mMeshBuffer).position(0);
        GLES20.glBindBuffer(34962, this.mMeshBufferIndex);
        // Positions are uploaded every frame: unique vertex count × 2 floats × 4 bytes. With 150
        // unique vertices that is 1200 bytes.
        GLES20.glBufferData(34962, this.mVertex2IndexMap.size() * 2 * 4, this.mMeshBuffer, 35044);
        GLES20.glVertexAttribPointer(this.mGLAttribPosition, 2, 5126, false, 0, 0);
        GLES20.glEnableVertexAttribArray(this.mGLAttribPosition);
        // Texture coordinates are uploaded only when the face count changed since the last upload.
        // Otherwise the buffer is just bound so the attribute pointer below reads the cached data.
        if (this.mVBOUploadOnceFlag != this.mFaceCount) {
            ((Buffer) this.mTexBuffer).position(0);
            GLES20.glBindBuffer(34962, this.mTextureBufferIndex);
            GLES20.glBufferData(34962, this.mVertex2IndexMap.size() * 2 * 4, this.mTexBuffer, 35044);
        } else {
            GLES20.glBindBuffer(34962, this.mTextureBufferIndex);
        }
        GLES20.glVertexAttribPointer(this.mFilterThirdTextureCoordinateAttribute, 2, 5126, false, 0, 0);
        GLES20.glEnableVertexAttribArray(this.mFilterThirdTextureCoordinateAttribute);
        // Indices are copied into the short buffer and uploaded under the same face-count check,
        // with 2 bytes per index.
        if (this.mVBOUploadOnceFlag != this.mFaceCount) {
            ((Buffer) this.mIndexBuffer).position(0);
            for (Integer intValue : this.mIndexArray) {
                this.mIndexBuffer.put((short) intValue.intValue());
            }
            ((Buffer) this.mIndexBuffer).position(0);
            GLES20.glBindBuffer(34963, this.mIndexBufferIndex);
            GLES20.glBufferData(34963, this.mIndexArray.size() * 2, this.mIndexBuffer, 35044);
        } else {
            GLES20.glBindBuffer(34963, this.mIndexBufferIndex);
        }
        int frontHandle = this.mFrontCameraHandle;
        int frontValue = this.mIsFrontCamera ? 1 : 0;
        GLES20.glUniform1i(frontHandle, frontValue);
        GLES20.glUniform1i(this.mCameraRotationHandle, this.mCameraRotation);
        GLES20.glUniform1i(this.mRecordingHandle, this.mIsRecording ? 1 : 0);
        // Draws mIndexArray.size() indices as triangles of unsigned shorts from the bound index
        // buffer.
        GLES20.glDrawElements(4, this.mIndexArray.size(), 5123, 0);
        GLES20.glDisableVertexAttribArray(this.mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(this.mFilterThirdTextureCoordinateAttribute);
        GLES20.glBindBuffer(34962, 0);
        GLES20.glBindBuffer(34963, 0);
        // Records the uploaded face count. Buffers are unbound above so later base-class draws use
        // client-side arrays again.
        this.mVBOUploadOnceFlag = this.mFaceCount;
        GLES20.glBindTexture(3553, 0);
    }

    public void setFaces(FaceInfo[] faces) {
        List<Tuple2> list;
        List<Tuple3> face3dPoses = new ArrayList();
        // No faces produce an empty list, which queues the update that switches onDraw to
        // passthrough.
        if (faces == null || faces.length == 0) {
            list = Collections.emptyList();
        } else {
            List<Tuple2> list2 = new ArrayList();
            for (FaceInfo faceInfo : faces) {
                // Faces are concatenated in array order. updateCameraFacePoints expects each face
                // to contribute FACE_POINTS_SIZE points, in the landmark order its triangle list
                // uses.
                list2.addAll(FacePointsFilterUtils.getRotatedFacePoints(faceInfo));
                face3dPoses.add(new Tuple3(faceInfo.pitch, faceInfo.yaw, faceInfo.rotation));
            }
            list = list2;
        }
        updateCameraFacePoints(list, face3dPoses);
    }

    public void setCameraFacing(boolean isFrontCamera) {
        this.mIsFrontCamera = isFrontCamera;
        setupPointTransform();
    }

    public void setCameraRotation(int rotation) {
        this.mCameraRotation = rotation;
        setupPointTransform();
    }

    public void setRecordingState(boolean isRecording) {
        this.mIsRecording = isRecording;
        setupPointTransform();
    }

    public void setTextureSize(int width, int height) {
    }

    /**
     * Builds a filter from decrypted shader assets and a style directory root/styleName/. The
     * lookup and mask images are tried as .png and then .jpg, and the mask's .tex file supplies
     * pixel coordinates parsed as in setMaskTextureCoordinates. An IOException from the assets
     * returns null.
     */
    public static GPUImageMaskLookupFilter create(Context context, int videoWidth, int videoHeight, String root, String styleName, MagicEmojiConfig.MaskLookupConfig config, BitmapLoader loader) {
        GPUImageMaskLookupFilter filter = null;
        new AssetBitmapLoader(context);
        try {
            filter = new GPUImageMaskLookupFilter(videoWidth, videoHeight, EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(context.getAssets().open("lookup_mask_vs.glsl.ex"))), EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(context.getAssets().open("lookup_mask_fs.glsl.ex"))));
            String dir = root + "/" + styleName + "/";
            Bitmap lookupBitmap = loader.loadBitmap(dir + config.mLookupName + ".png");
            if (lookupBitmap == null) {
                lookupBitmap = loader.loadBitmap(dir + config.mLookupName + ".jpg");
            }
            filter.setLookupBitmap(lookupBitmap);
            Bitmap maskBitmap = loader.loadBitmap(dir + config.mMaskName + ".png");
            if (maskBitmap == null) {
                maskBitmap = loader.loadBitmap(dir + config.mMaskName + ".jpg");
            }
            filter.setMaskBitmap(maskBitmap);
            String maskTex = loader.loadText(dir + config.mMaskName + ".tex");
            HashMap<Integer, Tuple2> maskTexCoords = new HashMap();
            for (String coord : maskTex.split(";")) {
                if (!(coord == null || coord.replaceAll(" ", "").replaceAll("\n", "").length() == 0)) {
                    String[] subs = coord.split(":");
                    Integer index = Integer.valueOf(Integer.parseInt(subs[0]));
                    String[] xy = subs[1].split(",");
                    // Pixel coordinates are normalized by the mask bitmap size, so the mask must
                    // have loaded from one of the two extensions.
                    maskTexCoords.put(index, new Tuple2(Float.parseFloat(xy[0]) / ((float) maskBitmap.getWidth()), Float.parseFloat(xy[1]) / ((float) maskBitmap.getHeight())));
                }
            }
            filter.setMaskTextureCoordinates(maskTexCoords);
        } catch (IOException e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    class PreviewFront implements PointVertexTransform {
        PreviewFront() {
        }

        public Tuple2 transform(Tuple2 point) {
            // Maps pixel coordinates to clip space with y flipped. For a 720x1280 output, (360,
            // 320) gives x = 0.5 * 2 - 1 = 0 and y = (1 - 0.25) * 2 - 1 = 0.5.
            return new Tuple2(((point.x / ((float) GPUImageMaskLookupFilter.this.mWidth)) * 2.0f) - 1.0f, ((1.0f - (point.y / ((float) GPUImageMaskLookupFilter.this.mHeight))) * 2.0f) - 1.0f);
        }
    }
}
