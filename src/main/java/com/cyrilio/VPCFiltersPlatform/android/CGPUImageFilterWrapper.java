/*
 * Connects a GPUImage filter to a native filter handle. Loading the class loads and initializes
 * the native library, and each instance gets its handle from CFilter_alloc. On the first onInit,
 * the instance binds to the EGL context current on its thread and reuses one native context for
 * each EGL context through the static map, which is locked by synchronizing on it. Later native
 * calls run only after a context is bound.
 */
package com.cyrilio.VPCFiltersPlatform.android;

import android.util.Log;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public abstract class CGPUImageFilterWrapper extends GPUImageFilter {

    static {
        System.loadLibrary("ksimage");
        initCGPUImage();
        staticContextMap = new HashMap<EGLContext, Integer>();
    }

    protected long mFilter;
    private EGLContext currentContext = null;

    // native context id per EGL context
    static Map<EGLContext, Integer> staticContextMap;

    protected abstract long CFilter_alloc();

    private static native void initCGPUImage();

    private static native long createContext();

    private static native void setContext(long context);

    /**
     * Under the map lock, removes the given EGL context's entry and sets the native context to 0;
     * instances already bound keep their currentContext.
     */
    public static void destroyCGPUImage(EGLContext contextID) {
        synchronized (staticContextMap) {
            staticContextMap.remove(contextID);
            setContext(0);
        }
    }

    //////////// Call C++ ////////////
    private static native void init(long filter);

    private static native void destroy(long filter);

    private static native void draw(long filter, int texId, FloatBuffer verBuffer, FloatBuffer texBuffer);

    private static native void setInputSize(long filter, int width, int height);

    public CGPUImageFilterWrapper() {
        // Called from the constructor, so a subclass's CFilter_alloc runs before that subclass's
        // own field initializers.
        mFilter = CFilter_alloc();
    }

    @Override
    public void onInit() {
        mIsInitialized = true;
        // Binds once for each instance; later onInit calls skip this block even if another EGL
        // context is current.
        if (currentContext == null) {
            synchronized (staticContextMap) {
                EGL10 egl10 = (EGL10) EGLContext.getEGL();

                EGLContext contextID = egl10.eglGetCurrentContext();
                Integer cgeLocalContextId = staticContextMap.get(contextID);

                if (cgeLocalContextId == null) {
                    // The native long id is cast to int before it is stored, so only its low 32
                    // bits are kept and passed to setContext.
                    cgeLocalContextId = (int) createContext();
                    staticContextMap.put(contextID, cgeLocalContextId);
                }

                setContext(cgeLocalContextId);
                currentContext = contextID;
            }
        }

        if (currentContext != null) {
            init(mFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (currentContext != null) {
            destroy(mFilter);
            Log.e("cfilter", "cfilter destroied!");
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (currentContext != null) {
            draw(mFilter, textureId, cubeBuffer, textureBuffer);
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);

        if (currentContext != null && mOutputWidth > 0 && mOutputHeight > 0) {
            setInputSize(mFilter, width, height);
        }
    }
}
