/*
 * Creates an offscreen EGL pbuffer with an OpenGL ES 2.0 context that shares objects with the
 * context current on the calling thread, so textures made there can be used while this one is
 * current. create takes that current context and throws a RuntimeException when there is none; the
 * constructor logs and returns early at each failing EGL step, leaving the later fields null.
 * makeCurrent binds the pbuffer to the calling thread, and drawAndRelease draws one frame with
 * renderer, if set, then unbinds, destroys surface and context and terminates the display.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class PixelBuffer {
    final static String LOG_TAG = "PixelBuffer";

    /**
     * Every config matching chooseConfig's attributes; only the first is used.
     */
    EGLConfig[] configs;


    // EGL Objects
    EGL10 egl;
    EGLContext eglContext;
    EGLSurface eglSurface;
    EGLDisplay display;
    EGLConfig eglConfig;
    GL10 gl;

    // Render target defintion
    int width;
    int height;

    /**
     * Drawn once by drawAndRelease when set; null unless assigned from outside, and
     * PixelBufferPool casts it to BaseRenderer.
     */
    GLSurfaceView.Renderer renderer = null;

    public PixelBuffer(EGLContext context, int width, int height) {
        // The size becomes the pbuffer's EGL_WIDTH and EGL_HEIGHT; EGL_NONE ends each attribute
        // list.
        this.width = width;
        this.height = height;
        // 创建一个与相应的EGLSurface兼容的EGLContext，相当于屏幕，且不显示
        int[] surfaceAttribs = {
                EGL10.EGL_WIDTH, this.width,
                EGL10.EGL_HEIGHT, this.height,
                EGL10.EGL_NONE
        };

        // Request an OpenGL ES 2.0 context
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };
        // 以下确定操作环境
        egl = (EGL10) EGLContext.getEGL();
        // 获得一个与屏幕相关联的显示设备
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // Make sure we got a valid display.
        if (display == EGL10.EGL_NO_DISPLAY) {
            Log.e(LOG_TAG, "eglGetDisplay() returned error "
                    + egl.eglGetError());

            return;
        }

        // Init version
        int[] version = new int[2];

        // 与EGL建立连接
        egl.eglInitialize(display, version);

        Log.d(LOG_TAG, "eglInitialize major: " + version[0] + " minor: "
                + version[1]);

        // Needs the display initialized above.
        eglConfig = chooseConfig(); // Choosing a config is a little more
        // complicated

        // EGL Context creation:
        eglContext = egl.eglCreateContext(display, eglConfig,
                context, contextAttribs);

        // EGL->OpenGL ES 2.0 context
        if (eglContext == EGL10.EGL_NO_CONTEXT) {
            Log.e(LOG_TAG, "eglCreateContext Failed!");

            return;
        }

        // Create a surface
        eglSurface = egl.eglCreatePbufferSurface(display, eglConfig,
                surfaceAttribs);

        if (eglSurface == EGL10.EGL_NO_SURFACE) {
            Log.e(LOG_TAG, "无法创建surface!");

            return;
        }

        // Get GL object
        gl = (GL10) eglContext.getGL();
    }

    /**
     * 用于创建一个PixelBuffer，与当前线程的上下文共享
     * @param width 分辨率
     * @param height 分辨率
     * @return 创建的pb
     */
    public static PixelBuffer create(int width, int height) {
        // Must be called on a thread whose EGL context is current, such as the GL thread.
        EGL10 egl = (EGL10) EGLContext.getEGL();

        // Creates context shared with the current one
        EGLContext context = egl.eglGetCurrentContext();

        if (context == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("无法获取上下文！");
        }

        // Create pixel buffer
        return new PixelBuffer(context, width, height);
    }

    public boolean makeCurrent() {
        // Binds the same pbuffer for drawing and reading; on failure the EGL error is logged and
        // false returned.
        if (!egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
            Log.e(LOG_TAG, "eglMakeCurrent failed:" + egl.eglGetError());
            return false;
        }
        return true;
    }

    /**
     * 立即绘制画面并释放EGL资源
     */
    public void drawAndRelease() {
        // Afterwards the fields hold the EGL no-display, no-surface and no-context values, so this
        // object cannot be made current again.
        makeCurrent();
        if(renderer!=null) {
            renderer.onDrawFrame(gl);
        }
        // Make sure we don't leave the context attached to the Thread!
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, eglSurface);
        egl.eglDestroyContext(display, eglContext);
        egl.eglTerminate(display);
        display = EGL10.EGL_NO_DISPLAY;
        eglSurface = EGL10.EGL_NO_SURFACE;
        eglContext = EGL10.EGL_NO_CONTEXT;
    }

    /**
     * Two calls: the first, with no array, only counts the matches; the second fills an array of
     * that size. With zero matches configs is empty and configs[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    private EGLConfig chooseConfig() {
        // 8 bits per RGBA channel, no depth or stencil, ES 2.0 renderable.
        int[] attribList = {
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };

        int[] numConfig = new int[1];
        // 返回兼容窗口的配置,第三个参数指定了一个EGLConfigs数组
        egl.eglChooseConfig(display, attribList, null, 0, numConfig);
        configs = new EGLConfig[numConfig[0]];
        // 获取一个有效配置
        egl.eglChooseConfig(display, attribList, configs, numConfig[0], numConfig);

        return configs[0];
    }
}
