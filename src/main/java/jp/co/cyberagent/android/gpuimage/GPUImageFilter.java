/*
 * The base filter builds its shader pair into a program in init, and each onDraw then makes that
 * program current, runs the tasks queued through runOnDraw and draws a four-vertex triangle strip
 * sampling the given texture on unit 0. Subclasses hook in at onInit to look up more locations,
 * onInitialized to queue starting uniforms, onDrawArraysPre to bind more textures, and onDestroy.
 * The call order is init, then draws, then destroy.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base of every filter: a program drawn as a textured quad. GL work happens only in init, onDraw
 * and destroy, which must run on the GL thread; other threads hand work over with runOnDraw.
 */
public class GPUImageFilter {
    /**
     * Passes the position through and hands the texture coordinate to the fragment shader; onInit
     * looks up these attribute names.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    /**
     * Samples the input texture at the interpolated coordinate, unchanged.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Filled by runOnDraw from any thread and drained by onDraw on the GL thread; every access
     * holds this list's lock.
     */
    private final LinkedList<Runnable> mRunOnDraw;
    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * OpenGlUtils.loadProgram gives 0 when a shader fails to compile or the program fails to link.
     */
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    protected int mOutputWidth;
    protected int mOutputHeight;
    /**
     * Cleared by destroy, after which onDraw still runs queued tasks but draws nothing.
     */
    protected boolean mIsInitialized;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private long mCurrentFrameTimeMillis;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        mRunOnDraw = new LinkedList<Runnable>();
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * onInit runs before the flag is set and onInitialized after it, so uniforms queued in
     * onInitialized find the program and its locations ready.
     */
    public void init() {
        onInit();
        mIsInitialized = true;
        onInitialized();
    }

    public void onInit() {
        mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mIsInitialized = true;
    }

    public void onInitialized() {
    }

    public void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgId);
        onDestroy();
    }

    public void onDestroy() {
    }

    /**
     * Only records the size; subclasses that need offscreen buffers size them from it.
     */
    public void onOutputSizeChanged(final int width, final int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Tasks queued with runOnDraw run first, with this program in use, so their glUniform calls
     * reach it. Nothing is drawn before init or after destroy.
     */
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer) {
        // The program is made current before the queue runs, so queued glUniform calls set this
        // program's uniforms.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return;
        }

        // Rewinding makes the pointer start at the first vertex; two floats per vertex means the
        // strip reads eight floats from each buffer.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // With NO_TEXTURE no texture is bound here, and the sampler keeps whatever unit and
        // binding it had.
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        // Runs after unit 0 is bound and just before the draw, so a subclass can bind further
        // texture units.
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        // This unbinds on whichever unit is active at this point, which onDrawArraysPre may have
        // changed.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    protected void onDrawArraysPre() {
    }

    /**
     * The lock is reentrant, so a task that calls runOnDraw adds to this list and the loop runs
     * the new task in the same pass.
     */
    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    /**
     * The task waits until the next onDraw on the GL thread.
     */
    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public int getProgram() {
        return mGLProgId;
    }

    public void setCurrentFrameTimeMillis(long timeMillis) {
        mCurrentFrameTimeMillis = timeMillis;
    }

    public long getCurrentFrameTimeMillis() {
        return mCurrentFrameTimeMillis;
    }

    /**
     * FloatBuffer.wrap does not copy, and it runs only when the task does, so values written into
     * the array before that draw are the ones sent.
     */
    protected void setFloatVec4(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }
}
