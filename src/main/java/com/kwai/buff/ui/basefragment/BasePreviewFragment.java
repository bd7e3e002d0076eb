/*
 * Shows a live front-camera preview with face filters. initViews builds the face detector, the
 * PreviewRenderer and a frame buffer of 1.5 bytes per preview pixel; onResume marks the camera
 * active and opens it on a background thread, and onPause releases it under the same lock. Camera
 * frames arrive in onPreviewFrame, are copied into frameBuffer and handed to the renderer through
 * setInputBuffer. The renderer calls back onFrameStart, where a pending filter change is applied,
 * and onFrameEnd, which reports face points, saves the first frame as a placeholder image and
 * fades out the mask.
 */
package com.kwai.buff.ui.basefragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.kwai.buff.R;
import com.kwai.buff.app.CameraHelper;
import com.kwai.buff.app.FaceDetectHelper;
import com.kwai.buff.image.FrescoHelper;
import com.kwai.buff.model.FirstFrameEvent;
import com.kwai.buff.storage.StoragePaths;
import com.kwai.buff.ui.view.CustomAVRootView;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.buff.ui.view.PreviewRenderer;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.imageoptions.ImageOptions;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.threading.DelayedTask;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.utils.StreamUtils;
import com.kwai.chat.components.utils.bitmap.BitmapSaver;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.FaceFilterGroupImpl;
import com.velbeno.plugin.magicemoji.filter.FilterUtils;
import com.velbeno.plugin.magicemoji.filter.GPUImage3DFaceFilter;
import com.velbeno.plugin.magicemoji.filter.GPUImageFilterWrapper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BasePreviewFragment extends BaseFragment
    implements Camera.PreviewCallback, PreviewRenderer.PreviewCallback {

  protected PreviewRenderer renderer;
  protected CustomAVRootView avRootView;
  protected KwaiDraweeView cameraMask;

  /**
   * Requested preview size; the filter texture size and the captured image use these two values
   * swapped, giving 480 by 640 with the defaults.
   */
  public int previewWidth = 640;
  public int previewHeight = 480;
  /**
   * True until the first rendered frame has been captured in onFrameEnd; nothing in this class
   * sets it back to true.
   */
  protected boolean needCapture = true;


  protected boolean maskFaded = false;
  protected boolean maskEnabled = false;
  protected boolean firstFrameLogged = false;
  protected CameraHelper cameraManager = new CameraHelper();
  protected FaceDetectHelper camera;
  protected ByteBuffer frameBuffer;
  /**
   * Latest filter change waiting for the next onFrameStart; it is written and consumed under lock,
   * and a newer request replaces one that has not run yet.
   */
  protected Runnable pendingFilterTask;
  private FaceFilterGroupImpl filterGroup;
  private GPUImageFilterWrapper filterWrapper;

  private final Object lock = new Object();
  /**
   * Guards cameraActive, so the camera thread never opens the camera after onPause released it.
   */
  private final Object cameraLock = new Object();
  private boolean cameraActive = false;
  /**
   * Path of the last requested filter, used to skip repeated requests for the same path;
   * resetFilter and onRelease clear it so the path can be loaded again.
   */
  private String currentFilterPath = null;
  private FaceDataListener faceDataListener;
  @Override
  public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                         @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_preview, container, false);
  }

  @Override
  public void initViews() {

    camera = new FaceDetectHelper(getActivity());
    camera.setInputSize(previewWidth, previewHeight);

    avRootView = (CustomAVRootView) findView(R.id.av_root_view);
    avRootView.setAutoOrientation(false);

    // The mask view is optional in the layout, so cameraMask stays null when the id is absent.
    if (findView(R.id.camera_mask) != null) {
      cameraMask = (KwaiDraweeView) findView(R.id.camera_mask);
    }

    if (cameraMask != null && maskEnabled) {
      cameraMask.setAlpha(1.0f);
      cameraMask.setVisibility(View.VISIBLE);
      ImageOptions options = new ImageOptions(R.color.default_avatar_color);
      // The cache key is the placeholder file written by onFrameEnd, so the mask shows the last
      // captured frame until the live preview fades it out.
      options.cacheKey = StoragePaths.CAMERA_PLACEHOLDER_PATH;
      options.compressQuality = 0;
      options.scaleType = ScalingUtils.ScaleType.CENTER_CROP;
      FrescoHelper.loadImage(options, cameraMask);
    }

    renderer = new PreviewRenderer(this);
    renderer.setFrameSize(previewWidth, previewHeight);
    avRootView.setCustomRenderer(renderer);
    // At 1.5 bytes per pixel, 640 by 480 gives 460800 bytes; onPreviewFrame copies into this
    // buffer and setInputBuffer copies out of it.
    frameBuffer = ByteBuffer.allocate((int) (1.5 * previewWidth * previewHeight));
    frameBuffer.clear();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (camera != null) {
      camera.resume();
    }

    renderer.resume();
    // Set before the camera thread starts, so onCallStarted sees the fragment as active unless
    // onPause runs first.
    synchronized (cameraLock) {
      cameraActive = true;
    }
    startCameraThread();
    Tracer.verbose("BasePreviewFragment onResume");
  }

  @Override
  public void onPause() {
    super.onPause();

    if (camera != null) {
      camera.pause();
    }

    // Releases the camera under cameraLock, so a camera thread that is still starting cannot open
    // it after this point.
    onCallStopped();

    // firstFrameLogged is reset through avRootView's event queue, so the next resume posts
    // FirstFrameEvent again once a frame is drawn.
    avRootView.queueEvent(new Runnable() {
      @Override
      public void run() {
        firstFrameLogged = false;
      }
    });
    renderer.pause();
    avRootView.queueEvent(new Runnable() {
      @Override
      public void run() {
        renderer.stop();
      }
    });

    Tracer.verbose("BasePreviewFragment onPause");

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Tracer.verbose("BasePreviewFragment onDestroy");
    if (camera != null) {
      camera.release();
    }
  }

  public void setMaskEnabled(boolean enabled) {
    maskEnabled = enabled;
  }

  public void setFaceDataListener(FaceDataListener listener) {
    faceDataListener = listener;
  }

  /**
   * A null or empty path falls back to resetFilter, and a path equal to the current one is
   * ignored. Otherwise the filter is built later inside onFrameStart, not on the calling thread.
   */
  public void setFilterPath(final String path) {
    if (TextUtils.isEmpty(path)) {
      resetFilter();
      return;
    }

    if (path.equals(currentFilterPath)) return;
    currentFilterPath = path;

    synchronized (lock) {
      pendingFilterTask = new Runnable() {
        @Override
        public void run() {
          Tracer.verbose("BasePreviewFragment  loadFilter");
          try {
            if (filterGroup != null) {
              filterGroup.destroy();
              filterGroup = null;
            }
            // If loading throws IOException or returns null, the fallback below builds a
            // beauty-only group, so filterGroup is never left null after this task.
            filterGroup = FilterUtils.create(path, getFragmentActivity(), previewWidth, previewHeight);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
          } catch (IOException e) {
            Tracer.errorException(e);
          }
          if (filterGroup == null) {
            filterGroup = new FaceFilterGroupImpl();
            FilterUtils.addBeautifyFilter(getContext(), filterGroup, 60, 100, 0, previewWidth,
                    previewHeight, "normal");
          }

          // The wrapper filter is appended after the loaded filters; texture and output sizes are
          // passed height first, 480 by 640 with the defaults.
          filterWrapper = new GPUImageFilterWrapper();
          filterGroup.addFilter(filterWrapper);
          filterGroup.setCameraFacing(true);
          filterGroup.setTextureSize(previewHeight, previewWidth);
          filterGroup.setCameraRotation(cameraManager.getOrientation());
          filterGroup.setCameraParameter(cameraManager.getCameraParameters());
          filterGroup.init();
          filterGroup.onOutputSizeChanged(previewHeight, previewWidth);
        }
      };
    }
  }

  /**
   * Clears the current path and queues a beauty-only group, built the same way as the fallback in
   * setFilterPath.
   */
  public void resetFilter() {
    currentFilterPath = null;
    synchronized (lock) {
      pendingFilterTask = new Runnable() {
        @Override
        public void run() {

          if (filterGroup != null) {
            filterGroup.destroy();
          }
          filterGroup = new FaceFilterGroupImpl();
          FilterUtils.addBeautifyFilter(getContext(), filterGroup, 60, 100, 0, previewWidth,
                  previewHeight, "normal");
          filterWrapper = new GPUImageFilterWrapper();
          filterGroup.addFilter(filterWrapper);
          filterGroup.setCameraFacing(true);
          filterGroup.setTextureSize(previewHeight, previewWidth);
          filterGroup.setCameraRotation(cameraManager.getOrientation());
          filterGroup.setCameraParameter(cameraManager.getCameraParameters());
          filterGroup.init();
          filterGroup.onOutputSizeChanged(previewHeight, previewWidth);
        }
      };
    }
  }

  private void startCameraThread() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        onCallStarted();
      }
    }).start();
  }


  /**
   * Runs on the thread from startCameraThread. The camera is opened inside cameraLock only while
   * cameraActive is still true, so an onPause that ran in between wins. Starting the renderer is
   * posted to the main handler, which checks the flag again. Any failure, including a null
   * activity, is logged and the camera is released.
   */
  private void onCallStarted() {
    try {
      FragmentActivity activity;
      activity = getActivity();
      int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
      CameraHelper.CameraConfig config = new CameraHelper.CameraConfig();
      config.displayOrientation = CameraHelper.getDisplayOrientation(screenRotation, 1);
      config.cameraId = 1;
      config.width = previewWidth;
      config.height = previewHeight;
      renderer.setRotation(config.displayOrientation);
      synchronized (cameraLock) {
        if (!cameraActive) {
          return;
        }
        cameraManager.open(null, config);
      }
      if (camera != null) {
        camera.setCameraRotation(config.displayOrientation);
        camera.registerEventBus();
      }
      GlobalContext.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          synchronized (cameraLock) {
            if (!cameraActive) {
              return;
            }
          }
          renderer.start();
          avRootView.requestRender();
        }
      });
    } catch (Throwable e) {
      Tracer.errorException(e);
      cameraManager.release();
    }
  }


  private void onCallStopped() {
    synchronized (cameraLock) {
      cameraActive = false;
      cameraManager.release();
    }

  }

  /**
   * Copies each camera frame into frameBuffer under its monitor, the same one setInputBuffer
   * takes, so the renderer never reads a half-written frame; data longer than the buffer's
   * capacity throws BufferOverflowException.
   */
  @Override
  public void onPreviewFrame(byte[] data, Camera camera1) {
    if (frameBuffer != null) {
      synchronized (frameBuffer) {
        frameBuffer.position(0);
        frameBuffer.put(data);
      }
      avRootView.requestRender();
    }
    renderer.markFrameReady();
  }


  /**
   * The preview is stopped before the callback and texture are swapped in, then restarted
   * afterwards.
   */
  @Override
  public void setPreviewTexture(SurfaceTexture texture) {
    try {
      cameraManager.stopPreview();
      cameraManager.setPreviewCallback(this);
      cameraManager.setPreviewTexture(texture);
      cameraManager.startPreview();
    } catch (IOException e){
      Tracer.errorException(e);
    }
  }

  @Override
  public void onOutputFrame(byte[] byteFrame, int size, int width, int height) {

  }

  @Override
  public boolean isOutputEnabled() {
    return false;
  }

  /**
   * Tears down the filter group and the shared static virtual face instances, resetting their
   * count to zero, and clears currentFilterPath so a later setFilterPath with the same path
   * reloads it. Does nothing when no group exists.
   */
  @Override
  public void onRelease() {
    if (filterGroup != null) {
      filterGroup.onDestroy();
      if (GPUImage3DFaceFilter.sPreviewVirtualFace != null) {
        for (int i = 0; i < GPUImage3DFaceFilter.INSTANCE_COUNT; ++i) {
          GPUImage3DFaceFilter.sPreviewVirtualFace[i].release(i);
          GPUImage3DFaceFilter.sPreviewVirtualFace[i] = null;
        }
        GPUImage3DFaceFilter.INSTANCE_COUNT = 0;
      }
      filterGroup = null;
      currentFilterPath = null;
      renderer.setFaceFilter(null);
    }
  }

  /**
   * The unlocked null check skips the lock on frames with nothing pending; the second check under
   * lock runs the task once and hands the new group to the renderer.
   */
  @Override
  public void onFrameStart() {
      if (pendingFilterTask != null) {
        synchronized (lock) {
          if (pendingFilterTask != null) {
            pendingFilterTask.run();
            pendingFilterTask = null;
            renderer.setFaceFilter(filterGroup);
          }
        }
      }
  }

  @Override
  public void onFrameEnd() {

    // The listener is called on every frame, with null when no detector exists.
    if (faceDataListener != null) {
      FaceInfo[] faceInfos = null;
      if (camera != null) {
        faceInfos = camera.getFacePoints();
      }
      faceDataListener.onFaceDataReady(faceInfos);
    }

    if (needCapture) {
      needCapture = false;
      final int w = previewWidth;
      final int h = previewHeight;
      // Reads one RGBA frame, 480 by 640 by default at 4 bytes per pixel, or 1228800 bytes, inside
      // the render callback; decoding and saving happen on the async thread.
      final ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
      GLES20.glReadPixels(0, 0, h, w, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer.position(0));

      GlobalContext.getAsyncThread().submit(new DelayedTask() {
        @Override
        public void execute() {
          Bitmap bmp = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
          bmp.copyPixelsFromBuffer(buffer);

          // The bitmap is also written as JPEG at quality 80 to the placeholder path, and its
          // Fresco cache entry is evicted, so the next mask load in initViews reads the new file.
          BitmapSaver.save(bmp, 30, true);
          FileOutputStream fos = null;
          try {
            fos = new FileOutputStream(StoragePaths.CAMERA_PLACEHOLDER_PATH);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            FrescoHelper.evictUri(Uri.parse("file://" + StoragePaths.CAMERA_PLACEHOLDER_PATH));
          } catch (FileNotFoundException e) {
            Tracer.errorException(e);
          } finally {
            StreamUtils.close(fos);
          }
        }
      });
    }

    // Fires FirstFrameEvent once per resume; onPause resets the flag.
    if (!firstFrameLogged) {
      firstFrameLogged = true;
      EventBusHelper.post(new FirstFrameEvent());
    }

    // The fade is posted to the main handler because view animations must start on the UI thread;
    // maskFaded limits it to one fade per fragment instance.
    if (cameraMask != null && maskEnabled && !maskFaded) {
      maskFaded = true;
      GlobalContext.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          cameraMask.animate()
              .alpha(0.0f)
              .setDuration(300)
              .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                  cameraMask.setVisibility(View.GONE);
                }
              })
              .start();
        }
      });
    }
  }

  /**
   * Copies the latest camera frame into the renderer's buffer from position 0; buff needs room for
   * frameBuffer's full capacity.
   */
  @Override
  public void setInputBuffer(ByteBuffer buff) {
    synchronized (frameBuffer) {
      buff.position(0);
      frameBuffer.position(0);
      buff.put(frameBuffer);
    }
  }

  /**
   * Delegates to the face detector, and returns null when there is none.
   */
  @Override
  public FaceInfo[] detectFaces(byte[] yuvByte, int width, int height) {
    if (camera != null) {
      return camera.detectFaces(yuvByte, width, height);
    }
    return null;
  }

  public interface FaceDataListener {
    void onFaceDataReady(FaceInfo[] faceInfos);
  }
}
