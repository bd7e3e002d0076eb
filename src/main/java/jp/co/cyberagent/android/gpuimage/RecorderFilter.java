/*
 * A pass-through filter that draws its input each frame and, while recording is on, draws a second
 * copy into an offscreen RecordFrame at no more than frameRate frames per second. Copies come from
 * a pool of at most maxBuffers frames, are stamped with a timestamp and frame number, pushed onto
 * encodedFrames and announced through frameSignal. The trans uniform lets the screen draw and the
 * recorded copy use different coordinate transforms. onOutputSizeChanged creates the NV21 encoder
 * and a shared-context PixelBuffer and sets ready; onDestroy stops the encode thread and then
 * frees the frames, encoder and pixel buffer.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import jp.co.cyberagent.android.gpuimage.color.VPGPUImageEncoder;
import jp.co.cyberagent.android.gpuimage.util.Logger;

/**
 * 可录制的滤镜类，提供了记录数据的OpenGL渲染方法
 */

public class RecorderFilter extends GPUImageFilter {
    /**
     * Cap on RecordFrames ever created; once all exist and none is free, a due frame is not
     * recorded.
     */
    private int maxBuffers;
    /**
     * Recorded frames, newest at index 0.
     */
    private ArrayList<RecordFrame> encodedFrames;
    /**
     * Frames available for reuse; obtainFrame takes from the end.
     */
    private ArrayList<RecordFrame> freeFrames;
    /**
     * Holds at most one permit after each recorded frame; stopRecording also releases one to wake
     * the encode side.
     */
    private Semaphore frameSignal;
    private Semaphore finishedSignal;
    private int transformLocation;
    private PixelBuffer pixelBuffer;
    private VPGPUImageEncoder encoder;
    /**
     * RecordFrames created so far, reset to 0 in onDestroy after they are released.
     */
    private int bufferCount;
    private boolean recording;
    private EncodeThread encodeThread;
    private int frameNumber;
    /**
     * 25 frames per second gives 40 ms spacing in shouldRecord.
     */
    private float frameRate;
    /**
     * frameCount counts frames accepted by shouldRecord since startTime, the time of the first
     * accepted one.
     */
    private long frameCount;
    private long startTime;

    /**
     * resetTransforms points both at the same defaultTransform array, so writing into the elements
     * of one changes the other and the default too.
     */
    public float[] normalTransform;
    public float[] recordTransform;
    FrameTimer.Timestamp timestamp;

    /**
     * Set once the encoder and pixel buffer exist, cleared in onDestroy.
     */
    private boolean ready;

    private float[] defaultTransform;

