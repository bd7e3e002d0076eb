/*
 * Draws one texture through a GPUImageFilter onto a GLSurfaceView, the texture coming either from
 * a Bitmap or from camera preview frames converted from YUV to RGBA. Requests from other threads
 * (setImage, setFilter, setCamera, onPreviewFrame, destroy) are stored as Runnables in
 * pendingTasks under a name. onDrawFrame runs them on the GL thread before drawing, then drains
 * runOnDrawQueue after the filter has drawn. updateVertices turns view size, image size, rotation,
 * flips and scale type into the quad in cubeBuffer and the coordinates in textureBuffer, and has
 * to run again whenever any of these changes.
 */
package jp.co.cyberagent.android.gpuimage;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.util.CameraController;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

@TargetApi(11)
public class BaseRenderer implements Camera.PreviewCallback, GLSurfaceView.Renderer {
    /**
     * Full-view quad in normalized device coordinates as x,y pairs: bottom-left, bottom-right,
     * top-left, top-right.
     */
    static final float VERTICES[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f };
    protected GPUImageFilter filter; // 过滤器
    /**
     * Other threads can wait on this monitor for the surface size; onSurfaceChanged calls
     * notifyAll on it only after width, height, viewport and vertices are set.
     */
    public final Object lock = new Object();

    /**
     * Keyed by task name, so a second request under the same name replaces the first if that one
     * has not run yet; putPending and runPendingTasks lock the map itself.
     */
    protected Map<String, Runnable> pendingTasks;
    /**
     * Tasks that must run after the filter has drawn; each runs once, in the order added, and is
     * removed.
     */
    protected Queue<Runnable> runOnDrawQueue;
    /**
     * Image texture handed to the filter; -1 means none, and onDrawFrame then draws nothing.
     */
    protected int textureId = -1;
    protected SurfaceTexture surfaceTexture = null;
    /**
     * GL texture behind surfaceTexture, -1 when there is none; setCamera and releaseSurfaceTexture
     * replace or clear the pair together.
     */
    protected int surfaceTextureId = -1;

    protected final FloatBuffer cubeBuffer; // GLES 几何矩阵
    protected final FloatBuffer textureBuffer; // GLES 纹理矩阵

    /**
     * Set to 1 when setImage widened an odd-width bitmap by one column, 0 otherwise.
     */
    private int padding;
    private GPUImage.ScaleType scaleType = GPUImage.ScaleType.CENTER_CROP;
    protected int width, height; // view 的宽高
    protected int imageWidth, imageHeight; // 图片或视频的宽高
    private Rotation rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;

    private float cR = 0,cG = 0,cB = 0;
    /**
     * Reused between preview frames and grown only when a larger preview needs it.
     */
    protected ByteBuffer rgbaBuffer;

    /**
     * Filter waiting to replace filter on the GL thread; read and written only under this
     * renderer's own monitor.
     */
    private GPUImageFilter pendingFilter;

