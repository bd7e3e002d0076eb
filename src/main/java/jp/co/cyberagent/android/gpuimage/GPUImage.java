package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.util.CameraController;

/**
 * Joins a GLSurfaceView, its renderer and the filter the renderer draws with.
 */
public class GPUImage {
    protected final Context context;
    /**
     * The renderer, the filter it draws with, and the view that shows it (null until set).
     */
    protected BaseRenderer a;
    protected GLSurfaceView b;
    protected GPUImageFilter c;

    public GPUImage(final Context context) {
        this.context = context;
        c = new GPUImageFilter();
        a = new BaseRenderer(c);
    }

    public void setGLSurfaceView(final GLSurfaceView view) {
        b = view;
        b.setEGLContextClientVersion(2);
        b.setRenderer(a);
        b.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        b.requestRender();
    }

    /**
     * Requests a render, which runs the renderer's queued tasks.
     */
    public void a() {
        if (b != null) {
            b.requestRender();
        }
    }

    /**
     * Drops the renderer's current texture and renders once so the queued work runs.
     */
    public void b() {
        a.requestDeleteTexture();
        a();
    }

    public void setFilter(final GPUImageFilter filter) {
        c = filter;
        a.setFilter(c);
        a();
    }

    /**
     * Camera frames keep arriving, so the view renders continuously from here on. The renderer
     * takes the flips swapped (configureRotation), as a camera image lies sideways.
     */
    public void setUpCamera(final CameraController camera, final int degrees,
                            final boolean flipHorizontal, final boolean flipVertical) {
        if (b != null) {
            b.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        a.configureRotation(Rotation.fromInt(degrees), flipHorizontal, flipVertical);
        a.setCamera(camera);
    }

    public enum ScaleType { CENTER_INSIDE, CENTER_CROP }
}
