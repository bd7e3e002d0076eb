/*
 * Draws configurable 3D particle effects over the camera image, steered by the device's rotation
 * sensor. The constructor reads a JSON list of particle settings and builds one ParticleSystem per
 * entry, and onInit compiles the GL programs, uploads textures and creates buffers. Sensor
 * callbacks queue matrix updates that onDraw applies on the GL thread, and updateLookAt turns them
 * into view and MVP matrices. onDraw then steps each system by the elapsed milliseconds and
 * drawParticle rebuilds camera-facing quads for every live particle. Camera-facing and recording
 * state, set through the sink methods, change how the sensor matrix is read.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.callback.SensorSource;
import com.velbeno.gifshow.magicemoji.loader.AssetBitmapLoader;
import com.velbeno.gifshow.magicemoji.loader.FileBitmapLoader;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple3;
import com.velbeno.plugin.magicemoji.filter.morph.cg.physics.Particle;
import com.velbeno.plugin.magicemoji.filter.morph.cg.physics.ParticleSystem;
import com.velbeno.plugin.magicemoji.filter.morph.util.MyGLESUtil;
import com.velbeno.plugin.magicemoji.filter.morph.util.SimpleQueueHelper;
import com.velbeno.plugin.magicemoji.util.EncryptionUtils;
import com.velbeno.plugin.magicemoji.util.IOUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * A GPUImageFilter whose own shaders only copy the input texture, so the camera frame is the
 * backdrop; particles and the optional skybox use two extra programs made in onInit.
 */
public class GPUImageAREnvironmentParticleFilter extends GPUImageFilter implements CameraStateSink, SensorSource {
    private static final String KEY_BLEND_MODE_SCREEN = "screen";
    private int mParticleVertexAttribute = -1;//顶点数据loc
    private int mParticleAlphaAttribute = -1;//alpha loc

    /**
     * Maps each particle system to its GL texture name; filled in onInit and read in drawParticle
     * and onDestroy.
     */
    private HashMap<ParticleSystem, Integer> mParticleUVTexture = new HashMap<>();//粒子纹理locId
    private int mParticleUVTextureUniform = -1;//uniform sample id for particle texture
    private int mParticleAlphaTestUniform = -1;//uniform alpha test value
    private int mParticleUVTextureCoordinatesAttribute = -1;
    private int mParticleProgramId;//粒子program id
    private List<ParticleSystem> mParticleSystems = new ArrayList<>();//所有粒子系统
    private int mParticleProjectionMatrixUniform = -1;//变换矩阵
    /**
     * One array buffer shared by every system: drawParticle uploads each system's vertices into it
     * just before drawing that system.
     */
    private int mVertexVBOHandle = -1;//所有VBO Handle
    private HashMap<ParticleSystem, Integer> mVBOIndexHandle = new HashMap<>();//每个粒子系统的indices handle

    private int mSkyBoxVertexAttribute = -1;//顶点数据Loc
    private int mSkyBoxUVTexture = -1;//skyBoxTextureId
    private int mSkyBoxUVTextureUniform = -1;//skyBoxTexture uniform sample id
    private int mSkyBoxUVTextureCoordinatesAttribute = -1;//纹理id
    private int mSkyBoxProjectionMatrixUniform = -1;//变换矩阵Id
    private int mSkyBoxProgramId;//skyBox Program Id

    private float[] mProjectionMatrix = new float[16];//变换矩阵
    private float[] mViewMatrix = new float[16];//观察矩阵，来自Sensor
    /**
     * Written only by runnables from setSensorValues and copied into mViewMatrix by updateLookAt,
     * so the sensor thread never touches the matrix in use for drawing.
     */
    private float[] mTmpMatrix = new float[16];//临时矩阵，做为队列数据传递使用
    private float[] mMVPMatrix = new float[16];//变换矩阵

    /**
     * Time of the last onDraw in milliseconds; its difference from now drives particle updates.
     */
    private long mTime = System.currentTimeMillis();//上一帧绘制时间戳

    private boolean mIsRecording = false;//是否正在录制
    private boolean mUseFrontCamera;//是否前置摄像头
    private Matrix mPositionMatrix = new Matrix();//全屏Quad变换矩阵（旋转）用于变换原始Quad坐标

    /**
     * Camera right and up axes in world space, read from rows 0 and 1 of the view matrix each
     * frame; quads are built along them so they always face the camera.
     */
    private Tuple3 mBillBoardRight;//Billboard right
    private Tuple3 mBillBoardUp;//Billboard up

    private float[] mBillBoardRotateMatrix = new float[16];//Billboard自身绕z轴旋转矩阵

    /**
     * Per-system client vertex and index buffers, kept across frames and reallocated only when too
     * small or, for indices, when the particle count changes.
     */
    private final HashMap<ParticleSystem, FloatBuffer> mParticleVertexBuffer = new HashMap<>();
    private final HashMap<ParticleSystem, ShortBuffer> mParticleIndexBuffer = new HashMap<>();

