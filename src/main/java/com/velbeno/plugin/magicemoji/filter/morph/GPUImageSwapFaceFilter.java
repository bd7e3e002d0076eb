/*
 * Draws a two-face swap on top of the camera frame: each face's triangle mesh is placed at one
 * face's landmark positions while sampling camera pixels at the other face's landmarks, with the
 * mask image bound as a second texture. setFaces and updateCameraFacePoints queue landmark
 * updates; in onDraw, on the GL thread, these are low-pass filtered into mFacePointsMap and
 * extended with scaled copies of calibration points, and drawFaceMesh turns that map into vertex
 * buffers. The constructor must parse the mask coordinates before onInit, because initParams reads
 * them to build the scale map and the shared index buffer. A camera setter must run before the
 * first draw, since only setupPointTransform creates the point transforms.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.loader.AssetBitmapLoader;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.filter.morph.cg.MyCGLib;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple3;
import com.velbeno.plugin.magicemoji.filter.morph.util.SimpleQueueHelper;
import com.velbeno.plugin.magicemoji.util.EncryptionUtils;
import com.velbeno.plugin.magicemoji.util.FacePointsFilterUtils;
import com.velbeno.plugin.magicemoji.util.IOUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class GPUImageSwapFaceFilter extends GPUImageFilter implements CameraStateSink {
    /**
     * Rotation value passed unchanged to the shader's cameraRotation uniform on every mesh draw;
     * it does not affect the CPU-side point transforms.
     */
    protected int mCameraRotation;
    protected int mCameraRotationHandle;

    /**
     * Uniform locations looked up in initShader; they stay unset until onInit has run.
     */
    protected int mIsFrontCameraHandle;
    protected boolean mIsFrontCamera;

    protected boolean mIsRecording;

    protected int mIsRecordingHandle;

    /**
     * 换脸程序的顶点着色器
     */
    protected String mSwapVertexShader;

    /**
     * 换脸程序的像素着色器
     */
    protected String mSwapFragmentShader;

     /**
     * 换脸 mask 图片在 shader 中的 uniform 变量
     */
    protected int mMaskImageUniform;

    /**
     * GL buffer names from glGenBuffers in initShader: per-frame vertex data, mask coordinates,
     * and triangle indices, in that order. All three are deleted together in onDestroy.
     */
    private int mDynamicBufferIndex;
    private int mStaticBufferIndex;
    private int mIndexBufferIndex;

    /**
     * 动态顶点数据（顶点坐标、纹理坐标）对应的 VBO
     */
    protected FloatBuffer vboDynamicBuffer;

    /**
     * 静态顶点数据（顶点索引）对应的 VBO
     */
    protected ShortBuffer iboBuffer;

    /**
     * 所有顶点纹理坐标值
     *  mStaticBuffer、iboBuffer 中数据固定不变，所以不需要每帧 upload 到 GPU。用该标志控制上传。
     */
    protected FloatBuffer vboStaticBuffer;


    /**
     * 相机分辨率的尺寸
     */
    protected int cameraWidth = 0;
    protected int cameraHeight = 0;

    /**
     * 顶点纹理坐标在 shader 中的变量
     */
    protected int mFaceTextureCoordindatesAttribute = -1;

    /**
     * 相机画面纹理在 shader 中的 uniform 变量
     */
    protected int mImageUniform = -1;

    /**
     * 相机分辨率的顶点坐标在 shader 中的变量
     */
    protected int mFaceVertexAttribute = -1;


    /**
     * 换脸 mask 图片的 text id
     */
    protected int mMaskTextureId = -1;

    /**
     * 换脸图片上的顶点纹理坐标在 shader 中的变量
     */
    protected int mMaskTextureCoordinatesAttribute = -1;

    /**
     * 保存人脸各个部分的顶点坐标
     * first key: 第几个人脸，0 或 1; second key: 第几个点，0-100; value: 点的坐标
     */
    protected HashMap<Integer, HashMap<Integer, Tuple2>> mFacePointsMap = new HashMap<>();

    /**
     * 存放当前和上一次的人脸信息。(当前的人脸数据会根据上一次人脸数据的位置做一次插值，将插值后的人脸数据作为当前人脸的数据使用。起到防抖动的效果。)
     */
    protected SimpleQueueHelper mFaceQueue = new SimpleQueueHelper();

    /**
     * 存放贴纸的 bitmap 信息
     */
    protected SimpleQueueHelper mTextureQueue = new SimpleQueueHelper();


    /**
     * Linked swap program from initShader; -1 until onInit.
     */
    protected int mMeshProgramId = -1;

    /**
     * 保存 mask 图片、软件贴图上的顶点纹理坐标
     * first key:第几个点. second value:点的纹理坐标
     */
    protected HashMap<Integer, Tuple2> mMaskTexCoordinates = new HashMap<>();


    /**
     * 换脸功能中，两张各自独立的贴图需要使用的顶点
     */
    private PointVertexTransform mPointVertexTransform;

    /**
     * shader中使用的纹理坐标
     */
    private PointVertexTransform mTextureVertexTransform;

    /**
     * 计算能够共享的顶点，{@link #mapIndex(int, int)}的参数需要保持一致
     */
    private HashMap<Integer, Integer> mIndexMap = new HashMap<>();
    /**
     * 存要画的顶点的坐标列表，最大值小于 mIndexMap 的 vaule
     */
    private List<Integer> mIndexList = new ArrayList<>();

    /**
     * 存储两张人脸合并请求，并去重
     */
    protected List<Integer> mMapIndexList = new ArrayList<>();


    /**
     * 在 mFacePointsMap 中的 key
     * 简单作的两张人脸合并请求
     */
    protected final int BIG_NUMBER = 10000;
    /**
     * Floats per vertex in the dynamic buffer (x, y, u, v), so the byte stride is 16.
     */
    final int strideDynamicSize = 4;
    /**
     * Floats per vertex in the static buffer (mask u, v), so the byte stride is 8.
     */
    final int strideStaticSize = 2;

    /**
     * Written only by the queued face Runnables, so it changes between draws. onDraw draws the
     * mesh only when it is at least 2.
     */
    protected int mFaceCount = 0;
    /**
     * False means the static mask coordinates and the index buffer still have to be filled and
     * uploaded. Setting it back to false (face count change, destroy) forces one re-upload on the
     * next draw.
     */
    boolean mUploaded = false;

    /**
    * 为了提高抖动过滤计算速度以及防止一张纹理包含多个人脸的情况无法处理，这里只处理 2 个人脸
    */
    protected int mSupportFaceCount = 2;

    /**
     * 人脸抖动过滤。取值范围 >= 1.0。数值越大，抖动越明显。
     */
    protected float mLowPassRatio = 1.5f;

    /**
     * 检测到最少少几个人脸才运行
     */
    protected int mMinFaceCount = 2;

    /**
     * 每个人脸每个点的低通滤波器
     * first key: 第几个人脸; second key: 第几个点
     */
    protected HashMap<Integer, HashMap<Integer, LowPassFilter2d>> mLowPassFilter = new HashMap<>();

    /**
     * Must run after the mask coordinates are parsed, and only once per instance, because
     * mIndexMap, mIndexList and mMapIndexList are appended to, never cleared.
     */
    protected void initParams(int previewWidth, int previewHeight) {
        cameraWidth = previewWidth;
        cameraHeight = previewHeight;

        if (cameraHeight <= 0 || cameraWidth <= 0) {
            throw new InvalidParameterException("camera size not valid");
        }
        // Point 99 of the mask is the centre for the scale ratios below; a missing key leads to a
        // NullPointerException inside the distance calls.
        Tuple2 left_eye = mMaskTexCoordinates.get(99);
        //拼接每个点到鼻尖，因为双 vbo 合并，因此转换为正确的 ibo
        int[] calibrationPoints = new int[]{19, 20, 21, 22, 23, 24, 29, 30, 31, 32, 33, 34};
        // For each calibration point p, the scale is distance(99, p+200) / distance(99, p) in mask
        // coordinates. For example, 10 units and 12 units give 1.2. updateCameraFacePoints later
        // uses it to synthesise point p+200 on the live face.
        for (int i = 0; i < calibrationPoints.length; i++) {
            Tuple2 pointA = mMaskTexCoordinates.get(calibrationPoints[i]);
            Tuple2 pointB = mMaskTexCoordinates.get(calibrationPoints[i] + 200);
            mMeshScaleMap.put(calibrationPoints[i], (float) (MyCGLib.distance(left_eye, pointB) / MyCGLib.distance(left_eye, pointA)));
        }

        // Each distinct composite index gets the next dense vertex number. A repeated one reuses
        // its number, so shared triangle corners share one vertex.
        int index = 0;
        // 一张纹理只显示一张人脸，顶点 0-100 是第一张人脸，顶点 100-200 对应第二张人脸，依次类推
        for (int faceNum = 0; faceNum < mSupportFaceCount; faceNum++) {
            // Each face walks the whole mesh array. With a mesh of [0, 1, 99, 1, 2, 99], face 0
            // yields indices 0,1,2,1,3,2 and face 1 yields 4,5,6,5,7,6. mMapIndexList then holds
            // 0, 1, 99, 2, 10000, 10001, 10099, 10002.
            for (int point = 0; point < HasMesh.SWAP_FACE_MESH_INDEX.length; point++) {
                // 合并两张人脸到一块 VBO
                int compositeIndex = mapIndex(HasMesh.SWAP_FACE_MESH_INDEX[point], faceNum);
                // 给每个点根据规则编号
                if(mIndexMap.containsKey(compositeIndex)){
                    // Reuse of an existing vertex number; mMapIndexList is not extended, so it
                    // holds each vertex exactly once, in vertex-number order.
                    mIndexList.add(mIndexMap.get(compositeIndex));
                }else{
                    mIndexList.add(index);
                    mMapIndexList.add(compositeIndex);
                    mIndexMap.put(compositeIndex, index);
                    index++;
                }
            }
        }

        // 每个顶点用 4 个 float 值表示，x,y 是坐标，u,v 是纹理坐标
        vboDynamicBuffer = ByteBuffer.allocateDirect(mMapIndexList.size() * strideDynamicSize * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // 静态顶点数据，每个顶点用 2 个 float 值表示 （u,v 是纹理坐标）
        vboStaticBuffer = ByteBuffer.allocateDirect(mMapIndexList.size() * strideStaticSize * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // 顶点索引（一个 short 就够了）
        iboBuffer = ByteBuffer.allocateDirect(mIndexList.size() * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        // The index list is written once here; drawFaceMesh rewinds the buffer before uploading,
        // because these puts leave its position at the end.
        iboBuffer.position(0);
        for (int idx : mIndexList) {
            iboBuffer.put((short) idx);
        }
    }

    /**
     * 构造函数
     * @param previewWidth  相机的预览的宽(竖屏， 宽<高)
     * @param previewHeight 相机的预览的高
     * @param swapVertexShader 能够处理两张人脸的，贴纸映射的顶点着色器程序
     * @param swapFragmentShader 能够处理两张人脸的，贴纸映射的像素着色器程序
     * @param maskBitmap 软件遮罩位图
     * @param strMaskTextureCoordinates 软件贴图上的纹理坐标
     */
    public GPUImageSwapFaceFilter(int previewWidth, int previewHeight, String swapVertexShader, String swapFragmentShader, Bitmap maskBitmap, String strMaskTextureCoordinates) {
        // Mask coordinates are normalised by the bitmap's own size, so they are parsed before the
        // bitmap is queued. The texture is only created later, in onDraw, where a GL context is
        // current.
        mSwapVertexShader = swapVertexShader;
        mSwapFragmentShader = swapFragmentShader;
        setMaskTextureCoordinates(strMaskTextureCoordinates, maskBitmap.getWidth(), maskBitmap.getHeight());
        setMaskBitmap(maskBitmap);
        // 竖屏， 更新需要显示的宽度（宽<高）是  previewHeight
        cameraHeight = previewHeight;
        cameraWidth = previewWidth;
    }

    /**
     * 映射的规则，使每个点作唯一的编号  两个人脸都是按照0到100来编号的，那么通过这个方法就可以得到两个的唯一编号
     * @param index 本点的在人脸中的编号
     * @param faceNum 本点属于哪个脸
     * @return 唯一编号
     */
    private int mapIndex(int index, int faceNum) {
        // Keeps the two faces' point numbers apart as long as indices stay below 10000. For
        // example, face 1 point 35 becomes 10035.
        return faceNum * BIG_NUMBER + index;
    }

    /**
     * 设置本次需要贴图的软件位图。
     * @param maskBitmap 软件贴图的位图
     */
    private void setMaskBitmap(final Bitmap maskBitmap) {
        // The Runnable leaves mMaskTextureId at -1 when the bitmap is null or recycled.
        mTextureQueue.offer(new Runnable() {
            @Override
            public void run() {
                if (maskBitmap != null && !maskBitmap.isRecycled()) {
                    mMaskTextureId = OpenGlUtils.loadTexture(maskBitmap, -1, true);
                }
            }
        });
    }

    /**
     * putAll merges into the existing map, so a later call overwrites keys it repeats and keeps
     * the rest.
     */
    private void setMaskTextureCoordinates(HashMap<Integer, Tuple2> textureCoordinates) {
        mMaskTexCoordinates.putAll(textureCoordinates);
    }

    /**
     * 根据配置的换脸 mask 文件，计算出软件贴图上每个点转化为纹理坐标的坐标值
     * @param textureCoordinates mask 文件
     */
    private void setMaskTextureCoordinates(String textureCoordinates, int bmpWidth, int bmpHeight) {
        // Expected format: entries "index:x,y" separated by ';', with x and y in bitmap pixels.
        // For example, "99:256,300" on a 512x600 bitmap stores (0.5, 0.5) for key 99.
        String pListSuperString[] = textureCoordinates.split(";");
        HashMap<Integer, Tuple2> texCoords = new HashMap<>();
        for (String cor : pListSuperString) {
            // Entries made only of spaces and newlines, such as a trailing one after the last ';',
            // are skipped.
            if (cor == null || cor.replaceAll(" ", "").replaceAll("\n", "").length() == 0) {
                continue;
            }
            // A non-blank entry without ':' or ',' throws ArrayIndexOutOfBoundsException, and
            // non-numeric parts throw NumberFormatException, so the whole constructor fails.
            String[] pairs = cor.split(":");
            Integer index = Integer.parseInt(pairs[0]);
            String[] datas = pairs[1].split(",");
            float x = Float.parseFloat(datas[0]) / bmpWidth;
            float y = Float.parseFloat(datas[1]) / bmpHeight;
            Tuple2 position = new Tuple2(x, y);
            texCoords.put(index, position);
        }
        setMaskTextureCoordinates(texCoords);
    }

    @Override
    public void onInit() {
        // initParams runs before initShader, so a bad camera size throws before any GL program or
        // buffer is created.
        super.onInit();
        initParams(cameraWidth, cameraHeight);
        initShader(mSwapVertexShader, mSwapFragmentShader);
    }

    /**
     * 获取 顶点和 像素着色器上的各个变量，准备上传数据到着色器
     * @param swapVertex 换脸顶点着色器
     * @param swapFragment 换脸像素着色器
     */
    protected void initShader(String swapVertex, String swapFragment) {

        mMeshProgramId = OpenGlUtils.loadProgram(swapVertex, swapFragment);
        mFaceTextureCoordindatesAttribute = GLES20.glGetAttribLocation(mMeshProgramId, "aFaceTex");

        mMaskTextureCoordinatesAttribute = GLES20.glGetAttribLocation(mMeshProgramId, "aMaskTex");
        mFaceVertexAttribute = GLES20.glGetAttribLocation(mMeshProgramId, "aFaceVertex");
        mImageUniform = GLES20.glGetUniformLocation(mMeshProgramId, "uImage");
        mMaskImageUniform = GLES20.glGetUniformLocation(mMeshProgramId, "uMask");
        mIsFrontCameraHandle = GLES20.glGetUniformLocation(mMeshProgramId, "isFrontCamera");
        mIsRecordingHandle = GLES20.glGetUniformLocation(mMeshProgramId, "isRecording");
        mCameraRotationHandle = GLES20.glGetUniformLocation(mMeshProgramId, "cameraRotation");
        int[] buffers = new int[3];
        GLES20.glGenBuffers(3, buffers, 0);
        mDynamicBufferIndex = buffers[0];
        mStaticBufferIndex = buffers[1];
        mIndexBufferIndex = buffers[2];
    }

    /**
     * Maps a camera-pixel point to clip space; throws if no camera setter has run yet, because the
     * transform is still null.
     */
    protected Tuple2 point2vertex(Tuple2 point) {
        return mPointVertexTransform.transform(point);
    }

    /**
     * Maps a camera-pixel point to camera texture coordinates; it has the same setter precondition
     * as point2vertex.
     */
    protected Tuple2 point2coord(Tuple2 point) {
        return mTextureVertexTransform.transform(point);
    }


    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The base filter first draws the plain camera frame; the swapped mesh is then drawn over
        // it.
        super.onDraw(textureId, cubeBuffer, textureBuffer);

        // Queued landmark updates and the pending mask texture upload are consumed here, on the
        // drawing thread, so mFacePointsMap and mFaceCount are only touched between draws.
        mFaceQueue.consumeLast();
        mTextureQueue.consume();
        if (mFaceCount >= 2) {
            drawFaceMesh(textureId);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }


    /**
     * 更新可变的 VBO 的值，上传到 GPU 上。（更新编号为 mDynamicBufferIndex 的 VBO）
     */
    protected void updateDynamicStride() {
        // Both buffers are rewritten from the start each call. The static one is rewritten only
        // while mUploaded is false, and this runs before drawFaceMesh checks that flag.
        vboDynamicBuffer.position(0);
        vboStaticBuffer.position(0);
        for (int compositeIndex : mMapIndexList) {
            // This is where the swap happens: a face-1 vertex takes its position from face 1 and
            // its texture coordinate from face 0, and a face-0 vertex takes its position from face
            // 0 and samples face 1. Each face region therefore shows the other face.
            boolean toChangeFace = compositeIndex >= BIG_NUMBER;
            if (compositeIndex >= BIG_NUMBER) {
                compositeIndex -= BIG_NUMBER;
            }
            // Throws a NullPointerException if either face or point is absent from mFacePointsMap,
            // which is why drawing waits for mFaceCount >= 2.
            Tuple2 vertex = point2vertex(mFacePointsMap.get(toChangeFace ? 1 : 0).get(compositeIndex));
            Tuple2 uv = point2coord(mFacePointsMap.get((toChangeFace ? 0 : 1) % 2).get(compositeIndex));
            vboDynamicBuffer.put(vertex.x).put(vertex.y).put(uv.x).put(uv.y);
            if (!mUploaded) {
                // The index has already been reduced below BIG_NUMBER, so the same mesh point on
                // both faces reads the same mask coordinate.
                Tuple2 textureUV = mMaskTexCoordinates.get(compositeIndex);
                vboStaticBuffer.put(textureUV.x).put(textureUV.y);
            }
        }
    }

    /**
     * The camera frame goes on texture unit 0 as uImage and the mask on unit 1 as uMask; those
     * unit numbers are what the sampler uniforms receive.
     */
    protected void loadTexture(int bitmapTextureId) {
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTextureId);
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(mImageUniform, 0);

        // Set the active texture unit to texture unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTextureId);
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 1.
        GLES20.glUniform1i(mMaskImageUniform, 1);
    }


    /**
     * The program must be active before the uniforms are set, because glUniform applies to the
     * current program.
     */
    protected void drawFaceMesh(int textureId) {
        GLES20.glUseProgram(mMeshProgramId);

        GLES20.glUniform1i(mCameraRotationHandle, mCameraRotation);
        GLES20.glUniform1i(mIsRecordingHandle, mIsRecording ? 1 : 0);
        GLES20.glUniform1i(mIsFrontCameraHandle, mIsFrontCamera ? 1 : 0);


        loadTexture(textureId);
        updateDynamicStride();
        // Static mask coordinates and indices are uploaded only on the first draw after a reset,
        // since they do not change from frame to frame.
        if (!mUploaded) {
            vboStaticBuffer.position(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mStaticBufferIndex);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mMapIndexList.size() * strideStaticSize * 4, vboStaticBuffer, GLES20.GL_STATIC_DRAW);

            iboBuffer.position(0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexList.size() * 2, iboBuffer, GLES20.GL_STATIC_DRAW);

            mUploaded = true;
        }
        // Rewinds after the puts in updateDynamicStride so the upload reads from the first vertex.
        vboDynamicBuffer.position(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mDynamicBufferIndex);
        // Vertex data is re-uploaded in full every frame because face positions change each frame.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mMapIndexList.size() * strideDynamicSize * 4, vboDynamicBuffer, GLES20.GL_STATIC_DRAW);

        // Interleaved layout: position at byte offset 0 and face texture coordinate at offset 8,
        // with a 16-byte stride.
        GLES20.glVertexAttribPointer(mFaceVertexAttribute, 2, GLES20.GL_FLOAT, false, 4 * strideDynamicSize, 0);
        GLES20.glEnableVertexAttribArray(mFaceVertexAttribute);
        GLES20.glVertexAttribPointer(mFaceTextureCoordindatesAttribute, 2, GLES20.GL_FLOAT, false, 4 * strideDynamicSize, 2 * 4);
        GLES20.glEnableVertexAttribArray(mFaceTextureCoordindatesAttribute);
        // The mask coordinate attribute comes from the separate static buffer, so it is bound
        // before its pointer is set.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mStaticBufferIndex); //SHARE with Coord
        GLES20.glVertexAttribPointer(mMaskTextureCoordinatesAttribute, 2, GLES20.GL_FLOAT, false, 4 * strideStaticSize, 0);
        GLES20.glEnableVertexAttribArray(mMaskTextureCoordinatesAttribute);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
        // Each supported face owns mIndexList.size() / mSupportFaceCount indices, so the count
        // scales with mFaceCount, capped at mSupportFaceCount. With two or more faces it covers
        // the whole index list.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, Math.min(mFaceCount, mSupportFaceCount) * (mIndexList.size() / mSupportFaceCount), GLES20.GL_UNSIGNED_SHORT, 0);

        // Attributes and buffers are released so later drawing by other filters does not inherit
        // this program's vertex state.
        GLES20.glDisableVertexAttribArray(mFaceVertexAttribute);
        GLES20.glDisableVertexAttribArray(mFaceTextureCoordindatesAttribute);
        GLES20.glDisableVertexAttribArray(mMaskTextureCoordinatesAttribute);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * 更新人脸的 face points，用抖动过滤处理  FacePointfs。
     * 每个人脸 101 个点
     * @param faceLandmarks 所有人脸的关键点
     * @param mEulerAngles 每个人脸的欧拉角
     */
    public void updateCameraFacePoints(final List<Tuple2> faceLandmarks, final List<Tuple3> mEulerAngles) {
        // Fewer than mMinFaceCount * 101 points, or null, takes the reset branch below instead.
        if (faceLandmarks != null && faceLandmarks.size() >= mMinFaceCount * 101) {
            mFaceQueue.offer(new Runnable() {
                @Override
                public void run() {
                    // The map is rebuilt from scratch on every update, so no stale face survives.
                    mFacePointsMap.clear();
                    if (faceLandmarks != null && faceLandmarks.size() >= mMinFaceCount * 101) {
                        // 检测到的人脸个数，每个脸的顶点个数，排列的规则都是外面定义的
                        int pointCnt = 101;
                        // Integer division: for example, 250 points give 2 faces, and the trailing
                        // 48 points are ignored.
                        int faceCnt = faceLandmarks.size() / pointCnt;
                        // A change in face count forces the static buffer and index buffer to be
                        // uploaded again on the next draw.
                        if (mFaceCount != faceCnt) {
                            mUploaded = false;
                        }

                        mFaceCount = faceCnt;
                        // 一张纹理只能画一张脸，检测到多张人脸时只处理前两个
                        int loopFaceCnt = Math.min(mSupportFaceCount, mFaceCount);

                        // 每个点均做一次平滑，作抖动过滤，社交需求，不能闪屏
                        for (int faceIdx = 0; faceIdx < loopFaceCnt; faceIdx++) {
                            if (mFacePointsMap.get(faceIdx) == null) {
                                mFacePointsMap.put(faceIdx, new HashMap<Integer, Tuple2>());
                            }
                            //相机两帧间需要低通滤波,凑够 实际的人脸个数
                            if (mLowPassFilter.get(faceIdx) == null) {
                                mLowPassFilter.put(faceIdx, new HashMap<Integer, LowPassFilter2d>());
                            }
                            for (int i = 0; i < pointCnt; i++) {
                                // One filter per face slot and point is kept across frames, so
                                // each point is smoothed against its own history.
                                LowPassFilter2d lowPassFilterRect = mLowPassFilter.get(faceIdx).get(i);
                                if (lowPassFilterRect == null) {
                                    lowPassFilterRect = new LowPassFilter2d(mLowPassRatio);
                                    mLowPassFilter.get(faceIdx).put(i, lowPassFilterRect);
                                }
                                //对每个点进行平滑过滤 todo 3D 的话是否要用一维或者三维的过滤
                                mFacePointsMap.get(faceIdx).put(i, lowPassFilterRect.filter(faceLandmarks.get(faceIdx * 101 + i)));
                            }
                        }

                        for (int faceIdx = 0; faceIdx < loopFaceCnt; faceIdx++) {
                            // Point 99 of the filtered face is the centre for the synthesised
                            // calibration points, mirroring the mask-space ratios computed in
                            // initParams.
                            Tuple2 leftEyePosition = new Tuple2(mFacePointsMap.get(faceIdx).get(99));                //鼻尖
                            for (int pIdx = 0; pIdx < pointCnt; pIdx++) {
                                //这个点是否作便宜矫正，如果有，在这里把保存第二个顶点坐标。这里的索引值只能用外部定义的
                                Float scaleF = mMeshScaleMap.get(pIdx);
                                // Only calibration points have a scale. Each gets a copy at key
                                // index + 200, built from point 99, the point's offset from it,
                                // and that ratio.
                                if (scaleF != null) {
                                    Tuple2 p = mFacePointsMap.get(faceIdx).get(pIdx).clone();
                                    //便宜到鼻尖坐标，作圆心放大  fixme 判定本点是否肯定已经加入了
                                    mFacePointsMap.get(faceIdx).put(pIdx + 200, leftEyePosition.clone().addWithScale(p.minus(leftEyePosition), scaleF));
                                }
                            }
                        }
                    } else {
                        mFaceCount = 0;
                    }
                }
            });
        } else {
            mFaceQueue.offer(new Runnable() {
                @Override
                public void run() {
                    // With too few faces, drawing stops and every per-point filter is cleared, so
                    // smoothing restarts when faces return.
                    mFaceCount = 0;
                    for (int faceIndex : mLowPassFilter.keySet()) {
                        for (LowPassFilter2d lowPassFilter : mLowPassFilter.get(faceIndex).values()) {
                            lowPassFilter.clear();
                        }
                    }
                }
            });
        }
    }

    /**
     * 每个点需要放大的倍数（固定是2D时的放大，跟摄像头默认大小有关，如果改了，这个也会变）
     */
    protected final HashMap<Integer, Float> mMeshScaleMap = new HashMap<>();

    /**
     * Set only by onDestroy and read through isDestroyed.
     */
    protected boolean mIsDestroyed = false;

    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the GL objects made in onDraw and initShader. mUploaded is reset so a later
        // re-initialisation uploads the static data again.
        GLES20.glDeleteTextures(1, new int[]{mMaskTextureId}, 0);
        GLES20.glDeleteBuffers(3, new int[]{mDynamicBufferIndex, mStaticBufferIndex, mIndexBufferIndex}, 0);
        GLES20.glDeleteProgram(mMeshProgramId);
        mUploaded = false;
        mIsDestroyed = true;
    }



    /**
     * 设置人脸检测结果
     *
     * @param faceInfo 人脸数据
     */
    @Override
    public void setFaces(FaceInfo[] faceInfo) {
        // The points of all faces are concatenated in array order, so face k must supply exactly
        // 101 points for the k * 101 offsets in updateCameraFacePoints to line up.
        List<Tuple3> eulerAngs = new ArrayList<>();
        List<Tuple2> faces;
        if (faceInfo == null || faceInfo.length == 0) {
            // An empty list falls into the reset branch of updateCameraFacePoints.
            faces = Collections.emptyList();
        } else {
            faces = new ArrayList<>();
            for (FaceInfo info : faceInfo) {
                faces.addAll(FacePointsFilterUtils.getRotatedFacePoints(info));
                eulerAngs.add(new Tuple3(info.pitch, info.yaw, info.rotation)); // fixme get euler from rotated face
            }
        }
        updateCameraFacePoints(faces, eulerAngs);
    }



    /**
     * The same two transforms are installed whatever the facing, rotation or recording state;
     * those states reach only the shader uniforms.
     */
    private void setupPointTransform() {
            mPointVertexTransform = new PreviewFront();
            mTextureVertexTransform = new TexturePreviewFront();
    }

    @Override
    public void setCameraFacing(boolean facingFront) {
        mIsFrontCamera = facingFront;
        setupPointTransform();
    }

    @Override
    public void setTextureSize(int width, int height) {

    }

    @Override
    public void setCameraRotation(int rotation) {
        mCameraRotation = rotation;
        setupPointTransform();
    }

    @Override
    public void setRecordingState(boolean recording) {
        mIsRecording = recording;
        setupPointTransform();
    }

    /**
     * Shader sources are read from the two assets and decrypted, and the mask bitmap and its
     * coordinate text are loaded from configPath + "/swap/". An IOException returns null instead
     * of a filter.
     */
    public static GPUImageSwapFaceFilter create(Context context, int cameraWidth,
                                          int cameraHeight,
                                          String configPath,
                                          MagicEmojiConfig.SwapFaceConfig swapFaceConfig,
                                          BitmapLoader bitmapLoader) {

        AssetBitmapLoader assetBitmapLoader = new AssetBitmapLoader(context);
        GPUImageSwapFaceFilter filter = null;
        try {
            filter = new GPUImageSwapFaceFilter(cameraWidth, cameraHeight,
                    EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(context.getAssets().open("swap_vs.glsl.ex"))),
                    EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(context.getAssets().open("swap_fs.glsl.ex"))),
                    bitmapLoader.loadBitmap(configPath + "/swap/" + swapFaceConfig.mPicName),
                    bitmapLoader.loadText(configPath + "/swap/" + swapFaceConfig.mTexName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filter;
    }

    class TexturePreviewFront implements PointVertexTransform {
        @Override
        public Tuple2 transform(Tuple2 position) {

            // Texture coordinates with a flipped y. For example, with 720x1280, the point (360,
            // 320) becomes (0.5, 0.75).
            float x = position.x / cameraWidth;
            float y = 1 - position.y / cameraHeight;
            return new Tuple2(x, y);
        }
    }


    class PreviewFront implements PointVertexTransform {
        @Override
        public Tuple2 transform(Tuple2 position) {
            //take top left as [-1, 1]
            return new Tuple2(2 * position.x / cameraWidth - 1, 2 * (1 - position.y / cameraHeight) - 1);
        }
    }

}
