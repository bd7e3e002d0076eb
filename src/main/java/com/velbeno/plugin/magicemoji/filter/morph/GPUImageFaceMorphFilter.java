/*
 * Warps faces in a camera frame by drawing the frame as a plain quad and then redrawing the face
 * area as an indexed triangle mesh. The mesh's vertex positions are moved by per-feature scale and
 * offset ratios, while its texture coordinates stay at the unmoved positions. Static initializers
 * build the mesh topology once, from landmark keys plus derived keys for outer copies, spline
 * points and edge midpoints. setFaces passes the newest landmarks to updateCameraFacePoints, which
 * only queues a task. onDraw draws the quad, runs only the newest queued task to rebuild the
 * points and vertex arrays, then uploads and draws the mesh; the private constructor is reached
 * only through Builder.build.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.opengl.GLES20;

import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.morph.cg.MyCGLib;
import com.velbeno.plugin.magicemoji.filter.morph.cg.MyCatmullRomSpline;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple3;
import com.velbeno.plugin.magicemoji.filter.morph.util.LogUtil;
import com.velbeno.plugin.magicemoji.filter.morph.util.MyGLESUtil;
import com.velbeno.plugin.magicemoji.util.FacePointsFilterUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The ConcurrentLinkedQueue mMyQueue is the hand-off between the caller of setFaces and onDraw,
 * where the queued rebuild of mFakeFacePoints, mTextureCoordinates and the buffers actually runs.
 */
public class GPUImageFaceMorphFilter extends GPUImageFilter implements CameraStateSink {

    /**
     * 每个切分三角形拆成的小三角形个数
     */
    private static final int SPLIT_TRIANGLE_PART_SIZE = 4;

    /**
     * 插值分区的个数
     */
    private static int INTERPOLATION_PARTITION_COUNT = 2;


    /**
     * Size of the pixel space the landmark coordinates live in; point2vertex and
     * storeTextureCoordinates divide by these, so both must be nonzero before the first update
     * runs.
     */
    protected int WIDTH = 0;
    protected int HEIGHT = 0;
    private int mMeshTagAttribute = -1;
    /**
     * Points shifted together by mMouthOffsetRatio in morph: the mouth ring 75 to 86 plus the
     * three points derived by updateCheekPoints.
     */
    int[] mouthIndex = new int[]{75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 282, 284, 286};
    /**
     * Working map from point key to pixel position. Keys are raw landmark indices, 200+i for
     * outward copies, 1000*(i+1)+k for spline points, the fixed derived keys 265 to 297, and
     * calSplitTriangleIndex keys for edge midpoints; each update clears and refills it.
     */
    private HashMap<Integer, Tuple2> mFakeFacePoints = new HashMap<Integer, Tuple2>();

    /**
     * Position of every key before morph, normalized to 0..1 with y flipped; drawn as texture
     * coordinates, so a moved vertex still samples the frame where its point used to be.
     */
    private Map<Integer, Tuple2> mTextureCoordinates = new HashMap<Integer, Tuple2>();


    /**
     * Extents of the first texture quad seen by onDraw; -1 means not yet measured, and they are
     * measured only once. updateBuffer divides vertex coordinates by them.
     */
    private float mCropRatioY = -1;
    private float mCropRatioX = -1;

    protected boolean mIsFrontCamera;

    protected int mCameraRotation;

    protected boolean mIsRecording;

    /**
     * Direct buffers for GL upload, created by lazyInitBuffer on the first update; while
     * mIndexBuffer is null, onDraw draws no mesh.
     */
    private FloatBuffer mMeshBuffer = null;
    private FloatBuffer mTexBuffer = null;
    private ShortBuffer mIndexBuffer = null;

    /**
     * Staging arrays filled on each update and copied into the direct buffers with one bulk put
     * each.
     */
    private float[] mMeshBufferTmp = null;
    private float[] mTexBufferTmp = null;
    /**
     * All point keys in ascending order; a key's position in this list is its vertex number in the
     * GL buffers and the index buffer.
     */
    private List<Integer> indexArray = null;

    /**
     * Inverse of indexArray, from key to vertex number, used by getKey while filling mIndexBuffer.
     */
    private HashMap<Integer, Integer> indexToKeyMap = null;


    private final boolean showMesh = false;

    ShortBuffer mLineIndexBuffer = null;
    FloatBuffer mMeshTagBuffer = null;

    /**
     * Factor by which the eye and mouth rings are pushed away from points 95, 96 and 93 before
     * meshing: a ring point 10 px from its centre ends up 12 px away.
     */
    final float CIRCLE_MESH_SCALE = 1.2f;


    /**
     * 人脸关键点之间固定的三角形索引
     */
    private final static int[] mTriangleIndex = new int[]{
            19, 20, 28,
            20, 21, 28,
            21, 28, 27,
            21, 27, 22,
            22, 27, 26,
            22, 23, 26,
            26, 25, 23,
            23, 24, 25,

            29, 30, 38,
            30, 31, 38,
            31, 38, 37,
            31, 32, 37,
            32, 37, 36,
            32, 33, 36,
            36, 35, 33,
            33, 34, 35,

            0, 19, 39,
            19, 28, 39,
            28, 40, 27,
            27, 41, 26,
            26, 42, 25,
            25, 43, 24,
            24, 45, 63,
            24, 63, 97,
            97, 74, 29,
            29, 51, 74,
            29, 53, 38,
            38, 54, 37,
            37, 55, 36,
            36, 56, 35,
            35, 57, 34,
            34, 57, 18,

            219, 200, 0,
            219, 19, 0,
            219, 220, 19,
            220, 19, 20,
            220, 221, 20,
            221, 20, 21,
            221, 21, 222,
            222, 22, 21,
            222, 223, 22,
            223, 22, 23,
            223, 224, 23,
            23, 24, 224,
            224, 297, 24,
            24, 297, 29,
            297, 229, 29,
            29, 24, 97,
            229, 230, 29,
            29, 30, 230,
            230, 231, 30,
            30, 31, 231,
            231, 232, 31,
            31, 32, 232,
            232, 233, 32,
            32, 33, 233,
            233, 234, 33,
            33, 34, 234,
            234, 218, 34,
            34, 18, 218,

            45, 64, 63,
            46, 64, 65,
            62, 72, 73,
            51, 73, 74,
            63, 97, 64,
            97, 74, 73,
            64, 73, 97,
            64, 73, 98,
            64, 65, 98,
            72, 73, 98,
            65, 98, 99,
            72, 98, 99,

            99, 71, 72,
            99, 70, 71,
            99, 69, 70,
            99, 68, 69,
            99, 67, 68,
            99, 66, 67,
            99, 65, 66,

            67, 68, 77,
            68, 69, 78,
            69, 70, 79,
            286, 85, 8,
            282, 83, 10,
            85, 8, 284,
            83, 10, 284,

            265, 65, 66,
            272, 72, 71
    };

    /**
     * Ring points scaled in morph, entry i by mEyeScaleRatio[i]; leftEyeIndex runs 39 to 50 while
     * rightEyeIndex runs 57 down to 51 then 62 down to 58, so one ratio index reaches a different
     * ring position on each side.
     */
    private static final int[] leftEyeIndex = new int[]{0x27, 0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d, 0x2e, 0x2f, 0x30, 0x31, 0x32};
    private static final int[] rightEyeIndex = new int[]{0x39, 0x38, 0x37, 0x36, 0x35, 0x34, 0x33, 0x3e, 0x3d, 0x3c, 0x3b, 0x3a};

    /**
     * Brow points, entry i scaled by mBrowScaleRatio[i] about that brow's mean and then shifted;
     * left covers 19 to 28, right 34 down to 29 then 38 down to 35.
     */
    private static final int[] leftBrowIndex = new int[]{0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c};
    private static final int[] rightBrowIndex = new int[]{0x22, 0x21, 0x20, 0x1f, 0x1e, 0x1d, 0x26, 0x25, 0x24, 0x23};

    /**
     * Lip points moved by mLipOffsetRatio: these by the full offset, the mLipEdgeMoveIndex points
     * by 30 percent of it.
     */
    private static final int[] mLipCenterMoveIndex = new int[]{0x4d, 0x4e, 0x4f, 0x53, 0x54, 0x55};
    private static final int[] mLipEdgeMoveIndex = new int[]{0x4c, 0x50, 0x52, 0x56};