    //一个矩形为两个三角形，因为存在索引缓冲区，所以2个三角形共享的端点只存一份
    private final int QUAD_POINT_COUNT = 4;//矩形共4个点
    private final int QUAD_INDEX_COUNT = 6;//两个三角形IndexCount共6个
    //步长
    private final int STRIDE_VERTEX_COUNT = 3;
    private final int STRIDE_TEXTURE_COUNT = 2;
    private final int STRIDE_ALPHA_COUNT = 1;
    /**
     * Each vertex is 3 position floats, 2 texture floats and 1 alpha float, so 6 floats of 4 bytes
     * gives 24 bytes.
     */
    private final int STRIDE_BYTES = (STRIDE_VERTEX_COUNT + STRIDE_TEXTURE_COUNT + STRIDE_ALPHA_COUNT) * (Float.SIZE / Byte.SIZE);
    private int mVAOIndex = -1;

    private FloatBuffer mSkyBoxVertexBuffer = null;//skybox Vertex
    private FloatBuffer mSkyBoxTexCoordinatesBuffer = null;//skybox texture coordinates

    private FloatBuffer mFramePositionBuffer;//Buffer containing the precalculated frame
    private FloatBuffer mFrameTextureBuffer;//Buffer containing the precalculated frame texture

    private boolean mDebug = false;
    private Bitmap mSkyBoxUV;//SkyBoxBackGround Bitmap
    private AssetBitmapLoader mAssetsSourceLoader;
    private SimpleQueueHelper mQueueForSensorRotation;//Sensor队列
    private Context mContext;
    //粒子系统
    static class ParticleItem implements Serializable {
        private static final long serialVersionUID = -4086480433541863677L;
        public int life;
        public String bg;
        public List<Float> accelerate;
        public int count;
        public List<Float> origin;
        public List<Float> space;
        public float rotate;
        public List<Integer> sprite;
        public int spriteDur = 0;
        public float size;
        public float scale = 1;
        public int scaleDur = 0;
        public float fade;
        public String blend;
        public boolean alpha = true;
        public boolean depth = true;
        public float noise = 0;
        public float dampling = 0.995f;
        public float lifeSpan = 0.4f;
    }

