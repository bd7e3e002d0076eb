/*
 * A GPUImage whose renderer is a CameraRenderer over a plain GPUImageFilter; the preview,
 * draw-callback and frame-size setters forward to it through getCameraRenderer. destroy tears the
 * renderer down, queues the listener on the renderer's draw queue and releases every PixelBuffer
 * held in pixelBuffers.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.color.VPGPUImageEncoder;

public class CameraGPUImage extends GPUImage {
    /**
     * Emptied by destroy(listener) through releaseAll.
     */
    PixelBufferPool pixelBuffers = new PixelBufferPool();


    public CameraGPUImage(Context context) {
        super(context);

        c = new GPUImageFilter();
        a = new CameraRenderer(c);
    }


    @Override
    protected void finalize() {
        System.out.println("123");
    }


    private byte[] previewData = null;
    private ByteBuffer frameBuffer = null;

    private VPGPUImageEncoder encoder = null;



    public void setPreviewCallback(Camera.PreviewCallback cb) {
        getCameraRenderer().setPreviewCallback(cb);
    }

    public void setDrawCallback(CameraRenderer.FrameAction cb) {
        getCameraRenderer().setDrawCallback(cb);
    }

    public void setFrameSize(int width, int height) {
        getCameraRenderer().changeFrameSize(width, height);
    }


    /**
     * The cast holds because the constructor stores a CameraRenderer in a.
     */
    public CameraRenderer getCameraRenderer() {
        return ((CameraRenderer)a);
    }

    public void release() {
        CameraRenderer r = getCameraRenderer();
        r.detachCamera();
        b();
    }


    public synchronized void destroy() {
        destroy(null);
    }

    public synchronized void destroy(final OnCompleteListener listener) {
        jp.co.cyberagent.android.gpuimage.CameraRenderer r = getCameraRenderer();
        r.destroy();
        // The listener is not called here; it runs only when the renderer drains its draw queue.
        getCameraRenderer().addToDrawQueue(new Runnable() {
            @Override
            public void run() {
                if(listener!=null) {
                    listener.onComplete();
                }
            }
        });

        b();

        pixelBuffers.releaseAll();
    }


    @Override
    public void a(){
        if(b != null) {
            b.requestRender();
        } else {
            getCameraRenderer().refresh();
            Log.e("xingbi", "requestRender thread");
        }

    }

    public static interface OnCompleteListener {
        public abstract void onComplete();
    }
}