    /**
     * Points given an outward copy at key 200+i by updateOuterFacePoints; 25 to 28 get no copy.
     */
    private static final int[] faceEdgeIndex = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 29, 30, 31, 32, 33, 34};

    /**
     * For each contour edge from i to i+1, with i from 0 to 17, the inner point both spline halves
     * of that edge are fanned to in mSplitTriangles. The static block below unboxes the value for
     * every i in that range, so a missing entry throws at class load.
     */
    static private HashMap<Integer, Integer> FACE_MESH_TRIANGLE_INNER_INDEX = new HashMap<Integer, Integer>();

    static {
        FACE_MESH_TRIANGLE_INNER_INDEX.put(0, 39);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(1, 265);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(2, 265);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(3, 266);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(4, 266);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(5, 286);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(6, 286);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(7, 286);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(8, 284);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(9, 284);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(10, 282);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(11, 282);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(12, 282);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(13, 270);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(14, 270);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(15, 272);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(16, 272);
        FACE_MESH_TRIANGLE_INNER_INDEX.put(17, 57);
    }


    /**
     * For each mouth ring point i, the outer point that the ring edge from i to the next point is
     * fanned to by sewCircleMeshOuterIdx; the edge after 86 wraps back to 75.
     */
    static private HashMap<Integer, Integer> MOUTH_MESH_TRIANGLE_OUTER_INDEX = new HashMap<Integer, Integer>();

    static {
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(75, 67);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(76, 67);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(77, 68);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(78, 69);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(79, 70);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(80, 70);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(81, 282);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(82, 282);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(83, 284);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(84, 284);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(85, 286);
        MOUTH_MESH_TRIANGLE_OUTER_INDEX.put(86, 286);

    }

    /**
     * Upper and lower lip chains with spline keys interleaved. Both start at 75 and end at 81, so
     * entry i of each list faces entry i of the other across the opening, and their triangles fill
     * the space between.
     */
    static private ArrayList<Integer> UPPER_LIP_INDEX = new ArrayList<>();
    static private ArrayList<Integer> LOWER_LIP_INDEX = new ArrayList<>();
    static private ArrayList<Integer> MOUTH_INNER_TRIANGLE_INDEX = new ArrayList<>();

    static {
        // With count 2 this yields 75, 76001, 76, 77001 up to 80, 81001, and the 81 added after
        // the loop closes it: 13 keys.
        for (int index = 75; index < 81; ++index) {
            for (int i = 0; i < INTERPOLATION_PARTITION_COUNT; i++) {
                if (i == 0) {
                    UPPER_LIP_INDEX.add(index);
                } else {
                    UPPER_LIP_INDEX.add(calInterpolateIndex(index, i));
                }
            }

        }
        UPPER_LIP_INDEX.add(81);

        // Inserting at the front reverses the walk; once 75 is prepended the list reads 75, 87001,
        // 86, 86001, 85 down to 82001, 81. 87001 is the spline point between 86 and 75 that
        // interpolateFaceEdge stores.
        for (int index = 81; index <= 86; ++index) {
            for (int i = 0; i < INTERPOLATION_PARTITION_COUNT; i++) {
                if (i == 0) {
                    LOWER_LIP_INDEX.add(0, index);
                } else {
                    LOWER_LIP_INDEX.add(0, calInterpolateIndex(index, i));
                }
            }
        }
        LOWER_LIP_INDEX.add(0, 75);


        // Strips the two chains into triangles. i = 0 makes one triangle at the shared start 75,
        // each middle i makes two covering the quad between entries i and i+1, and i = size-2
        // makes one ending at the shared 81, while the last i adds none. With 13 entries that
        // gives 1 + 2*10 + 1 = 22 triangles.
        for (int i = 0; i < UPPER_LIP_INDEX.size(); ++i) {
            if (i > 0 && i + 2 < UPPER_LIP_INDEX.size()) {
                MOUTH_INNER_TRIANGLE_INDEX.add(UPPER_LIP_INDEX.get(i));
                MOUTH_INNER_TRIANGLE_INDEX.add(LOWER_LIP_INDEX.get(i));
                MOUTH_INNER_TRIANGLE_INDEX.add(LOWER_LIP_INDEX.get(i + 1));
                MOUTH_INNER_TRIANGLE_INDEX.add(UPPER_LIP_INDEX.get(i));
                MOUTH_INNER_TRIANGLE_INDEX.add(LOWER_LIP_INDEX.get(i + 1));
                MOUTH_INNER_TRIANGLE_INDEX.add(UPPER_LIP_INDEX.get(i + 1));
            } else if (i == 0) {
                MOUTH_INNER_TRIANGLE_INDEX.add(UPPER_LIP_INDEX.get(i));
                MOUTH_INNER_TRIANGLE_INDEX.add(LOWER_LIP_INDEX.get(i + 1));
                MOUTH_INNER_TRIANGLE_INDEX.add(UPPER_LIP_INDEX.get(i + 1));
            } else if (i + 2 == UPPER_LIP_INDEX.size()) {
                MOUTH_INNER_TRIANGLE_INDEX.add(UPPER_LIP_INDEX.get(i));
                MOUTH_INNER_TRIANGLE_INDEX.add(LOWER_LIP_INDEX.get(i));
                MOUTH_INNER_TRIANGLE_INDEX.add(UPPER_LIP_INDEX.get(i + 1));
            }
        }

    }

    /**
     * Outer fan point for each left eye ring edge, used by sewCircleMeshOuterIdx the same way as
     * MOUTH_MESH_TRIANGLE_OUTER_INDEX.
     */
    static private HashMap<Integer, Integer> LEFT_EYE_OUTER_INDEX = new HashMap<Integer, Integer>();

    static {
        LEFT_EYE_OUTER_INDEX.put(39, 28);
        LEFT_EYE_OUTER_INDEX.put(40, 27);
        LEFT_EYE_OUTER_INDEX.put(41, 26);
        LEFT_EYE_OUTER_INDEX.put(42, 25);
        LEFT_EYE_OUTER_INDEX.put(43, 24);
        LEFT_EYE_OUTER_INDEX.put(44, 24);
        LEFT_EYE_OUTER_INDEX.put(45, 64);
        LEFT_EYE_OUTER_INDEX.put(46, 65);
        LEFT_EYE_OUTER_INDEX.put(47, 65);
        LEFT_EYE_OUTER_INDEX.put(48, 265);
        LEFT_EYE_OUTER_INDEX.put(49, 265);
        LEFT_EYE_OUTER_INDEX.put(50, 265);

    }


    /**
     * Outer fan point for each right eye ring edge, as for the left eye.
     */
    static private HashMap<Integer, Integer> RIGHT_EYE_OUTER_INDEX = new HashMap<Integer, Integer>();

    static {
        RIGHT_EYE_OUTER_INDEX.put(51, 29);
        RIGHT_EYE_OUTER_INDEX.put(52, 29);
        RIGHT_EYE_OUTER_INDEX.put(53, 38);
        RIGHT_EYE_OUTER_INDEX.put(54, 37);
        RIGHT_EYE_OUTER_INDEX.put(55, 36);
        RIGHT_EYE_OUTER_INDEX.put(56, 35);
        RIGHT_EYE_OUTER_INDEX.put(57, 272);
        RIGHT_EYE_OUTER_INDEX.put(58, 272);
        RIGHT_EYE_OUTER_INDEX.put(59, 272);
        RIGHT_EYE_OUTER_INDEX.put(60, 72);
        RIGHT_EYE_OUTER_INDEX.put(61, 72);
        RIGHT_EYE_OUTER_INDEX.put(62, 73);
    }

    /**
     * Same chain construction as the lip lists, for the rings 39 to 50 and 51 to 62.
     */
    static private ArrayList<Integer> UPPER_LEFT_EYE_INDEX = new ArrayList<>();
    static private ArrayList<Integer> LOWER_LEFT_EYE_INDEX = new ArrayList<>();
    static private ArrayList<Integer> LEFT_EYE_INNER_TRIANGLE_INDEX = new ArrayList<>();

    static private ArrayList<Integer> UPPER_RIGHT_EYE_INDEX = new ArrayList<>();
    static private ArrayList<Integer> LOWER_RIGHT_EYE_INDEX = new ArrayList<>();
    static private ArrayList<Integer> RIGHT_EYE_INNER_TRIANGLE_INDEX = new ArrayList<>();

    static {
        // Upper chain 39, 40001, 40 up to 44, 45001, 45; lower chain 39, 51001, 50 down to 46001,
        // 45; 13 keys each and 22 triangles.
        for (int index = 39; index < 45; ++index) {
            for (int i = 0; i < INTERPOLATION_PARTITION_COUNT; i++) {
                if (i == 0) {
                    UPPER_LEFT_EYE_INDEX.add(index);
                } else {
                    UPPER_LEFT_EYE_INDEX.add(calInterpolateIndex(index, i));
                }
            }

        }
        UPPER_LEFT_EYE_INDEX.add(45);

        for (int index = 45; index <= 50; ++index) {
            for (int i = 0; i < INTERPOLATION_PARTITION_COUNT; i++) {
                if (i == 0) {
                    LOWER_LEFT_EYE_INDEX.add(0, index);
                } else {
                    LOWER_LEFT_EYE_INDEX.add(0, calInterpolateIndex(index, i));
                }

            }
        }
        LOWER_LEFT_EYE_INDEX.add(0, 39);
        for (int i = 0; i < UPPER_LEFT_EYE_INDEX.size(); ++i) {
            if (i > 0 && i + 2 < UPPER_LEFT_EYE_INDEX.size()) {
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_LEFT_EYE_INDEX.get(i));
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(LOWER_LEFT_EYE_INDEX.get(i));
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(LOWER_LEFT_EYE_INDEX.get(i + 1));
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_LEFT_EYE_INDEX.get(i));
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(LOWER_LEFT_EYE_INDEX.get(i + 1));
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_LEFT_EYE_INDEX.get(i + 1));
            } else if (i == 0) {
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_LEFT_EYE_INDEX.get(i));
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(LOWER_LEFT_EYE_INDEX.get(i + 1));
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_LEFT_EYE_INDEX.get(i + 1));
            } else if (i + 2 == UPPER_LEFT_EYE_INDEX.size()) {
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_LEFT_EYE_INDEX.get(i));
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(LOWER_LEFT_EYE_INDEX.get(i));
                LEFT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_LEFT_EYE_INDEX.get(i + 1));
            }
        }

        // Upper chain 51, 52001 up to 56, 57001, 57; lower chain 51, 63001, 62 down to 58001, 57.
        // 52001 and 51001 are different keys, so the two eyes share no spline points.
        for (int index = 51; index < 57; ++index) {
            for (int i = 0; i < INTERPOLATION_PARTITION_COUNT; i++) {
                if (i == 0) {
                    UPPER_RIGHT_EYE_INDEX.add(index);
                } else {
                    UPPER_RIGHT_EYE_INDEX.add(calInterpolateIndex(index, i));
                }
            }
        }
        UPPER_RIGHT_EYE_INDEX.add(57);

        for (int index = 57; index <= 62; ++index) {
            for (int i = 0; i < INTERPOLATION_PARTITION_COUNT; i++) {
                if (i == 0) {
                    LOWER_RIGHT_EYE_INDEX.add(0, index);
                } else {
                    LOWER_RIGHT_EYE_INDEX.add(0, calInterpolateIndex(index, i));
                }
            }
        }
        LOWER_RIGHT_EYE_INDEX.add(0, 51);

        for (int i = 0; i < UPPER_RIGHT_EYE_INDEX.size(); ++i) {
            if (i > 0 && i + 2 < UPPER_RIGHT_EYE_INDEX.size()) {
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_RIGHT_EYE_INDEX.get(i));
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(LOWER_RIGHT_EYE_INDEX.get(i));
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(LOWER_RIGHT_EYE_INDEX.get(i + 1));
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_RIGHT_EYE_INDEX.get(i));
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(LOWER_RIGHT_EYE_INDEX.get(i + 1));
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_RIGHT_EYE_INDEX.get(i + 1));
            } else if (i == 0) {
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_RIGHT_EYE_INDEX.get(i));
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(LOWER_RIGHT_EYE_INDEX.get(i + 1));
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_RIGHT_EYE_INDEX.get(i + 1));
            } else if (i + 2 == UPPER_RIGHT_EYE_INDEX.size()) {
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_RIGHT_EYE_INDEX.get(i));
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(LOWER_RIGHT_EYE_INDEX.get(i));
                RIGHT_EYE_INNER_TRIANGLE_INDEX.add(UPPER_RIGHT_EYE_INDEX.get(i + 1));
            }
        }


    }


    /**
     * Triangles drawn as four pieces each, from their corners and the three edge midpoints that
     * updateSplitTrianglesPoints computes. Keys are kept as floats in Tuple3 and cast back to int;
     * a float holds every integer up to 16777216 exactly, so keys such as 87001 survive the cast.
     */
    static private final ArrayList<Tuple3> mSplitTriangles = new ArrayList<>();


    /**
     * {@link #mSplitTriangles}数组存储了需要进行切割的三角形&对应索引.<br/>
     * 而本数组存储了缝合唇、左眼、右眼环形网格的三角形，这些三角形不再切割
     */
    static private final ArrayList<Tuple3> mSplitTrianglesEx = new ArrayList<>();

    static {
        // Fixed triangles joining contour points, the derived points 265, 266, 270, 272, 282 and
        // 286, and mouth and ring points.
        mSplitTriangles.add(new Tuple3(1f, 39f, 265f));
        mSplitTriangles.add(new Tuple3(17f, 57f, 272f));
        mSplitTriangles.add(new Tuple3(3f, 265f, 266f));
        mSplitTriangles.add(new Tuple3(15f, 272f, 270f));
        mSplitTriangles.add(new Tuple3(5f, 266f, 75f));
        mSplitTriangles.add(new Tuple3(13f, 270f, 81f));
        mSplitTriangles.add(new Tuple3(5f, 286f, 75f));
        mSplitTriangles.add(new Tuple3(13f, 282f, 81f));
        mSplitTriangles.add(new Tuple3(48f, 265f, 65f));
        mSplitTriangles.add(new Tuple3(60f, 72f, 272f));
        mSplitTriangles.add(new Tuple3(265f, 66f, 266f));
        mSplitTriangles.add(new Tuple3(272f, 71f, 270f));
        mSplitTriangles.add(new Tuple3(266f, 66f, 67f));
        mSplitTriangles.add(new Tuple3(266f, 75f, 67f));
        mSplitTriangles.add(new Tuple3(270f, 70f, 81f));
        mSplitTriangles.add(new Tuple3(270f, 70f, 71f));

        // Fans both spline halves of each contour edge i to i+1 to the inner point and to the
        // outer copy 200+i. k = 0 gives (inner, i, key(i,1)) because key(i,0)+1 equals key(i,1),
        // and k = 1 gives (inner, key(i,1), i+1). For i = 0 that is (39, 0, 1001), (39, 1001, 1),
        // (200, 0, 1001), (200, 1001, 1), adding 18*2*2 = 72 triangles.
        for (int i = 0; i < 18; ++i) {
            int nextIndex = i + 1;
            for (int innerIndex : new int[]{FACE_MESH_TRIANGLE_INNER_INDEX.get(i), calOuterIndex(i)}) {
                for (int k = 0; k < INTERPOLATION_PARTITION_COUNT; k++) {

                    int a = k == 0 ? i : calInterpolateIndex(i, k);
                    int b = k + 1 == INTERPOLATION_PARTITION_COUNT ? nextIndex : calInterpolateIndex(i, k) + 1;

                    mSplitTriangles.add(new Tuple3(innerIndex, a, b));
                }
            }
        }

        // Fills the band between outward copies by fanning each outer edge to contour point i. For
        // i = 1 the triangles are (1, 200, 1201) and (1, 1201, 201), where 1201 is the outer copy
        // of spline point 1001. This adds 18*2 = 36, for 124 split triangles in all.
        for (int i = 1; i <= 18; ++i) {
            int previousOuterIndex = calOuterIndex(i - 1);
            int outerIndex = calOuterIndex(i);

            for (int k = 0; k < INTERPOLATION_PARTITION_COUNT; k++) {

                int a = k == 0 ? previousOuterIndex : calOuterIndex(calInterpolateIndex(i - 1, k));
                int b = k + 1 == INTERPOLATION_PARTITION_COUNT ? outerIndex : calOuterIndex(calInterpolateIndex(i - 1, k) + 1);

                mSplitTriangles.add(new Tuple3(i, a, b));
            }
        }

        //添加 依次是 唇（外圈），左眼（外圈），右眼（外圈）
        sewCircleMeshOuterIdx(75, 86, MOUTH_MESH_TRIANGLE_OUTER_INDEX);
        sewCircleMeshOuterIdx(39, 50, LEFT_EYE_OUTER_INDEX);
        sewCircleMeshOuterIdx(51, 62, RIGHT_EYE_OUTER_INDEX);

        //添加 依次是 唇（内圈），左眼（中间），右眼（中间）
        sewCircleMeshInnerIdx(MOUTH_INNER_TRIANGLE_INDEX);
        sewCircleMeshInnerIdx(LEFT_EYE_INNER_TRIANGLE_INDEX);
        sewCircleMeshInnerIdx(RIGHT_EYE_INNER_TRIANGLE_INDEX);
    }


    /**
     * Total index count for glDrawElements, declared after the static blocks so both lists are
     * full when it is computed. 88 fixed triangles give 264 indices and 124 split triangles times
     * 4 pieces times 3 give 1488. The 138 ring triangles (3*24 outer plus 3*22 inner) give 414,
     * for 2166 indices or 4332 bytes of shorts.
     */
    private final static int TRIANGLE_VERTEX_COUNT = mTriangleIndex.length
            + mSplitTriangles.size() * 3 * SPLIT_TRIANGLE_PART_SIZE
            + mSplitTrianglesEx.size() * 3;//链接所有唇、左眼、右眼的三角形

    /**
     * GL buffer object names created in onInit; -1 until then.
     */
    private int mVertexBufferIndex = -1;
    private int mTexBufferIndex = -1;
    private int mIndexBufferIndex = -1;

    /**
     * Rejects a fixed mesh that lists a triangle twice: each triangle's vertices are sorted into a
     * key such as 19_20_28_, so (28, 19, 20) and (19, 20, 28) collide and throw
     * InvalidParameterException.
     */
    private GPUImageFaceMorphFilter(int width, int height, String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        WIDTH = width;
        HEIGHT = height;

        // 检查固定三角形索引中是否有重复的三角形
        HashSet<String> triangleKeys = new HashSet<>();
        for (int i = 0; i < mTriangleIndex.length; i += 3) {
            List<Integer> vertices = Arrays.asList(mTriangleIndex[i], mTriangleIndex[i + 1], mTriangleIndex[i + 2]);
            Collections.sort(vertices);
            Iterator<Integer> iterator = vertices.iterator();
            String key = "";
            while (iterator.hasNext()) {
                key = key + iterator.next() + "_";
            }
            if (triangleKeys.contains(key)) {
                LogUtil.ERR.log("morph, duplicate:" + key);
                throw new InvalidParameterException("duplicate mesh...");
            }
            triangleKeys.add(key);
        }
        // Checked after the static tables have already been built from the same value.
        if (INTERPOLATION_PARTITION_COUNT < 1) {
            throw new InvalidParameterException("interpolation of face edge mesh <= 1");
        }
    }

    /**
     * Vertex number for a point key, narrowed to short for the GL_UNSIGNED_SHORT index buffer. A
     * key missing from indexToKeyMap unboxes null and throws, so every key named by the topology
     * must exist in mFakeFacePoints when lazyInitBuffer runs.
     */
    private short getKey(int idx) {
        return indexToKeyMap.get(idx).shortValue();
    }

    @Override
    public void onInit() {
        super.onInit();


        // Swaps so that WIDTH is the smaller side afterwards, e.g. 1280x720 becomes 720x1280.
        if (WIDTH > HEIGHT) {
            int a = WIDTH;
            WIDTH = HEIGHT;
            HEIGHT = a;
        }
        MyGLESUtil.checkError("onInit");
        mMeshTagAttribute = GLES20.glGetAttribLocation(this.getProgram(),
                "aInMesh");
        // Three buffer objects, for vertex positions, texture coordinates and triangle indices,
        // reused every frame and deleted in onDestroy.
        int[] a = new int[3];
        GLES20.glGenBuffers(3, a, 0);

        mVertexBufferIndex = a[0];
        mTexBufferIndex = a[1];
        mIndexBufferIndex = a[2];
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteBuffers(3, new int[]{mVertexBufferIndex, mTexBufferIndex, mIndexBufferIndex}, 0);
    }

    /**
     * Midpoint keys already written during one updateSplitTrianglesPoints pass, so an edge that
     * two split triangles share in the same direction is computed once.
     */
    Set<Integer> mSplitTriangleSet = new HashSet<>();

    /**
     * Update tasks from updateCameraFacePoints wait here until onDraw calls runLastTask; the queue
     * is a ConcurrentLinkedQueue, so offering and polling need no further locking.
     */
    private ConcurrentLinkedQueue<Runnable> mMyQueue = new ConcurrentLinkedQueue<>();


    /**
     * Draws in one pass: first the whole frame as a four-vertex strip from mVBuf and mTBuf, then,
     * once an update has built the buffers, the warped mesh on top of it from the three buffer
     * objects. The newest queued update runs between the two draws.
     */
    @Override
    public void onDraw(int mTextureId, FloatBuffer mVBuf, FloatBuffer mTBuf) {

        long startTime = System.currentTimeMillis();
        GLES20.glUseProgram(mGLProgId);
        // Pending GPUImage tasks run with the program bound and before the initialized check.
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }

        // The crop extents are measured once, from the first texture quad. The loop assumes mTBuf
        // holds at most eight floats, the x and y of four corners. For corners (0,0.9), (1,0.9),
        // (0,0.1), (1,0.1) the y extent is max(0, 0.8) = 0.8 and the x extent is max(0, 0) = 0.
        if (mCropRatioY == -1 && mCropRatioX == -1) {
            mTBuf.position(0);

            int index = 0;
            float[] xy = new float[8];
            while (mTBuf.hasRemaining()) {
                float v = mTBuf.get();
                xy[index] = v;
                index++;
            }

            mCropRatioY = Math.max(Math.abs(xy[1] - (xy[3])),
                    Math.abs(xy[3] - (xy[5])));
            mCropRatioX = Math.max(Math.abs(xy[0] - (xy[4])),
                    Math.abs(xy[2] - (xy[6])));

        }


        // Rewinds are needed because glVertexAttribPointer with a client Buffer reads from its
        // current position.
        mVBuf.position(0);

        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mVBuf);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);

        mTBuf.position(0);

        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mTBuf);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

        // A texture id of -1 skips binding, leaving whatever texture unit 0 already has.
        if (mTextureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);

        // Rebuilds the mesh data from the newest landmarks before the mesh draw; older queued
        // updates are dropped.
        runLastTask();

        // mIndexBuffer exists only after the first completed update, so before that only the plain
        // frame is drawn; afterwards the last mesh is redrawn every frame, even when no new update
        // arrived.
        if (mIndexBuffer != null) {
            mMeshBuffer.position(0);
            mTexBuffer.position(0);
            mIndexBuffer.position(0);

            // Two four-byte floats per point key; position and texture data have the same size
            // because both hold one 2D value per key, in indexArray order.
            int vertexBufferSize = mFakeFacePoints.size() * 2 * 4;

            // Indices are unsigned shorts of two bytes each.
            int indexBufferSize = TRIANGLE_VERTEX_COUNT * 2;


            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBufferIndex);
            // Data is uploaded again each frame into the same buffer object, and with it bound the
            // pointer argument 0 is an offset into that buffer, not client memory.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBufferSize, mMeshBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(mGLAttribPosition);


            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexBufferIndex);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBufferSize, mTexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferSize, mIndexBuffer, GLES20.GL_STATIC_DRAW);
            // Draws every triangle, fixed, split pieces and rings, in the order lazyInitBuffer
            // wrote them.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, TRIANGLE_VERTEX_COUNT, GLES20.GL_UNSIGNED_SHORT, 0);

            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
            // Unbinding matters because while a buffer stays bound, later client-memory
            // glVertexAttribPointer calls would be read as offsets into it.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        }
        LogUtil.ERR.log("onDraw:" + (System.currentTimeMillis() - startTime));


    }

    /**
     * Ignores null or empty input; otherwise queues a task and returns at once. The task reads
     * facePoints only when it runs inside onDraw, so changes the caller makes to the list before
     * then are seen by it.
     */
    public void updateCameraFacePoints(final List<Tuple2> facePoints, final float cameraOrientation, final float yaw,
                                       final float pitch) {
        if (facePoints == null || facePoints.size() == 0) {
            return;
        }

        runOnMyQueue(new Runnable() {
            @Override
            public void run() {


                // Rebuilds from scratch: landmark i gets key i and every derived key below is
                // recomputed. Nothing from the previous face survives except the buffers and
                // indexArray, which keep the key set of the first update.
                mFakeFacePoints.clear();
                for (int i = 0; i < facePoints.size(); ++i) {
                    mFakeFacePoints.put(i, facePoints.get(i));
                }


                long startTime = System.currentTimeMillis();
                long t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12;

                // Pushes the eye and mouth rings out from points 95, 96 and 93 by
                // CIRCLE_MESH_SCALE; these pushed rings feed both the texture coordinates and the
                // morph.
                for (int i = 39; i <= 50; ++i) {
                    Tuple2 tmp = mFakeFacePoints.get(i).minus(mFakeFacePoints.get(95)).product(CIRCLE_MESH_SCALE).add(mFakeFacePoints.get(95));
                    mFakeFacePoints.put(i, tmp);
                }
                for (int i = 51; i <= 62; ++i) {
                    Tuple2 tmp = mFakeFacePoints.get(i).minus(mFakeFacePoints.get(96)).product(CIRCLE_MESH_SCALE).add(mFakeFacePoints.get(96));
                    mFakeFacePoints.put(i, tmp);
                }

                for (int i = 75; i <= 86; ++i) {
                    Tuple2 tmp = mFakeFacePoints.get(i).minus(mFakeFacePoints.get(93)).product(CIRCLE_MESH_SCALE).add(mFakeFacePoints.get(93));
                    mFakeFacePoints.put(i, tmp);
                }
                // Order matters: outer copies and inner points need only landmarks, spline points
                // must exist before their outer copies, and storeTextureCoordinates must see every
                // key, midpoints included, before morph moves anything. After morph only the
                // splines, cheek points and midpoints are recomputed. The outer copies and points
                // 265 to 297 keep their pre-morph spots, so those vertices sit where they sample
                // and the image there is not displaced.
                updateOuterFacePoints();
                t1 = System.currentTimeMillis();
                updateInnerFacePoints();
                t2 = System.currentTimeMillis();
                updateCheekPoints();
                t3 = System.currentTimeMillis();
                interpolateFaceEdge();
                t4 = System.currentTimeMillis();
                updateOuterFaceInterpolatedPoints();
                t5 = System.currentTimeMillis();
                updateSplitTrianglesPoints();
                t6 = System.currentTimeMillis();
                storeTextureCoordinates();
                t7 = System.currentTimeMillis();
                morph();
                t8 = System.currentTimeMillis();
                interpolateFaceEdge();
                t9 = System.currentTimeMillis();
                updateCheekPoints();
                t10 = System.currentTimeMillis();
                updateSplitTrianglesPoints();
                t11 = System.currentTimeMillis();
                updateBuffer();
                t12 = System.currentTimeMillis();

                LogUtil.ERR.log("update time:" + (System.currentTimeMillis() - startTime)
                        + ", t1="
                        + (t1 - startTime)
                        + ", t2="
                        + (t2 - t1)
                        + ", t3="
                        + (t3 - t2)
                        + ", t4="
                        + (t4 - t3)
                        + ", t5="
                        + (t5 - t4)
                        + ", t6="
                        + (t6 - t5)
                        + ", t7="
                        + (t7 - t6)
                        + ", t8="
                        + (t8 - t7)
                        + ", t9="
                        + (t9 - t8)
                        + ", t10="
                        + (t10 - t9)
                        + ", t11="
                        + (t11 - t10)
                        + ", t12="
                        + (t12 - t11)
                );
            }

        });
    }

    /**
     * Null tasks are dropped.
     */
    private void runOnMyQueue(Runnable r) {
        if (r != null) {
            mMyQueue.offer(r);
        }
    }

    // 只执行队列中最新的任务，之前的任务直接丢弃
    private void runLastTask() {
        Runnable p = null;
        // Each task clears and rebuilds all point state, so skipping stale ones only saves work.
        while (mMyQueue.size() > 0) {
            p = mMyQueue.poll();
        }
        if (p != null) {
            p.run();
        }
    }

    /**
     * Derives points 286, 284 and 282 with MyCGLib.midPoint from mouth ring points 82 to 86 and
     * contour points 6 to 12; it runs both before and after morph, so these follow the moved mouth
     * and contour.
     */
    private void updateCheekPoints() {
        mFakeFacePoints.put(286,
                MyCGLib.midPoint(Arrays.asList(new Tuple2[]{
                                mFakeFacePoints.get(85),
                                mFakeFacePoints.get(86),
                                mFakeFacePoints.get(6),
                                mFakeFacePoints.get(7),
                                mFakeFacePoints.get(8)
                        }
                ))
        );
        mFakeFacePoints.put(284,
                MyCGLib.midPoint(Arrays.asList(new Tuple2[]{
                                mFakeFacePoints.get(83),
                                mFakeFacePoints.get(84),
                                mFakeFacePoints.get(85),
                                mFakeFacePoints.get(8),
                                mFakeFacePoints.get(9),
                                mFakeFacePoints.get(10)
                        }
                ))
        );
        mFakeFacePoints.put(282,
                MyCGLib.midPoint(Arrays.asList(new Tuple2[]{
                                mFakeFacePoints.get(82),
                                mFakeFacePoints.get(83),
                                mFakeFacePoints.get(12),
                                mFakeFacePoints.get(11),
                                mFakeFacePoints.get(10)
                        }
                ))
        );
    }

    /**
     * Point 297 is the middle of points 24 and 29 pushed away from point 99 by mOutterRatio: with
     * 99 at (100,100), the middle at (100,60) and ratio 2 it lands at (100,20). The other four
     * come from MyCGLib.midPoint of contour points 2 to 4 and 14 to 16 with points 65, 66, 71, 72,
     * 75 and 81.
     */
    private void updateInnerFacePoints() {
        {
            float tpx = (mFakeFacePoints.get(24).x + mFakeFacePoints.get(29).x) / 2;
            float tpy = (mFakeFacePoints.get(24).y + mFakeFacePoints.get(29).y) / 2;
            Tuple2 centre = new Tuple2(tpx, tpy);
            Tuple2 outerCentre = scaleVertex(centre, mFakeFacePoints.get(99), mOutterRatio);
            mFakeFacePoints.put(297, outerCentre);
        }
        mFakeFacePoints.put(265, MyCGLib.midPoint(mFakeFacePoints.get(2), mFakeFacePoints.get(65), 0.5f));
        mFakeFacePoints.put(272, MyCGLib.midPoint(mFakeFacePoints.get(16), mFakeFacePoints.get(72), 0.5f));
        mFakeFacePoints.put(266, MyCGLib.midPoint(new Tuple2[]{mFakeFacePoints.get(4),
                mFakeFacePoints.get(66),
                mFakeFacePoints.get(75),
                mFakeFacePoints.get(3)}));
        mFakeFacePoints.put(270, MyCGLib.midPoint(new Tuple2[]{mFakeFacePoints.get(14),
                mFakeFacePoints.get(15),
                mFakeFacePoints.get(71),
                mFakeFacePoints.get(81)}));
    }

    /**
     * Copies each faceEdgeIndex point to key 200+i, scaled away from point 99 by mOutterRatio;
     * with ratio 2, a point at (50,100) and 99 at (100,100) give (0,100).
     */
    private void updateOuterFacePoints() {
        for (int i : faceEdgeIndex) {
            Tuple2 scaledPoint = scaleVertex(mFakeFacePoints.get(i), mFakeFacePoints.get(99), mOutterRatio);
            mFakeFacePoints.put(calOuterIndex(i), scaledPoint);
        }
    }

    /**
     * Same outward copy for the contour spline points, so interpolateFaceEdge must run first; key
     * 1001 gets its copy at 1201.
     */
    private void updateOuterFaceInterpolatedPoints() {
        for (int i = 0; i < 18; ++i) {
            for (int k = 1; k < INTERPOLATION_PARTITION_COUNT; k++) {
                int idx = calInterpolateIndex(i, k);
                Tuple2 p = mFakeFacePoints.get(idx);
                Tuple2 scaledPoint = scaleVertex(p, mFakeFacePoints.get(99), mOutterRatio);
                mFakeFacePoints.put(calOuterIndex(idx), scaledPoint);
            }
        }
    }

    /**
     * Stores the midpoint of each split triangle edge under calSplitTriangleIndex(start, end). The
     * edge directions here match those in lazyInitBuffer, so each midpoint key that lazyInitBuffer
     * asks for exists. Corners are read from mFakeFacePoints, so the derived and spline points
     * must already be present.
     */
    public void updateSplitTrianglesPoints() {
        // Cleared on each pass, so the midpoints are recomputed from the current corner positions.
        mSplitTriangleSet.clear();

        for (int i = 0; i < mSplitTriangles.size(); ++i) {
            Tuple3 tmp = mSplitTriangles.get(i);
            int t1 = (int) tmp.x, t2 = (int) tmp.y, t3 = (int) tmp.z;

            Tuple2 p1 = getPoint(t1);
            Tuple2 p2 = getPoint(t2);
            Tuple2 p3 = getPoint(t3);

            int t12 = calSplitTriangleIndex(t1, t2);
            int t23 = calSplitTriangleIndex(t2, t3);
            int t31 = calSplitTriangleIndex(t3, t1);

            if (!mSplitTriangleSet.contains(t12)) {
                Tuple2 p = MyCGLib.midPoint(p1, p2, 0.5f);
                mFakeFacePoints.put(t12, p);
                mSplitTriangleSet.add(t12);
            }
            if (!mSplitTriangleSet.contains(t23)) {
                Tuple2 p = MyCGLib.midPoint(p2, p3, 0.5f);
                mFakeFacePoints.put(t23, p);
                mSplitTriangleSet.add(t23);
            }
            if (!mSplitTriangleSet.contains(t31)) {
                Tuple2 p = MyCGLib.midPoint(p3, p1, 0.5f);
                mFakeFacePoints.put(t31, p);
                mSplitTriangleSet.add(t31);
            }
        }
    }

    private Tuple2 getPoint(int index) {
        return mFakeFacePoints.get(index);
    }

    /**
     * Normalizes each key's current pixel position to texture space with y flipped: with 720x1280,
     * (180,320) becomes (0.25, 0.75). Called before morph, it fixes where every vertex samples the
     * frame.
     */
    private void storeTextureCoordinates() {
        for (Integer key : mFakeFacePoints.keySet()) {
            Tuple2 t = mFakeFacePoints.get(key);
            mTextureCoordinates.put(key, new Tuple2(t.x / WIDTH, 1.0f - t.y / HEIGHT));
        }
    }

    /**
     * Runs once and freezes the vertex layout: buffer sizes and indexArray come from the key set
     * of this first update, so later updates must produce the same keys. Indices go in as fixed
     * triangles, then four pieces per split triangle, then ring triangles, totalling
     * TRIANGLE_VERTEX_COUNT.
     */
    private void lazyInitBuffer() {
        mMeshBuffer = ByteBuffer.allocateDirect(
                mFakeFacePoints.size() * 2 * 4)//每个顶点包含2个浮点值，每个值4个字节
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexBuffer = ByteBuffer.allocateDirect(
                mFakeFacePoints.size() * 2 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mIndexBuffer = ByteBuffer.allocateDirect(TRIANGLE_VERTEX_COUNT * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        mMeshBufferTmp = new float[mFakeFacePoints.size() * 2];
        mTexBufferTmp = new float[mFakeFacePoints.size() * 2];
        indexArray = new ArrayList<Integer>(mFakeFacePoints.keySet());
        indexToKeyMap = new HashMap<>();

        // Sorting gives a stable numbering: the smallest key becomes vertex 0.
        Collections.sort(indexArray);

        // indexOf makes this quadratic in the key count, but it runs only on the first update.
        for (Integer key : mFakeFacePoints.keySet()) {
            int idx = indexArray.indexOf(key);
            indexToKeyMap.put(key, idx);
        }

        for (int i : mTriangleIndex) {
            mIndexBuffer.put(getKey(i));
        }


        for (int i = 0; i < mSplitTriangles.size(); ++i) {
            Tuple3 tmp = mSplitTriangles.get(i);
            int t1 = (int) tmp.x, t2 = (int) tmp.y, t3 = (int) tmp.z;

            int t12 = calSplitTriangleIndex(t1, t2);
            int t23 = calSplitTriangleIndex(t2, t3);
            int t31 = calSplitTriangleIndex(t3, t1);

            // Three corner pieces, each at one corner with its two adjacent midpoints, then the
            // middle piece made of the three midpoints. For (1, 39, 265) the first piece is (1,
            // 200039, 26600001).
            mIndexBuffer.put(getKey(t1));
            mIndexBuffer.put(getKey(t12));
            mIndexBuffer.put(getKey(t31));

            mIndexBuffer.put(getKey(t2));
            mIndexBuffer.put(getKey(t12));
            mIndexBuffer.put(getKey(t23));

            mIndexBuffer.put(getKey(t3));
            mIndexBuffer.put(getKey(t31));
            mIndexBuffer.put(getKey(t23));

            mIndexBuffer.put(getKey(t12));
            mIndexBuffer.put(getKey(t31));
            mIndexBuffer.put(getKey(t23));
        }

        // Ring triangles go in unsplit.
        for (int i = 0; i < mSplitTrianglesEx.size(); ++i) {
            Tuple3 tmp = mSplitTrianglesEx.get(i);
            int t1 = (int) tmp.x, t2 = (int) tmp.y, t3 = (int) tmp.z;

            mIndexBuffer.put(getKey(t1));
            mIndexBuffer.put(getKey(t2));
            mIndexBuffer.put(getKey(t3));
        }
    }

    /**
     * Converts every key's position to clip space and copies positions and texture coordinates
     * into the direct buffers in indexArray order. The crop extents are set by then, because tasks
     * run only from onDraw after it has measured them.
     */
    private void updateBuffer() {
        if (mMeshBuffer == null) {
            lazyInitBuffer();
            LogUtil.INFO.log("unique vertex:" + (mMeshBufferTmp.length / 2) + ", total index:" + TRIANGLE_VERTEX_COUNT);
        }

        // Crop correction: if the y extent is neither 0 nor 1, x is divided by it; otherwise y is
        // divided by the x extent when that is neither 0 nor 1. With extents 0.8 and 0, x = 0.4
        // becomes 0.5; with 1 and 0.75, y = 0.6 becomes 0.8.
        float cof = 1;
        float cofY = 1;
        if (mCropRatioY == 1 || mCropRatioY == 0) {
            if (mCropRatioX != 1 && mCropRatioX != 0) {
                cofY = mCropRatioX;
            }
        } else {
            cof = mCropRatioY;
            cofY = 1;
        }

        for (int i = 0; i < indexArray.size(); ++i) {
            int key = indexArray.get(i);
            Tuple2 rawVertex = getPoint(key);
            Tuple2 v = point2vertex(rawVertex);
            Tuple2 tex = mTextureCoordinates.get(key);

            mMeshBufferTmp[i * 2] = v.x / cof;
            mMeshBufferTmp[i * 2 + 1] = v.y / cofY;

            mTexBufferTmp[i * 2] = tex.x;
            mTexBufferTmp[i * 2 + 1] = tex.y;
        }

        mMeshBuffer.position(0);
        mMeshBuffer.put(mMeshBufferTmp);

        mTexBuffer.position(0);
        mTexBuffer.put(mTexBufferTmp);
    }


    /**
     * Fans each ring edge from i to the next point, wrapping end back to start, to map.get(i),
     * split at its spline points like the contour fan. For the mouth, i = 86 gives (286, 86,
     * 87001) and (286, 87001, 75). Every ring point needs a map entry, or unboxing null throws.
     */
    private static void sewCircleMeshOuterIdx(int start, int end, HashMap<Integer, Integer> map) {
        for (int i = start; i <= end; ++i) {
            Integer a = i;
            Integer b = i == end ? start : i + 1;
            int idxi = map.get(i);

            for (int k = 0; k < INTERPOLATION_PARTITION_COUNT; k++) {
                int la = k == 0 ? a : calInterpolateIndex(i, k);
                int lb = k + 1 == INTERPOLATION_PARTITION_COUNT ? b : calInterpolateIndex(i, k) + 1;
                mSplitTrianglesEx.add(new Tuple3(idxi, la, lb));
            }
        }
    }

    /**
     * Copies a flat index list into ring triangles three entries at a time; the list length must
     * be a multiple of three.
     */
    private static void sewCircleMeshInnerIdx(ArrayList<Integer> ti) {
        for (int i = 0; i < ti.size(); i += 3) {
            int la = ti.get(i);
            int lb = ti.get(i + 1);
            int lc = ti.get(i + 2);
            mSplitTrianglesEx.add(new Tuple3(la, lb, lc));
        }
    }


    /**
     * 根据三角形顶点相邻点号生成ID
     */
    private static int calSplitTriangleIndex(int a, int b) {
        // Direction matters: (5, 266) gives 600266 but (266, 5) gives 26700005, so an edge walked
        // both ways gets two keys holding the same midpoint. The largest first vertex used is an
        // outer spline key such as 18201, giving about 1.82e9, just under the int limit of about
        // 2.147e9.
        int ret = (a + 1) * 100000 + b;
        return ret;
    }

    /**
     * Key for an outward copy: 18 maps to 218, and spline key 1001 maps to 1201.
     */
    private static int calOuterIndex(int idx) {
        return 200 + idx;
    }

    /**
     * Key for spline point k after point i; using i+1 keeps i = 0 away from key 0, so point 0 with
     * k = 1 gives 1001, and the mouth wrap after 86 gives 87001. Keys stay distinct while k is
     * below 1000.
     */
    private static int calInterpolateIndex(int i, int k) {
        return 1000 * (i + 1) + k;
    }

    /**
     * Per-point scale arrays set by Builder. morph indexes them without a length check, so face
     * needs 19 entries, eye, nose and mouth need 12 and brow needs 10, as the Builder defaults
     * have.
     */
    private float[] mFaceRatio = null;
    private float[] mEyeScaleRatio = null;
    private float[] mNoseScaleRatio = null;
    private float[] mMouthScaleRatio = null;
    private float[] mBrowScaleRatio = null;
    /**
     * How far outer copies and point 297 are pushed from point 99; 2 doubles the distance.
     */
    private float mOutterRatio = 2.0f;
    /**
     * Offset ratios default to 0, which morph treats as no shift.
     */
    private float mNoseOffsetRatio = 0.0f;
    private float mEyeOffsetRatio = 0.0f;
    private float mBrowOffsetRatio = 0.0f;
    private float mLipOffsetRatio = 0.0f;
    private float mMouthOffsetRatio = 0f;

    /**
     * Moves landmark points in place in a fixed order: contour about 99, eye rings about 95 and
     * 96, mouth about its own mean, nose about 99, then brows. Later steps see earlier moves, and
     * the lip and mouth offsets use the mouth mean taken before the mouth is scaled.
     */
    private void morph() {
        Tuple2 faceCenter = mFakeFacePoints.get(99);
        for (int i = 0; i <= 18; ++i) {
            // A ratio of exactly 1 is skipped, since scaleVertex would return the same position.
            if (mFaceRatio[i] != 1) {
                mFakeFacePoints.put(i, scaleVertex(mFakeFacePoints.get(i), faceCenter, mFaceRatio[i]));
            }
        }

        Tuple2 leftEyeCenter = mFakeFacePoints.get(95);
        for (int i = 0; i < leftEyeIndex.length; ++i) {
            mFakeFacePoints.put(leftEyeIndex[i], scaleVertex(mFakeFacePoints.get(leftEyeIndex[i]), leftEyeCenter, mEyeScaleRatio[i]));
        }
        Tuple2 rightEyeCenter = mFakeFacePoints.get(96);
        for (int i = 0; i < rightEyeIndex.length; ++i) {
            mFakeFacePoints.put(rightEyeIndex[i], scaleVertex(mFakeFacePoints.get(rightEyeIndex[i]), rightEyeCenter, mEyeScaleRatio[i]));
        }
        // A positive ratio pulls the rings toward each other: with 95 at (100,0), 96 at (200,0)
        // and ratio 0.1 the offset is (-10,0), so ring 39 to 50 moves +10 in x and ring 51 to 62
        // moves -10. Points 95 and 96 stay put.
        if (mEyeOffsetRatio != 0) {
            Tuple2 offset = new Tuple2(
                    (mFakeFacePoints.get(95).x - mFakeFacePoints.get(96).x) * mEyeOffsetRatio,
                    (mFakeFacePoints.get(95).y - mFakeFacePoints.get(96).y) * mEyeOffsetRatio);
            for (int i = 39; i <= 50; ++i) {
                mFakeFacePoints.put(i, new Tuple2(mFakeFacePoints.get(i).x - offset.x, mFakeFacePoints.get(i).y - offset.y));
            }
            for (int i = 51; i <= 62; ++i) {
                mFakeFacePoints.put(i, new Tuple2(mFakeFacePoints.get(i).x + offset.x, mFakeFacePoints.get(i).y + offset.y));
            }
        }


        List<Tuple2> allMouthPoints = new ArrayList<>();
        for (int i = 75; i <= 86; ++i) {
            allMouthPoints.add(mFakeFacePoints.get(i));
        }
        // Mean of the twelve ring points after their CIRCLE_MESH_SCALE push.
        Tuple2 mouthCenter = getCenter(allMouthPoints);
        for (int i = 75; i <= 86; ++i) {
            mFakeFacePoints.put(i, scaleVertex(mFakeFacePoints.get(i), mouthCenter, mMouthScaleRatio[i - 75]));
        }

        // A positive ratio moves points from the mouth mean toward point 99; with offset (0,-20),
        // point 77 moves by (0,-20) and edge point 76 by (0,-6).
        if (mLipOffsetRatio != 0) {
            Tuple2 offset = new Tuple2(
                    (mFakeFacePoints.get(99).x - mouthCenter.x) * mLipOffsetRatio,
                    (mFakeFacePoints.get(99).y - mouthCenter.y) * mLipOffsetRatio);
            for (int i : mLipCenterMoveIndex) {
                mFakeFacePoints.put(i, new Tuple2(mFakeFacePoints.get(i).x + offset.x, mFakeFacePoints.get(i).y + offset.y));
            }
            for (int i : mLipEdgeMoveIndex) {
                mFakeFacePoints.put(i, new Tuple2(mFakeFacePoints.get(i).x + offset.x * 0.3f, mFakeFacePoints.get(i).y + offset.y * 0.3f));
            }
        }
        if (mMouthOffsetRatio != 0) {
            Tuple2 offset = new Tuple2(
                    (mFakeFacePoints.get(99).x - mouthCenter.x) * mMouthOffsetRatio,
                    (mFakeFacePoints.get(99).y - mouthCenter.y) * mMouthOffsetRatio);
            for (int i : mouthIndex) {
                Tuple2 curP = mFakeFacePoints.get(i);
                mFakeFacePoints.put(i, new Tuple2(curP.x + offset.x, curP.y + offset.y));
            }
        }

        Tuple2 noseCenter = mFakeFacePoints.get(99);
        for (int i = 63; i <= 74; ++i) {
            mFakeFacePoints.put(i, scaleVertex(mFakeFacePoints.get(i), noseCenter, mNoseScaleRatio[i - 63]));
        }

        // Shifts 63 to 74 together with 98 and 99 along the vector from 99 to 97, times the ratio.
        if (mNoseOffsetRatio != 0) {
            Tuple2 offset = new Tuple2(
                    (mFakeFacePoints.get(97).x - mFakeFacePoints.get(99).x) * mNoseOffsetRatio,
                    (mFakeFacePoints.get(97).y - mFakeFacePoints.get(99).y) * mNoseOffsetRatio);
            for (int i = 63; i <= 74; ++i) {
                mFakeFacePoints.put(i, new Tuple2(mFakeFacePoints.get(i).x + offset.x, mFakeFacePoints.get(i).y + offset.y));
            }
            for (int i = 98; i <= 99; ++i) {
                mFakeFacePoints.put(i, new Tuple2(mFakeFacePoints.get(i).x + offset.x, mFakeFacePoints.get(i).y + offset.y));
            }
        }


        // The brow offset runs from point 27 toward 95, times the ratio; it is computed before the
        // loop, so moving 27 inside the loop does not change it.
        Tuple2 leftBrowOffset = new Tuple2(
                (mFakeFacePoints.get(95).x - mFakeFacePoints.get(27).x) * mBrowOffsetRatio,
                (mFakeFacePoints.get(95).y - mFakeFacePoints.get(27).y) * mBrowOffsetRatio);

        // Scales about the brow mean taken before any brow point moves, then shifts each point.
        Tuple2 leftBrowCenter = getCenter(leftBrowIndex);
        for (int i = 0; i < leftBrowIndex.length; ++i) {
            mFakeFacePoints.put(leftBrowIndex[i], scaleVertex(mFakeFacePoints.get(leftBrowIndex[i]), leftBrowCenter, mBrowScaleRatio[i]));
            mFakeFacePoints.put(leftBrowIndex[i], new Tuple2(mFakeFacePoints.get(leftBrowIndex[i]).x + leftBrowOffset.x,
                    mFakeFacePoints.get(leftBrowIndex[i]).y + leftBrowOffset.y));
        }

        // Same for the right brow, using point 36 toward 96.
        Tuple2 rightBrowOffset = new Tuple2(
                (mFakeFacePoints.get(96).x - mFakeFacePoints.get(36).x) * mBrowOffsetRatio,
                (mFakeFacePoints.get(96).y - mFakeFacePoints.get(36).y) * mBrowOffsetRatio);

        Tuple2 rightBrowCenter = getCenter(rightBrowIndex);
        for (int i = 0; i < rightBrowIndex.length; ++i) {
            mFakeFacePoints.put(rightBrowIndex[i], scaleVertex(mFakeFacePoints.get(rightBrowIndex[i]), rightBrowCenter, mBrowScaleRatio[i]));
            mFakeFacePoints.put(rightBrowIndex[i], new Tuple2(mFakeFacePoints.get(rightBrowIndex[i]).x + rightBrowOffset.x,
                    mFakeFacePoints.get(rightBrowIndex[i]).y + rightBrowOffset.y));
        }
    }

    /**
     * Moves v along its line from centre by ratio: (110,50) about (100,50) with 1.5 gives
     * (115,50). Ratio 1 leaves it, 0 collapses it onto centre and a negative ratio mirrors it
     * through centre.
     */
    private Tuple2 scaleVertex(Tuple2 v, Tuple2 centre, float ratio) {
        float x = ((v.x - centre.x) * ratio + centre.x);
        float y = ((v.y - centre.y) * ratio + centre.y);
        return new Tuple2(x, y);
    }

    /**
     * Pixel to clip space with y flipped: with WIDTH 720 and HEIGHT 1280, (180,320) gives (-0.5,
     * 0.5) and (0,0) gives (-1, 1).
     */
    private Tuple2 point2vertex(Tuple2 v2) {
        return new Tuple2(v2.x * 2.0f / WIDTH - 1.0f, (1 - v2.y / HEIGHT) * 2.0f - 1.0f);
    }

    /**
     * Arithmetic mean; an empty list gives 0/0, which is NaN in float.
     */
    private Tuple2 getCenter(List<Tuple2> points) {
        float sumY = 0;
        float sumX = 0;
        for (Tuple2 p : points) {
            sumX += p.x;
            sumY += p.y;
        }
        return new Tuple2(sumX / points.size(), sumY / points.size());
    }

    private Tuple2 getCenter(int[] indices) {
        float sumY = 0;
        float sumX = 0;
        for (int i : indices) {
            sumX += mFakeFacePoints.get(i).x;
            sumY += mFakeFacePoints.get(i).y;
        }
        return new Tuple2(sumX / indices.length, sumY / indices.length);
    }

    List<Tuple2> mTmpPoints = new ArrayList<>();

    /**
     * Runs MyCatmullRomSpline over the open contour 0 to 18 and over the three rings, each closed
     * by repeating its first point. Entry i*count + k of each result is read as the k-th point
     * between inputs i and i+1. With count 2, contour segment 17 takes entry 35 as key 18001, and
     * the mouth wrap segment takes entry 23 as 87001.
     */
    private void interpolateFaceEdge() {

        mTmpPoints.clear();
        for (int i = 0; i <= 18; ++i) {
            mTmpPoints.add(mFakeFacePoints.get(i));
        }

        List<Tuple2> interpolated = MyCatmullRomSpline.interpolate(mTmpPoints, INTERPOLATION_PARTITION_COUNT);
        for (int i = 0; i < 18; ++i) {
            for (int k = 1; k < INTERPOLATION_PARTITION_COUNT; k++) {
                int idx = calInterpolateIndex(i, k);
                Tuple2 p = interpolated.get(i * INTERPOLATION_PARTITION_COUNT + k);
                mFakeFacePoints.put(idx, p);
            }
        }


        mTmpPoints.clear();
        for (int i = 75; i <= 86; ++i) {
            mTmpPoints.add(mFakeFacePoints.get(i));
        }
        // Repeating 75 closes the ring, so the segment from 86 back to 75 is interpolated too.
        mTmpPoints.add(mFakeFacePoints.get(75));
        interpolated = MyCatmullRomSpline.interpolate(mTmpPoints, INTERPOLATION_PARTITION_COUNT);
        for (int i = 75; i <= 86; ++i) {
            for (int k = 1; k < INTERPOLATION_PARTITION_COUNT; k++) {
                Tuple2 p = interpolated.get((i - 75) * INTERPOLATION_PARTITION_COUNT + k);
                mFakeFacePoints.put(calInterpolateIndex(i, k), p);
            }
        }


        mTmpPoints.clear();
        for (int i = 39; i <= 50; ++i) {
            mTmpPoints.add(mFakeFacePoints.get(i));
        }
        mTmpPoints.add(mFakeFacePoints.get(39));
        interpolated = MyCatmullRomSpline.interpolate(mTmpPoints, INTERPOLATION_PARTITION_COUNT);
        for (int i = 39; i <= 50; ++i) {
            for (int k = 1; k < INTERPOLATION_PARTITION_COUNT; k++) {
                Tuple2 p = interpolated.get((i - 39) * INTERPOLATION_PARTITION_COUNT + k);
                mFakeFacePoints.put(calInterpolateIndex(i, k), p);
            }
        }
        mTmpPoints.clear();
        for (int i = 51; i <= 62; ++i) {
            mTmpPoints.add(mFakeFacePoints.get(i));
        }
        mTmpPoints.add(mFakeFacePoints.get(51));
        interpolated = MyCatmullRomSpline.interpolate(mTmpPoints, INTERPOLATION_PARTITION_COUNT);
        for (int i = 51; i <= 62; ++i) {
            for (int k = 1; k < INTERPOLATION_PARTITION_COUNT; k++) {
                Tuple2 p = interpolated.get((i - 51) * INTERPOLATION_PARTITION_COUNT + k);
                mFakeFacePoints.put(calInterpolateIndex(i, k), p);
            }
        }

    }

    /**
     * Texture size is ignored; sizes come from the builder, onInit and onOutputSizeChanged.
     */
    @Override
    public void setTextureSize(int width, int height) {

    }

    /**
     * Uses only the first face. With none, roll is 0 and the points come from
     * FacePointsFilterUtils.getFacePoints(null); a null or empty result is then ignored by
     * updateCameraFacePoints. For a face, roll is 180 minus its rotation, so rotation 90 gives 90.
     */
    @Override
    public void setFaces(FaceInfo[] faces) {
        List<Tuple2> pp;
        float yaw = 0;
        float pitch = 0;
        float roll;
        if (faces == null || faces.length == 0) {
            roll = 0;
            pp = FacePointsFilterUtils.getFacePoints(null);
        } else {
            pp = FacePointsFilterUtils.getRotatedFacePoints(faces[0]);
            roll = 180 - faces[0].rotation;
            yaw = faces[0].yaw;
            pitch = faces[0].pitch;
        }
        updateCameraFacePoints(pp, roll, yaw, pitch);
    }

    @Override
    public void setCameraFacing(boolean isFront) {
        mIsFrontCamera = isFront;
    }


    @Override
    public void setCameraRotation(int r) {
        mCameraRotation = r;
    }

    @Override
    public void setRecordingState(boolean isRecording) {
        mIsRecording = isRecording;
    }

    /**
     * Overwrites WIDTH and HEIGHT as given, without the swap onInit applies; positions already in
     * the buffers are recomputed only on the next update.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        LogUtil.INFO.log("onOutputSizeChanged:" + width + "," + height);
        WIDTH = width;
        HEIGHT = height;
    }

    /**
     * Collects ratios and size; build then creates the filter with a pass-through shader pair and
     * hands the arrays over by reference, so later edits to an array passed to a setter change the
     * running morph.
     */
    public static class Builder {
        /**
         * Defaults of 1 scale nothing; morph reads entries 0 to 18.
         */
        private float[] faceRatio = new float[]{
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f};
        private float[] eyeScaleRatio = new float[]{
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f
        };
        private float[] noseScaleRatio = new float[]{
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f
        };
        private float[] mouthScaleRatio = new float[]{
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f
        };
        private float[] browScaleRatio = new float[]{
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                1.0f
        };
        /**
         * Offsets default to 0, meaning no shift.
         */
        private float eyeOffsetRatio = 0.0f;
        private float browOffsetRatio = 0.0f;
        private float lipOffsetRatio = 0.0f;
        private float mouthOffsetRatio = 0.0f;
        private float noseOffsetRatio = 0.0f;
        /**
         * Stay 0 unless set; a zero size reaches point2vertex as a divisor unless
         * onOutputSizeChanged replaces it first.
         */
        private int width;
        private int height;
        /**
         * Default push factor for outer copies, the same as the filter's own default.
         */
        private float outterRatio = 2.0f;

        public Builder() {


        }

        public Builder setInterpolationPartition(int count) {
            // The static tables are built once for INTERPOLATION_PARTITION_COUNT, so another count
            // is ignored.
            return this;
        }

        public Builder setWidth(int w) {
            width = w;

            return this;
        }


        public Builder setHeight(int h) {
            height = h;

            return this;
        }

        /**
         * Stored by reference without a length check; morph reads at least 19 entries.
         */
        public Builder setFaceScale(float[] faceRatio) {
            this.faceRatio = faceRatio;

            return this;
        }

        /**
         * Needs at least 12 entries, one per ring position, shared by both eyes.
         */
        public Builder setEyeScale(float[] eyeScaleRatio) {
            this.eyeScaleRatio = eyeScaleRatio;

            return this;
        }

        public Builder setNoseScaleRatio(float[] noseScaleRatio) {
            this.noseScaleRatio = noseScaleRatio;

            return this;
        }

        public Builder setMouthScaleRatio(float[] mouthScaleRatio) {
            this.mouthScaleRatio = mouthScaleRatio;

            return this;
        }

        public Builder setBrowScaleRatio(float[] browScaleRatio) {
            this.browScaleRatio = browScaleRatio;

            return this;
        }

        public Builder setEyeOffset(float eyeOffsetRatio) {
            this.eyeOffsetRatio = eyeOffsetRatio;

            return this;
        }

        public Builder setBrowOffset(float browOffsetRatio) {
            this.browOffsetRatio = browOffsetRatio;

            return this;
        }

        public Builder setLipOffset(float lipOffsetRatio) {
            this.lipOffsetRatio = lipOffsetRatio;

            return this;
        }

        public Builder setNoseOffset(float noseOffsetRatio) {
            this.noseOffsetRatio = noseOffsetRatio;

            return this;
        }

        public Builder setMouthOffset(float mouthOffsetRatio) {
            this.mouthOffsetRatio = mouthOffsetRatio;

            return this;
        }

        public Builder setOutterRatio(float r) {
            this.outterRatio = r;

            return this;
        }

        public GPUImageFaceMorphFilter build() {
            // Pass-through shaders: positions are used as given and each fragment samples the
            // frame at the interpolated texture coordinate, so all warping comes from vertex
            // positions differing from texture coordinates.
            String vertexShader = "attribute vec4 position;\n"
                    + "attribute vec4 inputTextureCoordinate;\n"
                    + " \n"
                    + "varying vec2 textureCoordinate;\n"
                    + " \n"
                    + "void main()\n"
                    + "{\n"
                    + "    gl_Position = position;\n"
                    + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                    + "}";
            String fragmentShader = "" +
                    "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}";
            GPUImageFaceMorphFilter filter = new GPUImageFaceMorphFilter(width, height, vertexShader, fragmentShader);
            filter.mFaceRatio = faceRatio;
            filter.mEyeScaleRatio = eyeScaleRatio;
            filter.mNoseScaleRatio = noseScaleRatio;
            filter.mMouthScaleRatio = mouthScaleRatio;
            filter.mBrowScaleRatio = browScaleRatio;
            filter.mEyeOffsetRatio = eyeOffsetRatio;
            filter.mBrowOffsetRatio = browOffsetRatio;
            filter.mLipOffsetRatio = lipOffsetRatio;
            filter.mMouthOffsetRatio = mouthOffsetRatio;
            filter.mNoseOffsetRatio = noseOffsetRatio;
            filter.mOutterRatio = outterRatio;
            // Set again after the constructor, which has already stored the same values.
            filter.WIDTH = width;
            filter.HEIGHT = height;


            return filter;
        }
    }
}
