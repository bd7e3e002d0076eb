/*
 * Wraps a native distortion filter behind a long handle. create allocates the handle, runs the one
 * native init chosen by the mode, and returns null when either step fails. The setters and
 * runFilter pass the handle and their arguments straight to native code. release frees the handle
 * once and zeroes it, so a second release does nothing.
 */
package org.wysaid.nativePort;

public class CGEDistortionFilterWrapper
{
    public enum DistortionMode
    {
        Forward,
        BloatWrinkle,
        BloatWrinkle2,
        Left,
    }

    static
    {
        // Runs once when the class loads, so the native methods below are linked before any
        // instance exists.
        NativeLibraryLoader.load();
    }

    protected long filterHandle;
    private CGEDistortionFilterWrapper()
    {
        // The native create returns 0 on failure, which create checks before using the handle.
        filterHandle = nativeCreateFilter();
    }

    public void release()
    {
        if(filterHandle != 0)
        {
            nativeReleaseFilter(filterHandle);
            filterHandle = 0;
        }
    }

    public static CGEDistortionFilterWrapper create(DistortionMode mode)
    {
        CGEDistortionFilterWrapper ret = new CGEDistortionFilterWrapper();

        // A zero handle means nothing was allocated, so null is returned without calling release.
        if(ret.filterHandle == 0)
            return null;

        boolean initRet = false;

        // Exactly one native init runs, chosen by mode. A null mode throws NullPointerException at
        // the switch.
        switch(mode)
        {
            case Forward:
                initRet = ret.nativeInitDistortionForward(ret.filterHandle);
                break;
            case BloatWrinkle:
                initRet = ret.nativeInitDistortionBloatWrinkle(ret.filterHandle);
                break;
            case BloatWrinkle2:
                initRet = ret.nativeInitDistortionBloatWrinkle2(ret.filterHandle);
                break;
            case Left:
                initRet = ret.nativeInitDistortionLeft(ret.filterHandle);
                break;
        }

        // On a failed init, the allocated handle is freed through release before null is returned.
        if(!initRet)
        {
            ret.release();
            ret = null;
        }

        return ret;
    }

    /**
     * Like the other setters, this one forwards filterHandle as it is, including 0 after release.
     */
    public void setIntensity(float intensity)
    {
        nativeSetIntensity(filterHandle, intensity);
    }

    public void setPointParams(float cx, float cy, float screenRatio, float radius)
    {
        nativeSetPointParams(filterHandle, cx, cy, screenRatio, radius);
    }

    public void setPointParams2(float cx, float cy, float screenRatio, float radius, float intensity, float intensityEx, float angle, float edge, float edgeIntensity)
    {
        nativeSetPointParams2(filterHandle, cx, cy, screenRatio, radius, intensity, intensityEx, angle, edge, edgeIntensity);
    }

    public void setForwardParams(float radius, float dx, float dy, float dstCenterX, float dstCenterY, float screenRatio)
    {
        nativeSetForwardParams(filterHandle, radius, dx, dy, dstCenterX, dstCenterY, screenRatio);
    }

    /**
     * All arguments go to the native filter unchanged. The result is drawn into framebuffer
     * dstFrameBufferId, sized w by h.
     */
    public void runFilter(int srcTextureId, int dstFrameBufferId, int w, int h, int rotation, int flipOption_vflipbin_hflipbit)
    {
        nativeRunFilter(filterHandle, srcTextureId, dstFrameBufferId, w, h, rotation, flipOption_vflipbin_hflipbit);
    }

    protected native long nativeCreateFilter();
    protected native long nativeReleaseFilter(long handle);

    protected native boolean nativeInitDistortionForward(long handle);
    protected native boolean nativeInitDistortionLeft(long handle);
    protected native boolean nativeInitDistortionBloatWrinkle(long handle);
    protected native boolean nativeInitDistortionBloatWrinkle2(long handle);

    protected native void nativeSetIntensity(long handle, float value);
    protected native void nativeSetPointParams(long handle, float cx, float cy, float screenRatio, float radius);
    protected native void nativeSetPointParams2(long handle, float cx, float cy, float screenRatio, float radius, float intensity, float intensityEx, float angleRad, float edge, float edgeIntensity);
    protected native void nativeSetForwardParams(long handle, float radius, float dx, float dy, float srcCenterX, float srcCenterY, float screenRatio);

    protected native void nativeRunFilter(long handle, int srcTextureId, int dstFrameBufferId, int w, int h, int rotation, int flipOption_vflipbin_hflipbit);
}
