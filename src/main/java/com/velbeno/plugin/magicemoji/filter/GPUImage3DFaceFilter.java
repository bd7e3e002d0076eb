package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;

import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.virtualface.VirtualFace;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A 3D face (a model or a 2D face image) drawn over the frame by VirtualFace. Each instance takes
 * its own slot, the index given at creation; the VirtualFace of each slot is kept in
 * sPreviewVirtualFace and INSTANCE_COUNT counts the slots in use, so the owner of the GL context
 * can release them (release(slot)) and reset the count.
 */
public class GPUImage3DFaceFilter extends GPUImageFilter implements CameraStateSink {
    static final int MAX_INSTANCES = 4;
    static final String NO_NAME = "non";

    public static VirtualFace[] sPreviewVirtualFace;
    public static int INSTANCE_COUNT = 0;

    private static String sGlslPath;
    private static String sBytePath;

    protected final int mIndex;
    private final String mFace2d;
    private final String mFace3d;
    protected VirtualFace mVirtualFace;
    private boolean mFrontCamera = true;

    protected GPUImage3DFaceFilter(int index, String face2d, String face3d) {
        mIndex = index;
        mFace2d = face2d;
        mFace3d = face3d;
    }

    /**
     * Where the library finds its shaders and its standard face data.
     */
    public static void setPath(String glslPath, String bytePath) {
        sGlslPath = glslPath;
        sBytePath = bytePath;
    }

    /**
     * A face name of "non" (or none) is left out; others are files in dir.
     */
    public static GPUImageFilter create(Context context, String dir, MagicEmojiConfig.ThreeDConfig config, int index) {
        if (config == null) {
            config = new MagicEmojiConfig.ThreeDConfig();
        }
        return new GPUImage3DFaceFilter(index, path(dir, config.mFace2dName), path(dir, config.mFace3dName));
    }

    static String path(String dir, String name) {
        return name == null || NO_NAME.equals(name) ? null : dir + "/" + name;
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        if (mVirtualFace == null) {
            mVirtualFace = new VirtualFace();
            mVirtualFace.myinit(width, height, mIndex, sGlslPath, sBytePath, mFace2d, mFace3d);
            if (mFace2d != null) {
                mVirtualFace.set2DFaceName(mIndex, 0, mFace2d);
            }
            if (mFace3d != null) {
                mVirtualFace.set3DFaceName(mIndex, 0, mFace3d);
            }
            onVirtualFaceReady(mVirtualFace);
            if (sPreviewVirtualFace == null) {
                sPreviewVirtualFace = new VirtualFace[MAX_INSTANCES];
            }
            sPreviewVirtualFace[mIndex] = mVirtualFace;
            INSTANCE_COUNT = Math.max(INSTANCE_COUNT, mIndex + 1);
        }
    }

    /**
     * Called once the slot's VirtualFace is set up, before the first frame.
     */
    protected void onVirtualFaceReady(VirtualFace virtualFace) {
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        if (mVirtualFace != null) {
            synchronized (VirtualFace.sNativeLock) {
                mVirtualFace.step(getOutputWidth(), getOutputHeight(), mFrontCamera, 0, mIndex);
            }
        }
    }

    @Override
    public void setCameraFacing(boolean front) {
        mFrontCamera = front;
    }

    @Override
    public void setCameraRotation(int degrees) {
    }

    @Override
    public void setTextureSize(int width, int height) {
    }

    @Override
    public void setFaces(FaceInfo[] faces) {
    }

    @Override
    public void setRecordingState(boolean recording) {
    }
}