    /**
     * assetPath is a folder holding particle.json and the sprite images it names; width and height
     * only set the aspect ratio of the projection.
     */
    public GPUImageAREnvironmentParticleFilter(final Context context, int width, int height, String assetPath) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");
        try {
            FileBitmapLoader fileBitmapLoader = new FileBitmapLoader();
            String config = fileBitmapLoader.loadText(assetPath + "/particle.json");
            Gson gson = new Gson();
            // The config must be a JSON array; each item becomes one system, in file order, and
            // that order is the draw order.
            List<ParticleItem> items = gson.fromJson(config, new TypeToken<List<ParticleItem>>() {
            }.getType());
            for (ParticleItem o : items) {
                Bitmap uv = fileBitmapLoader.loadBitmap(assetPath + "/" + o.bg);
                // sprite holds the sprite sheet grid as columns then rows; both must be positive
                // because drawParticle divides by them.
                List<Integer> sizes = o.sprite;
                int x = sizes.get(0);
                int y = sizes.get(1);
                if (x <= 0 || y <= 0) {
                    throw new InvalidParameterException("wrong sprite coordinates");
                }
                // accelerate, space and origin each need at least three numbers; a shorter or
                // missing list throws and is reported through the catch below.
                Tuple3 accelerate = new Tuple3(o.accelerate.get(0), o.accelerate.get(1), o.accelerate.get(2));
                Tuple3 space = new Tuple3(o.space.get(0), o.space.get(1), o.space.get(2));
                Tuple3 origin = new Tuple3(o.origin.get(0), o.origin.get(1), o.origin.get(2));

                mParticleSystems.add(new ParticleSystem.Builder()
                        .setLife(o.life)
                        .setAccelerate(accelerate)
                        .setCount(o.count)
                        .setOrigin(origin)
                        .setWidth(space.x)
                        .setHeight(space.y)
                        .setDepth(space.z)
                        .setUV(uv)
                        .setRotate(o.rotate)
                        .setSpriteDur(o.spriteDur)
                        .setSpriteX(x)
                        .setSpriteY(y)
                        .setSize(o.size)
                        .setScale(o.scale)
                        .setScaleDur(o.scaleDur)
                        .setFade(o.fade)
                        .setBlend(o.blend)
                        .setAlphaTest(o.alpha)
                        .setDepthTest(o.depth)
                        .setNoiseRatio(o.noise)
                        .setLifeSpan(o.lifeSpan)
                        .setDamping(o.dampling)
                        .build());
            }
        } catch (Throwable t) {
            // Any failure while reading text, bitmaps or values, including a null config, is
            // rethrown as one InvalidParameterException carrying the cause's message.
            throw new InvalidParameterException("wrong config:" + t.getMessage());
        }
        float ratio = (float) width / height;
        // The frustum spans ±ratio horizontally and ±1 vertically, with near plane 2 and far plane
        // 10; for 720x1280 the ratio is 0.5625. Geometry closer than 2 or farther than 10 along
        // the view direction is clipped.
        android.opengl.Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 2, 10);
        mAssetsSourceLoader = new AssetBitmapLoader(context);
        // The skybox image comes from the app assets, not from assetPath; it is drawn only when
        // mDebug is set.
        mSkyBoxUV = mAssetsSourceLoader.loadBitmap("Daylight Box UV_0.png");
        mQueueForSensorRotation = new SimpleQueueHelper();
        mContext = context;
    }

    @Override
    public void onInit() {
        super.onInit();
        try {
            // Shader sources are read from assets and passed through aesDecrypt before compiling.
            // An IOException is only printed, leaving the program id at 0, and the attribute and
            // uniform lookups below then use that id.
            mParticleProgramId = OpenGlUtils.loadProgram(EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(mContext.getAssets().open("ar_env_particle_vs.glsl.ex"))), EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(mContext.getAssets().open("ar_env_particle_fs.glsl.ex"))));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mSkyBoxProgramId = OpenGlUtils.loadProgram(EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(mContext.getAssets().open("ar_env_skybox_vs.glsl.ex"))), EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(mContext.getAssets().open("ar_env_skybox_fs.glsl.ex"))));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Every system needs a live bitmap; a missing or recycled one aborts init with an
        // exception, since drawParticle binds one texture per system.
        for (ParticleSystem particle : mParticleSystems) {
            Bitmap uv = particle.getUV();
            if (uv!=null && !uv.isRecycled()) {
                int particleTexture = MyGLESUtil.loadTextureMipMap(particle.getUV());
                mParticleUVTexture.put(particle, particleTexture);
            } else {
                throw new InvalidParameterException("uv not valid");
            }
        }

        // The -1 check keeps the skybox texture from being uploaded twice if onInit runs again.
        if (mSkyBoxUVTexture == -1 && mSkyBoxUV != null && !mSkyBoxUV.isRecycled()) {
            mSkyBoxUVTexture = OpenGlUtils.loadTexture(mSkyBoxUV, -1, false);
        }
        mParticleVertexAttribute = GLES20.glGetAttribLocation(mParticleProgramId, "aParticlePosition");
        mParticleAlphaAttribute = GLES20.glGetAttribLocation(mParticleProgramId, "aParticleAlpha");
        mParticleUVTextureCoordinatesAttribute = GLES20.glGetAttribLocation(mParticleProgramId, "aParticleUVTextureCoordinate");
        mParticleUVTextureUniform = GLES20.glGetUniformLocation(mParticleProgramId, "uvParticleImage");
        mParticleAlphaTestUniform = GLES20.glGetUniformLocation(mParticleProgramId, "uAlphaTest");
        mParticleProjectionMatrixUniform = GLES20.glGetUniformLocation(mParticleProgramId, "uParticleMVPMatrix");

        mSkyBoxVertexAttribute = GLES20.glGetAttribLocation(mSkyBoxProgramId, "aSkyBoxPosition");
        mSkyBoxUVTextureCoordinatesAttribute = GLES20.glGetAttribLocation(mSkyBoxProgramId, "aSkyBoxUVTextureCoordinate");
        mSkyBoxUVTextureUniform = GLES20.glGetUniformLocation(mSkyBoxProgramId, "uvSkyBoxImage");
        mSkyBoxProjectionMatrixUniform = GLES20.glGetUniformLocation(mSkyBoxProgramId, "uSkyBoxMVPMatrix");

        //先创建所有indexVBO和vertexVBO
        int[] buffers = new int[mParticleSystems.size() + 1];
        GLES20.glGenBuffers(buffers.length, buffers, 0);
        mVertexVBOHandle = buffers[0];
        for (int i = 0; i < mParticleSystems.size(); i++) {
            mVBOIndexHandle.put(mParticleSystems.get(i), buffers[i + 1]);
        }

        float FRAME_VERTICES[] = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
        float FRAME_TEXCOORDINATES[] = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f,};
        // The full-screen quad corners are turned 90 degrees by the android.graphics Matrix,
        // mapping x and y in place inside FRAME_VERTICES.
        mPositionMatrix.reset();
        mPositionMatrix.postRotate(90);
        mPositionMatrix.mapPoints(FRAME_VERTICES);

        mFramePositionBuffer = ByteBuffer.allocateDirect(FRAME_VERTICES.length * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();//每个float为4个byte
        mFramePositionBuffer.put(FRAME_VERTICES);

        mFrameTextureBuffer = ByteBuffer.allocateDirect(FRAME_TEXCOORDINATES.length * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mFrameTextureBuffer.put(FRAME_TEXCOORDINATES).position(0);
    }

    @Override
    public int getSensorType() {
        return Sensor.TYPE_ROTATION_VECTOR;
    }

    @Override
    public String getSensorTag() {
        return "ar-particle";
    }

    @Override
    public void setSensorValues(final float[] values) {
        if (mIsRecording) {
            mQueueForSensorRotation.offer(new Runnable() {
                @Override
                public void run() {
                    // While recording, the incoming values are taken as the ready view matrix
                    // itself; updateLookAt copies 16 floats from it, so such arrays must hold at
                    // least 16 values.
                    mTmpMatrix = values;
                }
            });
        } else {
            mQueueForSensorRotation.offer(new Runnable() {
                @Override
                public void run() {
                    // Otherwise the values are a rotation vector and are turned into a 4x4
                    // rotation matrix written into the existing 16-float array.
                    SensorManager.getRotationMatrixFromVector(mTmpMatrix, values);
                }
            });
        }
    }

    @Override
    public float[] getSensorValues() {
        return mViewMatrix;
    }

    @Override
    public void onDraw(final int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Clearing depth together with color here, and again before particles, keeps depth from
        // earlier frames or the skybox from hiding particles.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        super.onDraw(textureId, cubeBuffer, textureBuffer);//先绘制摄像头背景
        super.onDraw(textureId, cubeBuffer, textureBuffer);

        // Runs the queued sensor work so mTmpMatrix holds the newest rotation before updateLookAt
        // copies it.
        mQueueForSensorRotation.consumeLast();
        updateLookAt();

        if (mDebug) {
            drawSkyBox();
        }

        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        // Elapsed time is measured in milliseconds between onDraw calls. A frame in the same
        // millisecond as the last one, or after a backwards clock step, gives no positive
        // difference and skips the particle update and draw for that frame.
        long newTime = System.currentTimeMillis();
        long diffTime = newTime - mTime;
        mTime = newTime;
        if (diffTime > 0 && mParticleSystems.size() > 0) {
            GLES20.glUseProgram(mParticleProgramId);
            drawParticle(mParticleSystems, diffTime);
        }

        // Depth test and blending are turned off again so later filters in the chain start from
        // plain state.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Builds mViewMatrix from the latest sensor matrix, then MVP = projection × view. The front
     * camera mirrors x and y, tilts by 90 degrees about -x and flips x again; the back camera only
     * tilts by 90 degrees about +x. None of this is applied while recording, when the queued
     * matrix is used as it is.
     */
    private void updateLookAt() {
        System.arraycopy(mTmpMatrix, 0, mViewMatrix, 0, 16);
        if (!mIsRecording) {
            if (mUseFrontCamera) {
                //前置摄像头朝向
                SensorManager.remapCoordinateSystem(mViewMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mViewMatrix);
                android.opengl.Matrix.rotateM(mViewMatrix, 0, 90, -1.0f, 0.0f, 0.0f);
                android.opengl.Matrix.scaleM(mViewMatrix, 0, -1, 1, 1);
            } else {
                //后置摄像头朝向
                android.opengl.Matrix.rotateM(mViewMatrix, 0, 90, 1.0f, 0.0f, 0.0f);
            }
        }

        // The first two rows of the view matrix are the camera's right and up axes in world space,
        // read with stride 4 because the matrix is column-major.
        mBillBoardRight = new Tuple3(mViewMatrix[0], mViewMatrix[4], mViewMatrix[8]).normalize();
        mBillBoardUp = new Tuple3(mViewMatrix[1], mViewMatrix[5], mViewMatrix[9]).normalize();
        //set MVP Matrix
        android.opengl.Matrix.setIdentityM(mMVPMatrix, 0);
        android.opengl.Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mMVPMatrix, 0);
        android.opengl.Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
    }

    /**
     * For each system, in list order: set blend, alpha test and depth test, bind its texture on
     * unit 4, step its particles by diffTime, fill the shared vertex buffer with one quad per
     * particle and draw it as an indexed triangle strip. Expects the particle program to be in
     * use.
     */
    private void drawParticle(List<ParticleSystem> s, long diffTime) {
        GLES20.glUniformMatrix4fv(mParticleProjectionMatrixUniform, 1, false, mMVPMatrix, 0);

        //use texture unit 4 for particle
        for (ParticleSystem system : s) {
            //init blend mode
            if (KEY_BLEND_MODE_SCREEN.equals(system.getBlend())){
                // "screen" blend adds the source and scales the destination by one minus the
                // source color; every other blend value scales the destination by one minus source
                // alpha, with the source added unscaled in both cases.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
            } else {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            //init alphaTest
            if (system.useAlphaTest()) {
                GLES20.glUniform1f(mParticleAlphaTestUniform, 1.0f);
            } else {
                GLES20.glUniform1f(mParticleAlphaTestUniform, 0.0f);
            }
            //init depthTest
            if (system.useDepthTest()) {
                // Each system switches depth testing for itself, overriding what onDraw set;
                // onDraw turns it off after all systems are drawn.
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            } else {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mParticleUVTexture.get(system));
            GLES20.glUniform1i(mParticleUVTextureUniform, 4);

            Set<Particle> particles = system.updateParticles(diffTime);
            // STRIDE_BYTES is already 24 bytes per vertex; multiplying by 4 gives 96 bytes per
            // particle, which is exactly the four quad vertices written below. Ten particles need
            // 960 bytes.
            int vertexBufferSize = particles.size() * STRIDE_BYTES * (Float.SIZE / Byte.SIZE);
            //index数量按顶点四边形数目计算
            int indicesBufferSize = particles.size() * QUAD_INDEX_COUNT * (Short.SIZE / Byte.SIZE);

            // The buffer is kept per system and made anew when a frame has more particles than
            // it holds.
            if (mParticleVertexBuffer.get(system) == null || mParticleVertexBuffer.get(system).capacity() * (Float.SIZE / Byte.SIZE) < vertexBufferSize) {
                mParticleVertexBuffer.put(system, ByteBuffer.allocateDirect(vertexBufferSize).order(ByteOrder.nativeOrder()).asFloatBuffer());
            }
            FloatBuffer vertexBuffer = mParticleVertexBuffer.get(system);
            vertexBuffer.position(0);

            final int spriteFrameCount = system.getSpriteX() * system.getSpriteY();
            // Milliseconds per sprite frame. For example, spriteDur 1000 with a 4x2 grid
            // gives 8 frames of 125 ms.
            float spriteFrameTime = (float) system.getSpriteDur() / spriteFrameCount;
            // Width and height of one sprite frame in texture units; a 4x2 grid gives 0.25 by 0.5.
            final float spriteXStep = 1.0f / system.getSpriteX();
            final float spriteYStep = 1.0f / system.getSpriteY();

            for (Particle particle : particles) {
                float xPos = particle.getPosition().x;
                float yPos = particle.getPosition().y;
                float zPos = particle.getPosition().z;
                Tuple3 position = new Tuple3(xPos, yPos, zPos);
                // Spin turns with life: the product is taken modulo 1, so rotate 3 at life
                // percentage 0.5 gives 1.5 % 1 = 0.5, which is 180 degrees.
                float angleRatio = particle.getLifePercentage() * system.getRotate() % 1;
                double angle = 360 * angleRatio;

                android.opengl.Matrix.setIdentityM(mBillBoardRotateMatrix, 0);
                // Rotating about the view matrix's third row, the camera's forward axis, spins the
                // quad within the screen plane without turning it away from the camera.
                android.opengl.Matrix.setRotateM(mBillBoardRotateMatrix, 0, (float) angle, mViewMatrix[2], mViewMatrix[6], mViewMatrix[10]);
                float[] billBoardRight = new float[4];
                float[] billBoardUp = new float[4];
                android.opengl.Matrix.multiplyMV(billBoardRight, 0, mBillBoardRotateMatrix, 0, mBillBoardRight.toFloat4(), 0);
                android.opengl.Matrix.multiplyMV(billBoardUp, 0, mBillBoardRotateMatrix, 0, mBillBoardUp.toFloat4(), 0);

                // Only the right axis is scaled by the system's ratio, so quads take the sprite's
                // width-to-height shape.
                Tuple3 right = Tuple3.parseArray(billBoardRight).product(system.getRatio());//调整长宽比
                Tuple3 up = Tuple3.parseArray(billBoardUp);

                // Time alive in ms from total life and life percentage; life 2000 at percentage
                // 0.75 gives 500.
                int timeAlive = (int) (particle.getLifeTotal() * (1 - particle.getLifePercentage()));
                float realSize = system.getSize();

                // Scaling applies only when scale exceeds 1 and scaleDur is positive. Size follows
                // a half sine over each scaleDur period, rising from size to size×scale and back;
                // size 0.1, scale 2, scaleDur 1000 at 500 ms alive gives 0.1 × (1 + 1 × 1) = 0.2.
                if (system.getScale() > 1.0f && system.getScaleDur() > 0) {
                    //支持缩放效果
                    int curTimeAlive = timeAlive % system.getScaleDur();
                    double scaleRatio = Math.sin((float) curTimeAlive / system.getScaleDur() * Math.PI);
                    realSize = (float) (system.getSize() * (1 + scaleRatio * (system.getScale() - 1)));
                }

                // Corners are the center offset by ±right ±up times the size, so the quad's
                // half-width is realSize along each rotated axis.
                Tuple3 lowerLeftVertex = position.clone().minus(right.clone().add(up).product(realSize));//左下角顶点坐标
                Tuple3 lowerRightVertex = position.clone().add(right.clone().minus(up).product(realSize));//右下角顶点坐标
                Tuple3 upperRightVertex = position.clone().add(right.clone().add(up).product(realSize));//右上角顶点坐标
                Tuple3 upperLeftVertex = position.clone().minus(right.clone().minus(up).product(realSize));//左上角顶点坐标

                Tuple2 upperRightTexture;
                Tuple2 upperLeftTexture;
                Tuple2 lowerRightTexture;
                Tuple2 lowerLeftTexture;

                if (system.getSpriteX() == 1 && system.getSpriteY() == 1) {
                    //不支持序列帧，使用完整纹理
                    upperRightTexture = new Tuple2(1.0f, 1.0f);
                    upperLeftTexture = new Tuple2(0.0f, 1.0f);
                    lowerRightTexture = new Tuple2(1.0f, 0.0f);
                    lowerLeftTexture = new Tuple2(0.0f, 0.0f);
                } else {
                    //根据时间片算出spriteIndex
                    int spriteIndex = (int) ((float) timeAlive % system.getSpriteDur() / spriteFrameTime);
                    int yIndex = spriteIndex / system.getSpriteX();
                    int xIndex = spriteIndex - yIndex * system.getSpriteX();

                    upperRightTexture = new Tuple2((xIndex + 1) * spriteXStep, (yIndex + 1) * spriteYStep);
                    upperLeftTexture = new Tuple2(xIndex * spriteXStep, (yIndex + 1) * spriteYStep);
                    lowerRightTexture = new Tuple2((xIndex + 1) * spriteXStep, yIndex * spriteYStep);
                    lowerLeftTexture = new Tuple2(xIndex * spriteXStep, yIndex * spriteYStep);
                }
                // Alpha ramps linearly while the life percentage is below fade; fade 0.2 at
                // percentage 0.1 gives 0.5. A fade of 0 or less keeps alpha at 1.
                float alpha = 1.0f;
                if (particle.getLifePercentage() < system.getFade()) {
                    alpha = particle.getLifePercentage() / system.getFade();
                }

                // Vertices go in strip order lower-right, lower-left, upper-right, upper-left,
                // which makes two triangles covering the quad; each lower corner takes the upper
                // texture row and each upper corner the lower one. The field order per vertex must
                // match initVertexAttribute's offsets.
                vertexBuffer
                        .put(lowerRightVertex.x).put(lowerRightVertex.y).put(lowerRightVertex.z)
                        .put(upperRightTexture.x).put(upperRightTexture.y)
                        .put(alpha)
                        .put(lowerLeftVertex.x).put(lowerLeftVertex.y).put(lowerLeftVertex.z)
                        .put(upperLeftTexture.x).put(upperLeftTexture.y)
                        .put(alpha)
                        .put(upperRightVertex.x).put(upperRightVertex.y).put(upperRightVertex.z)
                        .put(lowerRightTexture.x).put(lowerRightTexture.y)
                        .put(alpha)
                        .put(upperLeftVertex.x).put(upperLeftVertex.y).put(upperLeftVertex.z)
                        .put(lowerLeftTexture.x).put(lowerLeftTexture.y)
                        .put(alpha);
            }
            vertexBuffer.position(0);

            //bind vbo
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexVBOHandle);
            // The shared vertex buffer is refilled for every system, so the draw call for a system
            // must come before the next system's upload.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBufferSize, vertexBuffer, GLES20.GL_STATIC_DRAW);
            // Attribute pointers are set after binding the array buffer because their offsets
            // refer to whichever buffer is bound at that moment.
            initVertexAttribute();
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mVBOIndexHandle.get(system));

            // Index data depends only on the particle count, so it is built and uploaded again
            // only when the count changes. Other frames reuse the bound element buffer.
            if (mParticleIndexBuffer.get(system) == null || mParticleIndexBuffer.get(system).capacity() != particles.size() * QUAD_INDEX_COUNT) {
                mParticleIndexBuffer.put(system, ByteBuffer.allocateDirect(indicesBufferSize).order(ByteOrder.nativeOrder()).asShortBuffer());
                ShortBuffer indicesBuffer = mParticleIndexBuffer.get(system);
                // Each quad's four indices are wrapped by repeating its first and last index
                // (0,0,1,2,3,3 then 4,4,5,6,7,7), which adds zero-area triangles so all quads join
                // into one triangle strip. Indices are shorts, so counts above 16383 quads would
                // wrap.
                for (int i = 0; i < particles.size(); i++) {
                    int vertexIndex = i * QUAD_POINT_COUNT;
                    indicesBuffer
                            .put((short) vertexIndex)
                            .put((short) vertexIndex)
                            .put((short) (vertexIndex + 1))
                            .put((short) (vertexIndex + 2))
                            .put((short) (vertexIndex + 3))
                            .put((short) (vertexIndex + 3));
                }
                indicesBuffer.position(0);
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indicesBufferSize, indicesBuffer, GLES20.GL_STATIC_DRAW);
            }
            //draw vbo
            GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indicesBufferSize / 2, GLES20.GL_UNSIGNED_SHORT, 0);
        }
        //clean vbo
        GLES20.glDisableVertexAttribArray(mParticleVertexAttribute);
        GLES20.glDisableVertexAttribArray(mParticleUVTextureCoordinatesAttribute);
        GLES20.glDisableVertexAttribArray(mParticleAlphaAttribute);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Offsets follow the interleaved layout: position at byte 0, texture coordinates at 12 and
     * alpha at 20, all within a 24-byte stride.
     */
    private void initVertexAttribute() {
        GLES20.glVertexAttribPointer(mParticleVertexAttribute, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, 0);
        GLES20.glEnableVertexAttribArray(mParticleVertexAttribute);

        GLES20.glVertexAttribPointer(mParticleUVTextureCoordinatesAttribute, STRIDE_TEXTURE_COUNT, GLES20.GL_FLOAT, false, STRIDE_BYTES, STRIDE_VERTEX_COUNT * (Float.SIZE / Byte.SIZE));
        GLES20.glEnableVertexAttribArray(mParticleUVTextureCoordinatesAttribute);

        GLES20.glVertexAttribPointer(mParticleAlphaAttribute, STRIDE_ALPHA_COUNT, GLES20.GL_FLOAT, false, STRIDE_BYTES, (STRIDE_VERTEX_COUNT + STRIDE_TEXTURE_COUNT) * (Float.SIZE / Byte.SIZE));
        GLES20.glEnableVertexAttribArray(mParticleAlphaAttribute);
    }

    /**
     * Debug-only background cube drawn with 36 vertices from client-side arrays. It shares texture
     * unit 4 with the particles, which rebind their own texture before drawing.
     */
    private void drawSkyBox() {
        GLES20.glUseProgram(mSkyBoxProgramId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSkyBoxUVTexture);
        GLES20.glUniform1i(mSkyBoxUVTextureUniform, 4);

        if (mSkyBoxVertexBuffer == null) {
            // 36 vertices × 3 floats = 108 floats for positions and 36 × 2 = 72 floats for texture
            // coordinates; both are filled once and reused.
            mSkyBoxVertexBuffer = ByteBuffer.allocateDirect(54 * 2 * (Float.SIZE / Byte.SIZE)).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mSkyBoxTexCoordinatesBuffer = ByteBuffer.allocateDirect(36 * 2 * (Float.SIZE / Byte.SIZE)).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // The cube has half-size 5, so its faces sit 5 units from the camera, inside the
            // 2-to-10 depth range of the projection.
            mSkyBoxVertexBuffer.put(-5).put(5).put(-5)
                    .put(5).put(5).put(-5)
                    .put(-5).put(-5).put(-5)
                    .put(-5).put(-5).put(-5)
                    .put(5).put(5).put(-5)
                    .put(5).put(-5).put(-5);
            // The skybox image is read as a 4-column by 3-row grid of faces, so each face spans
            // 0.25 by one third in texture space.
            float w = 0.25f;
            float h = 0.33333333f;
            mSkyBoxTexCoordinatesBuffer
                    .put(w).put(h)
                    .put(2 * w).put(h)
                    .put(w).put(2 * h)
                    .put(w).put(2 * h)
                    .put(2 * w).put(h)
                    .put(2 * w).put(2 * h);
            mSkyBoxVertexBuffer.put(-5).put(5).put(5)
                    .put(-5).put(5).put(-5)
                    .put(-5).put(-5).put(5)
                    .put(-5).put(-5).put(5)
                    .put(-5).put(5).put(-5)
                    .put(-5).put(-5).put(-5);
            mSkyBoxTexCoordinatesBuffer
                    .put(0).put(h).put(w).put(h).put(0).put(2 * h)
                    .put(0).put(2 * h).put(w).put(h).put(w).put(2 * h);
            mSkyBoxVertexBuffer.put(-5).put(5).put(5).put(5).put(5).put(5).put(-5).put(5).put(-5)
                    .put(-5).put(5).put(-5).put(5).put(5).put(5).put(5).put(5).put(-5);
            mSkyBoxTexCoordinatesBuffer.put(w).put(0).put(2 * w).put(0).put(w).put(h)
                    .put(w).put(h).put(2 * w).put(0).put(2 * w).put(h);
            mSkyBoxVertexBuffer.put(5).put(-5).put(-5)
                    .put(5).put(5).put(-5)
                    .put(5).put(5).put(5)
                    .put(5).put(-5).put(-5)
                    .put(5).put(5).put(5)
                    .put(5).put(-5).put(5);
            mSkyBoxTexCoordinatesBuffer.put(2 * w).put(2 * h).put(2 * w).put(h).put(3 * w).put(h)
                    .put(2 * w).put(2 * h).put(3 * w).put(h).put(3 * w).put(2 * h);

            mSkyBoxVertexBuffer.put(-5).put(-5).put(5).put(-5).put(-5).put(-5).put(5).put(-5).put(-5)
                    .put(-5).put(-5).put(5).put(5).put(-5).put(-5).put(5).put(-5).put(5);
            mSkyBoxTexCoordinatesBuffer.put(w).put(1).put(w).put(2 * h).put(2 * w).put(2 * h)
                    .put(w).put(1).put(2 * w).put(2 * h).put(2 * w).put(1);
            mSkyBoxVertexBuffer.put(-5).put(5).put(5).put(5).put(5).put(5).put(-5).put(-5).put(5)
                    .put(-5).put(-5).put(5).put(5).put(5).put(5).put(5).put(-5).put(5);
            mSkyBoxTexCoordinatesBuffer.put(3 * w).put(h).put(4 * w).put(h).put(3 * w).put(2 * h)
                    .put(3 * w).put(2 * h).put(4 * w).put(h).put(4 * w).put(2 * h);
        }

        mSkyBoxVertexBuffer.position(0);
        mSkyBoxTexCoordinatesBuffer.position(0);

        GLES20.glVertexAttribPointer(mSkyBoxVertexAttribute, 3, GLES20.GL_FLOAT, false, 0, mSkyBoxVertexBuffer);
        GLES20.glEnableVertexAttribArray(mSkyBoxVertexAttribute);
        GLES20.glVertexAttribPointer(mSkyBoxUVTextureCoordinatesAttribute, 2, GLES20.GL_FLOAT, false, 0, mSkyBoxTexCoordinatesBuffer);
        GLES20.glEnableVertexAttribArray(mSkyBoxUVTextureCoordinatesAttribute);

        // Same projection × view product as updateLookAt, built fresh here so the skybox needs no
        // shared state beyond the view matrix.
        float[] mSkyBoxMVPMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(mSkyBoxMVPMatrix, 0);
        android.opengl.Matrix.multiplyMM(mSkyBoxMVPMatrix, 0, mViewMatrix, 0, mSkyBoxMVPMatrix, 0);
        android.opengl.Matrix.multiplyMM(mSkyBoxMVPMatrix, 0, mProjectionMatrix, 0, mSkyBoxMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mSkyBoxProjectionMatrixUniform, 1, false, mSkyBoxMVPMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 36);

        GLES20.glDisableVertexAttribArray(mSkyBoxVertexAttribute);
        GLES20.glDisableVertexAttribArray(mSkyBoxUVTextureCoordinatesAttribute);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDestroy() {
        // Needs a current GL context, since it deletes the textures, buffers and programs made in
        // onInit; bitmaps are recycled only if still live.
        super.onDestroy();
        for (ParticleSystem particle : mParticleSystems) {
            Bitmap bitmap = particle.getUV();
            GLES20.glDeleteTextures(1, new int[]{mParticleUVTexture.get(particle)}, 0);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        GLES20.glDeleteTextures(1, new int[]{mSkyBoxUVTexture}, 0);
        GLES20.glDeleteBuffers(1, new int[]{mVertexVBOHandle}, 0);
        for (Integer handle : mVBOIndexHandle.values()) {
            GLES20.glDeleteBuffers(1, new int[]{handle}, 0);
        }
        GLES20.glDeleteProgram(mParticleProgramId);
        GLES20.glDeleteProgram(mSkyBoxProgramId);
        if (mSkyBoxUV != null && !mSkyBoxUV.isRecycled()) {
            mSkyBoxUV.recycle();
        }
    }

    /**
     * Face data is not used by this filter.
     */
    @Override
    public void setFaces(FaceInfo[] faces) {

    }

    @Override
    public void setCameraFacing(boolean useFrontCamera) {
        // Read by updateLookAt on the next frame to choose the front or back camera orientation.
        mUseFrontCamera = useFrontCamera;
    }

    @Override
    public void setTextureSize(int height, int width) {

    }

    @Override
    public void setCameraRotation(int rotation) {

    }

    @Override
    public void setRecordingState(boolean recording) {
        // Changes both how setSensorValues reads incoming values and whether updateLookAt adjusts
        // for camera facing.
        mIsRecording = recording;
    }

    public static GPUImageAREnvironmentParticleFilter create(final Context context, int width, int height, String assetPath) {
        return new GPUImageAREnvironmentParticleFilter(context, width, height, assetPath);
    }
}