    /**
     * trans maps the texture coordinate: xy is added after scaling by zw, so {0, 1, 1, -1} flips it
     * vertically and {0, 0, 1, 1} leaves it as it is.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform vec4 trans;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy * trans.zw + trans.xy;\n" +
            "}";

    public RecorderFilter() {
        super(VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        maxBuffers = 3;
        frameRate = 25;
        encodedFrames = new ArrayList<RecordFrame>();
        freeFrames = new ArrayList<RecordFrame>();
        frameSignal = new Semaphore(0);
        finishedSignal = new Semaphore(0);
        timestamp = new FrameTimer.Timestamp();
        defaultTransform = new float[]{0, 0, 1, 1};
        resetTransforms();
    }

    /**
     * 停止编码
     */
    public void stopRecording() {
        // Runs under this object's monitor, so concurrent stops take turns. The thread is
        // cancelled and one permit released so a wait on frameSignal can return, then this call
        // blocks until finishedSignal gets a permit; an interruption is printed and the stop
        // continues. Leftover permits are drained so a later session starts at zero.
        synchronized (this) {
            recording = false;
            if(encodeThread != null) {

                encodeThread.cancel();
                frameSignal.release();
                encodeThread = null;
                try {
                    Logger.debug("VPGPUImageRecorder", "等待录制线程结束...");
                    finishedSignal.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                frameSignal.drainPermits();
            }
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looked up after super.onInit, from the program getProgram returns; onDraw writes
        // normalTransform or recordTransform to it.
        transformLocation = GLES20.glGetUniformLocation(getProgram(), "trans");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recording stops before frames are freed; both lists are emptied and bufferCount reset so
        // a later recording builds a fresh pool.
        ready = false;
        stopRecording();
        for (int i = 0; i < encodedFrames.size(); i++) {
            RecordFrame f = encodedFrames.get(i);
            f.release();
        }
        encodedFrames.clear();
        for (int i = 0; i < freeFrames.size(); i++) {
            RecordFrame f = freeFrames.get(i);
            f.release();
        }
        freeFrames.clear();
        bufferCount = 0;
        if (encoder != null) {
            encoder.destroy();
            encoder = null;
        }

        // drawAndRelease makes the pbuffer's context current and then unbinds all contexts, so the
        // GL thread's own context is saved before and restored after.
        VPOpenGlUtils.saveEglContext();
        if (pixelBuffer != null) {
            pixelBuffer.drawAndRelease();
            pixelBuffer = null;
        }
        VPOpenGlUtils.restoreEglContext();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The encoder is built once and only resized afterwards.
        if (encoder == null) {
            encoder = new VPGPUImageEncoder(VPGPUImageEncoder.FORMAT.NV21);
            encoder.init();
        }
        encoder.setSize(getOutputWidth(), getOutputHeight());

        // Create a PixelBuffer sharing the current OpenGL context.
        if (pixelBuffer == null) {
            VPOpenGlUtils.saveEglContext();
            pixelBuffer = PixelBuffer.create(width, height);
            VPOpenGlUtils.restoreEglContext();
        }
        ready = true;
    }

    public void resetTransforms() {
        normalTransform = defaultTransform;
        recordTransform = defaultTransform;
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        // The screen draw comes first on every call and uses normalTransform.
        setFloatVec4(transformLocation, normalTransform);
        super.onDraw(textureId, cubeBuffer, textureBuffer);

        timestamp.stamp();

        //如果在录制时检查一次
        if (recording && shouldRecord()) {
            // shouldRecord has already counted this frame as taken, so when obtainFrame returns
            // null the slot is lost rather than retried on the next draw.
            final RecordFrame f = obtainFrame();
            if(f == null) return;
            final long ts = getCurrentFrameTimeMillis();
            f.timestamp = ts;
            f.frameNumber = this.frameNumber;

            // The copy goes into the frame's framebuffer with recordTransform, and the previously
            // bound framebuffer is restored right after.
            VPOpenGlUtils.saveFramebuffer();
            f.activate();

            setFloatVec4(transformLocation, recordTransform);
            super.onDraw(textureId, cubeBuffer, textureBuffer);

            VPOpenGlUtils.restoreFramebuffer();

            //保证数据可以拿到了
            GLES20.glFinish();
            enqueue(f);

            // Keep at most one permit so the encode thread wakes once per frame.
            frameSignal.drainPermits();
            frameSignal.release();
        }
    }

    /**
     * Spaces frames by count, not by the last frame's time. With frameRate 25 the spacing is 40
     * ms, so after three accepted frames the next is accepted at startTime + 120 ms; after a stall
     * several draws in a row pass until the count catches up. At 30 fps the spacing truncates from
     * 33.3 to 33 ms.
     */
    private boolean shouldRecord() {
        boolean shouldRecord = true;
        long now = System.currentTimeMillis();
        if (frameCount == 0) {
            startTime = now;
        } else {
            long sec = (long)((1f/frameRate) * 1000);
            long nextExpectedTime = startTime + (frameCount * sec);
            shouldRecord = now >= nextExpectedTime;
        }
        if (shouldRecord) {
            frameCount++;
        }
        return shouldRecord;
    }


    /**
     * Reuses the last free frame, otherwise creates a framebuffer-backed one at the output size
     * while fewer than maxBuffers exist, and returns null once the cap is reached with none free.
     * init runs here, on the GL thread.
     */
    private RecordFrame obtainFrame() {
        RecordFrame f = null;
        synchronized (freeFrames) {
            if(freeFrames.size() > 0) {
                f = freeFrames.get(freeFrames.size() - 1);
                freeFrames.remove(f);
            } else if(bufferCount < maxBuffers) {
                f = new RecordFrame(getOutputWidth(), getOutputHeight(), TextureOptions.createDefault(), false);
                f.init();
                bufferCount++;
            } else {
                return null;
            }
        }
        return f;
    }


    /**
     * Inserted at the front so the list runs from newest to oldest.
     */
    private void enqueue(RecordFrame f) {
        synchronized (encodedFrames) {
            encodedFrames.add(0, f);
        }
    }

    /**
     * A FrameBuffer plus the timestamp and frame number set in onDraw when it was filled.
     */
    private static class RecordFrame {
        public long timestamp = 0;
        public int frameNumber;
        public FrameBuffer buffer;

        public RecordFrame(int width, int height, TextureOptions textureOptions, boolean textureOnly) {
            buffer = new FrameBuffer(width, height, textureOptions, textureOnly);
        }

        public void init() {
            buffer.init();
        }

        public void activate() {
            buffer.activate();
        }

        public void release() {
            buffer.release();
        }
    }

    /**
     * run calls onStart once, step repeatedly until cancelled, then onStop; the flag is checked
     * before every step.
     */
    class EncodeThread extends Thread {
        /**
         * volatile so that cancel, called from another thread, is seen by the loop.
         */
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        public void onStart() {

        }

        public void step() {

        }

        public void onStop() {
        }

        @Override
        public void run() {
            onStart();
            do { // Loop until cancelled...
                if (cancelled) {
                    break;
                }

                step();
            }while(true);
            onStop();
        }
    }
}
