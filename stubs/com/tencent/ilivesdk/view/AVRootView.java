/*
 * Stand-in for the Tencent iLive SDK's video root view (com.tencent.ilivesdk.view.AVRootView): a
 * GLSurfaceView that is its own renderer (subclasses add their drawing to the three renderer calls)
 * and holds ten video sub views. A user's first frame goes to the sub view showing that user, or to
 * the first free one. Layout and orientation settings are accepted; the stand-in draws no video.
 */
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AVRootView extends GLSurfaceView implements GLSurfaceView.Renderer {

    public interface onSubViewCreatedListener {
        void onSubViewCreated();
    }

    private static final int SUB_VIEW_COUNT = 10;

    private final AVVideoView[] videoViews = new AVVideoView[SUB_VIEW_COUNT];
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AVRootView(Context context) {
        this(context, null);
    }

    public AVRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < SUB_VIEW_COUNT; i++) {
            videoViews[i] = new AVVideoView();
        }
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * The sub views exist from construction, so the listener is told on the next main-thread turn.
     */
    public void setSubCreatedListener(final onSubViewCreatedListener listener) {
        if (listener != null) {
            mainHandler.post(listener::onSubViewCreated);
        }
    }

    public AVVideoView getViewByIndex(int index) {
        return index >= 0 && index < SUB_VIEW_COUNT ? videoViews[index] : null;
    }

    public void swapVideoView(int first, int second) {
        AVVideoView view = videoViews[first];
        videoViews[first] = videoViews[second];
        videoViews[second] = view;
    }

    public void clearUserView() {
        for (AVVideoView view : videoViews) {
            view.clear();
        }
    }

    public void setAutoOrientation(boolean autoOrientation) {
    }

    public void setGravity(int gravity) {
    }

    public void setSubMarginX(int marginX) {
    }

    public void setSubMarginY(int marginY) {
    }

    public void setSubWidth(int width) {
    }

    public void setSubHeight(int height) {
    }

    /**
     * Shows a user's first frame (called by the stand-in's ContextEngine, from any thread).
     */
    public void showFirstFrame(final String identifier, final int width, final int height) {
        mainHandler.post(() -> {
            AVVideoView target = null;
            for (AVVideoView view : videoViews) {
                if (identifier.equals(view.getIdentifier())) {
                    target = view;
                    break;
                }
                if (target == null && view.getIdentifier() == null) {
                    target = view;
                }
            }
            if (target != null) {
                target.showFirstFrame(identifier, width, height);
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