    /**
     * Vertex and texture data live in direct buffers in native byte order, as GLES20 attribute
     * pointers need, at 4 bytes per float: 8 floats give 32 bytes.
     */
    public BaseRenderer(GPUImageFilter filter) {
        this.filter = filter;
        pendingTasks = new HashMap<String, Runnable>();
        runOnDrawQueue = new ArrayDeque<Runnable>();

        cubeBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        cubeBuffer.put(VERTICES).position(0);

        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Until both the view and the image have a size, updateVertices divides 0 by 0 and yields
        // NaN coordinates; onSurfaceChanged and the first image load compute them again.
        setRotation(Rotation.NORMAL, false, false);

    }


    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // Runs when the GL context is created, so the filter is set up here with that context
        // current; only a flat quad is drawn, so no depth test is needed.
        GLES20.glClearColor(cR, cG, cB, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        if (filter != null) {
            filter.init();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // The view size is stored first because updateVertices reads it below; the filter's
        // program is made current before the filter is told the new output size.
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        if (filter != null) {
            GLES20.glUseProgram(filter.getProgram());
            filter.onOutputSizeChanged(width, height);
        }
        updateVertices();

        // Waiters are woken last, so they see the final size and geometry.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Queued tasks run before the draw so a new texture, filter or image size is used in this
        // same frame; the draw queue runs after it.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        runPendingTasks();

        if(textureId != -1){
            filter.onDraw(textureId, cubeBuffer, textureBuffer);
        }

        runAll(runOnDrawQueue);
        if (surfaceTexture != null) {
            // Latches the newest camera frame into the texture behind surfaceTexture; the draw
            // above uses textureId, not that texture.
            surfaceTexture.updateTexImage();
        }

    }

    /**
     * Runs on the camera's thread. Conversion is queued only when no task is pending, so frames
     * that arrive faster than the GL thread draws are dropped rather than piled up. rgbaBuffer is
     * reallocated when a preview size needs more room, at 4 bytes per pixel: 640×480 gives
     * 1,228,800 bytes.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        if(rgbaBuffer == null || rgbaBuffer.capacity() < size.width * size.height * 4) {
            // Heap-allocated, not direct, because array() below needs a backing array.
            rgbaBuffer = ByteBuffer.allocate(size.width * size.height * 4);
        }
        if(pendingTasks.isEmpty()) {
            putPending("onPreviewFrame", new Runnable() {
                @Override
                public void run() {
                    long t = System.currentTimeMillis();
                    GPUImageNativeLibrary.YUVtoRBGA(data, size.width, size.height, rgbaBuffer.array());
                    // Passes the current textureId and keeps whatever id comes back.
                    textureId = VPOpenGlUtils.nativeLoadTexture(rgbaBuffer, 0, size.width, size.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, textureId);
                    // Hands the byte array back to the camera as a callback buffer once its pixels
                    // have been converted and uploaded.
                    camera.addCallbackBuffer(data);
                    Log.i("yuvtorgb", "cost " + (System.currentTimeMillis() - t)+" ms");
                    // A width or height change triggers a vertex update.
                    if (imageWidth != size.width || imageHeight != size.height) {
                        imageWidth = size.width;
                        imageHeight = size.height;
                        updateVertices();
                    }
                }
            });
        }
    }

    public void setCamera(final CameraController camera){
        // Runs as a pending task because glGenTextures needs the GL thread's context; the new
        // SurfaceTexture wraps the freshly generated texture.
        putPending("setupSurfaceTexture", new Runnable() {
            @Override
            public void run() {
                final SurfaceTexture oldSurfaceTexture = surfaceTexture;
                final int oldTextureId = surfaceTextureId;
                final int[] texture = new int[1];
                GLES20.glGenTextures(1, texture, 0);
                surfaceTextureId = texture[0];
                surfaceTexture = new SurfaceTexture(texture[0]);

                if(camera!=null){
                    System.out.println("camera ok");
                }else{
                    System.out.println("camera fail");
                }
                try {
                    // The preview is stopped before the texture is swapped and restarted after,
                    // with this renderer as the preview callback so frames reach onPreviewFrame;
                    // an IOException is only printed, and the old texture is still released.
                    camera.stopPreview();
                    camera.setPreviewTexture(surfaceTexture);
                    camera.setPreviewCallback(BaseRenderer.this);
                    camera.startPreview();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                // The old texture is released only once the camera streams into the new one.
                releaseSurfaceTexture(oldSurfaceTexture, oldTextureId);
            }
        });
    }

    /**
     * Two-step swap: the caller's thread records pendingFilter under this renderer's monitor, and
     * the setupFilter task installs it on the GL thread. A filter equal to the current or the
     * pending one is ignored; a newer request destroys the older pending filter and replaces it,
     * while the keyed task stays a single entry.
     */
    public void setFilter(final GPUImageFilter filter) {
        if (filter == null || this.filter == filter) return;
        synchronized (this) {
            if(pendingFilter == filter) return;
            if(pendingFilter != null) {
                pendingFilter.destroy();
            }
            pendingFilter = filter;
        }
        putPending("setupFilter", filter != null ? new Runnable() {
            @Override
            public void run() {
                final GPUImageFilter oldFilter = BaseRenderer.this.filter;
                synchronized (BaseRenderer.this) {
                    // destroy may already have destroyed and cleared the pending filter, leaving
                    // nothing to install.
                    if(pendingFilter == null) return;
                    BaseRenderer.this.filter = pendingFilter;
                    pendingFilter = null;
                }

                // The old filter is destroyed before the new one is set up, and the new program
                // gets the current view size so it draws at the viewport's dimensions.
                if (oldFilter != null) {
                    oldFilter.destroy();
                }
                BaseRenderer.this.filter.init();
                GLES20.glUseProgram(BaseRenderer.this.filter.getProgram());
                BaseRenderer.this.filter.onOutputSizeChanged(width, height);
            }
        } : null);
    }

    /**
     * GL thread only; resetting to -1 stops onDrawFrame from drawing the deleted texture.
     */
    protected void deleteTexture() {
        GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
        textureId = -1;
    }

    private void releaseSurfaceTexture() {
        releaseSurfaceTexture(surfaceTexture, surfaceTextureId);
        surfaceTexture = null;
        surfaceTextureId = -1;
    }

    /**
     * Releases the SurfaceTexture, if any, and deletes its GL texture. Runs on the GL thread.
     */
    protected static void releaseSurfaceTexture(SurfaceTexture texture, int textureId) {
        if (texture != null) {
            texture.release();
            GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
        }
    }


    public void requestDeleteTexture() {
        // Stored under deleteTexture, which runPendingTasks runs before any setupBitmap in the
        // same batch.
        putPending("deleteTexture", new Runnable() {
            @Override
            public void run() {
                deleteTexture();
            }
        });
    }


    public void destroy() {
       // Both tasks run on the next frame. runPendingTasks runs setupFilter before the remaining
       // tasks, so a filter swap queued in the same batch completes first and the newly installed
       // filter is the one destroyed here.
       requestDeleteTexture();
        putPending("destroyFilter", new Runnable() {
            @Override
            public void run() {
                synchronized (filter) {filter.destroy();}
                synchronized (BaseRenderer.this) {
                    if(pendingFilter != null){
                        pendingFilter.destroy();
                        pendingFilter = null;
                    }
                }
                // Also releases any camera SurfaceTexture and clears its fields.
                releaseSurfaceTexture();
            }
        });
    }


    public void setImage(final Bitmap bitmap, final boolean recycle) {
        if(bitmap == null) return;
        // When a texture exists and the size changes, it is deleted first; deleteTexture runs
        // before setupBitmap, so the load starts from -1.
        if(textureId != -1 && (imageWidth != bitmap.getWidth() || imageHeight != bitmap.getHeight())){
            requestDeleteTexture();
        }
        putPending("setupBitmap", new Runnable() {
            @Override
            public void run() {
                Bitmap resized = null;
                // Odd widths are padded to even with one transparent column on the right: a 101×50
                // bitmap is uploaded as 102×50, while imageWidth still records 101.
                if (bitmap.getWidth() % 2 == 1) {
                    resized = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas can = new Canvas(resized);
                    can.drawARGB(0x00, 0x00, 0x00, 0x00);

                    can.drawBitmap(bitmap, 0, 0, null);
                    padding = 1;
                }else {
                    padding = 0;
                }
                textureId = OpenGlUtils.loadTexture(resized != null ? resized : bitmap,
                        textureId, recycle);
                if(resized != null) {
                    resized.recycle();
                }
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                // The caller's bitmap is recycled here only when a padded copy was uploaded
                // instead; otherwise the recycle flag went to loadTexture along with the bitmap
                // itself.
                if (recycle && resized != null) {
                    bitmap.recycle();
                }
                updateVertices();
            }
        });
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    protected int getWidth() {
        return width;
    }

    protected int getHeight() {
        return height;
    }

    /**
     * Scales the image by ratioMax, the larger of the two view/image ratios, so it covers the
     * view. Example: view 1080×1920, image 640×480, NORMAL: ratio1 1.6875, ratio2 4.0, ratioMax 4,
     * scaled image 2560×1920, ratioWidth 2.370, ratioHeight 1.0.
     */
    protected void updateVertices() {
        float[] textureCords = TextureRotationUtil.applyRotation(TextureRotationUtil.TEXTURE_NO_ROTATION, rotation, flipHorizontal, flipVertical);
        float[] vertices = VERTICES;

        float viewW = width, viewH = height;
        // A 90 or 270 degree rotation turns the image sideways, so the view's width and height are
        // swapped for the ratio math.
        if(rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90){
            viewW = height;
            viewH = width;
        }

        float ratio1 = viewW / imageWidth;
        float ratio2 = viewH / imageHeight;
        float ratioMax = Math.max(ratio1, ratio2);
        int imageWidthNew = Math.round(imageWidth * ratioMax);
        int imageHeightNew = Math.round(imageHeight * ratioMax);

        float ratioWidth = imageWidthNew / viewW;
        float ratioHeight = imageHeightNew / viewH;


        if (scaleType == GPUImage.ScaleType.CENTER_CROP) {
            // Crops evenly from both sides: with ratioWidth 2.370, xRatio is (1 - 0.422) / 2 =
            // 0.289, so 28.9% of the texture is cut on the left and on the right, and yRatio 0
            // keeps the full height.
            float xRatio = (1.0f - 1.0f / ratioWidth) / 2.0f;
            float yRatio = (1.0f - 1.0f / ratioHeight) / 2.0f;

            textureCords = new float[]{
                    adjustCoordinate(textureCords[0], xRatio), adjustCoordinate(textureCords[1], yRatio),
                    adjustCoordinate(textureCords[2], xRatio), adjustCoordinate(textureCords[3], yRatio),
                    adjustCoordinate(textureCords[4], xRatio), adjustCoordinate(textureCords[5], yRatio),
                    adjustCoordinate(textureCords[6], xRatio), adjustCoordinate(textureCords[7], yRatio),
            };
        } else {
            // Shrinks the quad instead of the texture, dividing x by ratioHeight and y by
            // ratioWidth: with the numbers above x stays ±1 and y becomes ±0.422, a full-width
            // band 42% of the view tall.
            vertices = new float[]{
                    VERTICES[0] / ratioHeight, VERTICES[1] / ratioWidth,
                    VERTICES[2] / ratioHeight, VERTICES[3] / ratioWidth,
                    VERTICES[4] / ratioHeight, VERTICES[5] / ratioWidth,
                    VERTICES[6] / ratioHeight, VERTICES[7] / ratioWidth,
            };
        }

        cubeBuffer.clear();
        cubeBuffer.put(vertices).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

    /**
     * Moves a coordinate of 0 in to ratio and any other value to 1 - ratio: with ratio 0.289, 0
     * becomes 0.289 and 1 becomes 0.711.
     */
    private float adjustCoordinate(float point, float ratio) {
        return point == 0.0f ? ratio : 1 - ratio;
    }


    public void configureRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        // the two flip flags are passed on swapped
        setRotation(rotation, flipVertical, flipHorizontal);
    }

    /**
     * Recomputes geometry at once on the calling thread, using the flip flags already stored.
     */
    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
        updateVertices();
    }

    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        // Flags are stored before setRotation so updateVertices sees them.
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    public Rotation getRotation() {
        return rotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    /**
     * Holds the queue's monitor for the whole drain, so other threads calling addToDrawQueue wait
     * until it ends, and a task that adds to the queue on this thread runs in the same drain.
     */
    protected void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * Called with the pendingTasks lock held; the entry is removed after running so the generic
     * loop in runPendingTasks does not run it a second time.
     */
    protected void runAndRemove(String id) {
        final Runnable task = pendingTasks.get(id);
        if(task != null) {
            task.run();
        }
        pendingTasks.remove(id);
    }

    /**
     * Fixed order for deleteTexture, setupFilter and setupBitmap; every other task then runs in
     * HashMap order, which is not defined. All run under the map's lock, so putPending from other
     * threads blocks until the batch is cleared.
     */
    protected void runPendingTasks() {
        synchronized (pendingTasks) {
            runAndRemove("deleteTexture");
            runAndRemove("setupFilter");
            runAndRemove("setupBitmap");
            Iterator<Runnable> it = pendingTasks.values().iterator();
            while(it.hasNext()) {
                Runnable task = it.next();
                if (task != null) task.run();
            }
            pendingTasks.clear();
        }
    }

    /**
     * A task already stored under the same id is replaced and never runs.
     */
    protected void putPending(String id, Runnable task) {
        synchronized (pendingTasks){
            pendingTasks.put(id, task);
        }
    }

    protected void addToDrawQueue(Runnable task) {
        synchronized (runOnDrawQueue){
            runOnDrawQueue.add(task);
        }
    }
}
