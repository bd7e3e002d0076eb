/*
 * Renders camera preview frames through a GPUImage filter into an offscreen framebuffer of a
 * chosen size, then draws that result to the view. onPreviewFrame copies each NV21 frame into a
 * direct buffer and queues a named decode task. onDrawFrame runs queued tasks in a fixed order,
 * renders the last decoded camera texture through the filter offscreen, draws it on screen, then
 * runs the pending decode. Size changes, camera attachment and teardown are also queued as named
 * tasks, so GL objects are created and released only during the draw pass.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.util.CameraController;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.color.ColorDecoder;
import jp.co.cyberagent.android.gpuimage.color.VPGPUImageColorFormat;
import jp.co.cyberagent.android.gpuimage.color.VPGPUImageEncoder;

public class CameraRenderer extends BaseRenderer {
	/**
	 * The tag includes the instance's toString so that log lines from several renderers can be
	 * told apart.
	 */
	private String logTag() {
		return "VPGPUImage(" + this + ")";
	}
	
	/**
	 * destroy sets this before any GL cleanup runs. Once it is true, initResources builds nothing,
	 * onPreviewFrame queues no frames and onDrawFrame skips the offscreen pass.
	 */
	private boolean destroyed = false;
	private CameraController camera;
	private Camera.PreviewCallback previewCallback = null;
	private FrameAction drawCallback = null;
	/**
	 * Only when this is true does drawOffscreenFrame render a second, rotation-corrected copy into
	 * mOffScreenReadingFrameBuffer.
	 */
	private boolean readbackEnabled = false;

	/**
	 * This only logs which GL-backed resources were still held at collection time and releases
	 * nothing; freeing happens through the task that destroy queues.
	 */
	@Override
	protected void finalize() {

		if (this.mCameraFrameBuffer != null) {
			Log.e(logTag(), "mCameraFrameBuffer 资源未释放！！！");
		}
		if (this.mOffScreenFrameBuffer != null) {
			Log.e(logTag(), "mOffScreenFrameBuffer 资源未释放！！！");
		}
		if (this.mOffScreenReadingFrameBuffer != null) {
			Log.e(logTag(), "mOffScreenReadingFrameBuffer 资源未释放！！！");
		}
		if (this.mOffScreenFilter != null) {
			Log.e(logTag(), "mOffScreenFilter 资源未释放！！！");
		}
		if (this.mDecoder != null) {
			Log.e(logTag(), "mDecoder 资源未释放！！！");
		}

		if (this.mCameraFrameBuffer == null
				&& this.mOffScreenFrameBuffer == null
				&& this.mOffScreenReadingFrameBuffer == null
				&& this.mOffScreenFilter == null
				&& this.mDecoder == null) {
			Log.e(logTag(), "finalize 资源已正常释放");
		}
	}

	public CameraRenderer() {
		this(null);
	}
	
	public CameraRenderer(final GPUImageFilter filter) {
		super(filter);
	}
	
	public void setPreviewCallback(Camera.PreviewCallback callback)
	{
		previewCallback = callback;
	}

	public void setDrawCallback(FrameAction callback)
	{
		drawCallback = callback;
	}

	/**
	 * Run after the filter draw and the optional readback draw of each offscreen pass, while still
	 * inside the VPOpenGlUtils begin/end bracket.
	 */
	public static interface FrameAction
	{
		public void run();
	}

	/**
	 * Creates any missing filter, framebuffer or decoder, each behind a null check, so repeated
	 * calls only fill gaps. It needs a positive offscreen size and a live renderer, so it does
	 * nothing before changeFrameSize's task has run or after destroy.
	 */
	private void initResources() {
		if (this.mFrameWidth > 0 && this.mFrameHeight > 0 && !destroyed) {
			if (mOffScreenFilter == null) {
				mOffScreenFilter = new GPUImageFilter();
				mOffScreenFilter.init();
				Log.d(logTag(), "init 初始化资源 mOffScreenFilter");
			}

			if (mCameraFrameBuffer == null) {
				mCameraFrameBuffer = new FrameBuffer(this.mFrameWidth, this.mFrameHeight, TextureOptions.createDefault(), false);
				mCameraFrameBuffer.init();
				Log.d(logTag(), "init 初始化资源 mCameraFrameBuffer");
			}

			if (this.mOffScreenFrameBuffer == null) {
				this.mOffScreenFrameBuffer = new FrameBuffer(this.mFrameWidth, this.mFrameHeight, TextureOptions.createDefault(), false);
				this.mOffScreenFrameBuffer.init();
				Log.d(logTag(), "init 初始化资源 mOffScreenFrameBuffer");
			}

			if (mDecoder == null) {
				mDecoder = new ColorDecoder();
				Log.d(logTag(), "init 初始化资源 mDecoder");
			}
			System.out.println("GL_RENDERER=" + GLES20.glGetString(GLES20.GL_RENDERER)
					+ ",GL_VENDOR=" + GLES20.glGetString(GLES20.GL_VENDOR)
					+ ",GL_VERSION=" + GLES20.glGetString(GLES20.GL_VERSION));

		}
	}
	
	/**
	 * The work is queued because it frees and creates GL objects. Buffers are released only when
	 * the size really changes, for example 720x1280 to 1080x1920, and initResources rebuilds them
	 * at the new size. A same-size request keeps the buffers and only refreshes the vertices and
	 * the filter's output size.
	 */
	public void changeFrameSize(final int width, final int height) {
		synchronized (this) {
			Log.d(logTag(), "请求离屏尺寸: " + String.valueOf(width) + "," + String.valueOf(height));
			putPending("ChangeOffsetFrameSize", new Runnable() {
					public void run() {
						if (CameraRenderer.this.mFrameWidth != width || CameraRenderer.this.mFrameHeight != height) {
							CameraRenderer.this.mFrameWidth = width;
							CameraRenderer.this.mFrameHeight = height;
							CameraRenderer.this.releaseFrameBuffers();
							Log.e(logTag(), "变更离屏尺寸 " + String.valueOf(CameraRenderer.this.mFrameWidth) + "," + String.valueOf(CameraRenderer.this.mFrameHeight));
						}

						CameraRenderer.this.mSizeSet = true;
						CameraRenderer.this.width = CameraRenderer.this.mFrameWidth;
						CameraRenderer.this.height = CameraRenderer.this.mFrameHeight;
						CameraRenderer.this.updateVertices();
						if (CameraRenderer.this.filter != null) {
							GLES20.glUseProgram(CameraRenderer.this.filter.getProgram());
							CameraRenderer.this.filter.onOutputSizeChanged(CameraRenderer.this.width, CameraRenderer.this.height);
						}

						CameraRenderer.this.initResources();
					}
				});
		}
	}
	
	/**
	 * Once an offscreen size is set, the filter's output size stays at that size and only the
	 * viewport follows the view; before that, both follow the view.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		int outWidth = width;
		int outHeight = height;
		if (!mSizeSet) {
		} else {
			outWidth = mFrameWidth;
			outHeight = mFrameHeight;
			Log.d("VPGPUImage", "变更视图尺寸 " + String.valueOf(width) + "," + String.valueOf(height) + " => " + String.valueOf(mFrameWidth) + "," + String.valueOf(mFrameHeight));
		}
		this.width = outWidth;
		this.height = outHeight;
		GLES20.glViewport(0, 0, width, height);
		if (filter != null) {
			GLES20.glUseProgram(filter.getProgram());
			filter.onOutputSizeChanged(outWidth, outHeight);
		}
		updateVertices();
		synchronized (lock) {
			lock.notifyAll();
			return;
		}
	}
	
	/**
	 * Order matters: destroyed is set first so no new frames or buffers are queued, detachCamera
	 * nulls the camera and frame tasks, and the queued release runs on the next draw pass.
	 */
	@Override
	public void destroy() {
		synchronized (this) {
			Log.d(logTag(), "destroy请求");
			this.destroyed = true;
			super.destroy();
			detachCamera();
	
			putPending("DestroyOffScreenBuffer", new Runnable() {
				public void run() {
					CameraRenderer.this.releaseFrameBuffers();
					if (CameraRenderer.this.mOffScreenFilter != null) {
						CameraRenderer.this.mOffScreenFilter.destroy();
						CameraRenderer.this.mOffScreenFilter = null;
						Log.d(logTag(), "mOffScreenFilter 资源释放！");
					}
					if (mDecoder != null) {
						mDecoder.release();
						mDecoder = null;
						Log.d(logTag(), "mDecoder 资源释放！");
					}
					Log.e(logTag(), "destroy");
				}
			});
		}
	}

	/**
	 * Camera frames are decoded into mCameraFrameBuffer, filtered into mOffScreenFrameBuffer at
	 * mFrameWidth x mFrameHeight, and optionally copied into mOffScreenReadingFrameBuffer at the
	 * camera image size.
	 */
	private FrameBuffer mCameraFrameBuffer = null;
	private FrameBuffer mOffScreenFrameBuffer = null;
	private FrameBuffer mOffScreenReadingFrameBuffer  = null;
	private GPUImageFilter mOffScreenFilter = null;
	private ColorDecoder mDecoder = null;
	private int mFrameWidth = 0;
	private int mFrameHeight = 0;
	/**
	 * Set by changeFrameSize's task; until then onDrawFrame takes the blank path.
	 */
	private boolean mSizeSet = false;
	private float mFrameRate = 0.0F;
	private long mLastFrameTime = 0L;
	private ByteBuffer previewBuffer = null;
	private VPGPUImageEncoder mEncoder = null;
	int outputTextureId = -1;
	/**
	 * Stays -1 until the first decode. decodeFrame yields 0 when the decoder or camera buffer is
	 * missing.
	 */
	int inputTextureId = -1;
	private final String frameTaskName = "onPreviewFrame";
	private static final float[] cubeVertices = TextureRotationUtil.CUBE_VERTICES;
	private GPUImage.ScaleType scaleType = GPUImage.ScaleType.CENTER_CROP;

	/**
	 * Teardown runs before resize, so once destroyed is set a resize queued alongside it cannot
	 * rebuild buffers; the remaining tasks run after.
	 */
	protected void prepareFrame() {
		synchronized (pendingTasks) {
			runAndRemove("DestroyOffScreenBuffer");
			runAndRemove("ChangeOffsetFrameSize");
		}
		runPendingTasks();
	}

	/**
	 * Runs the queued tasks and the latest frame decode without drawing. These issue GL calls, so
	 * a current GL context is required.
	 */
	public synchronized void refresh() {
		prepareFrame();
		runAndRemove(frameTaskName);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		prepareFrame();
		// Blank path: no decoded frame yet or no offscreen size. If a texture exists, it is drawn
		// straight through the filter over a full-screen quad.
		boolean showBlank = false;
		if (!destroyed) {
			if (inputTextureId != -1 && mSizeSet) {
				drawOffscreenFrame();
			} else
				showBlank = true;
		}

		if (showBlank) {
			float[] blankVertices = new float[8];
			blankVertices[0] = -1.0F;
			blankVertices[1] = 1.0F;
			blankVertices[2] = 1.0F;
			blankVertices[3] = 1.0F;
			blankVertices[4] = -1.0F;
			blankVertices[5] = -1.0F;
			blankVertices[6] = 1.0F;
			blankVertices[7] = -1.0F;
			if (inputTextureId != -1)
				filter.onDraw(inputTextureId, TextureRotationUtil.toFloatBuffer(blankVertices), this.textureNoRotationBuffer);
		} else {
			// The normal path draws the offscreen result to the screen with flipped texture
			// coordinates, using this class's unmodified quad.
			if (this.mOffScreenFrameBuffer != null && this.mOffScreenFrameBuffer.getTextureId() != 0 && this.mOffScreenFilter != null)
				this.mOffScreenFilter.onDraw(this.mOffScreenFrameBuffer.getTextureId(), this.cubeBuffer, this.textureFlippedBuffer);
		}
		if ((destroyed) ) {
		}
		// A camera frame still queued at this point is decoded after this pass has drawn. Other
		// queued draw work follows, and then the SurfaceTexture latches its newest image.
		runAndRemove(frameTaskName);
		runAll(runOnDrawQueue);
		if (surfaceTexture != null) {
	      surfaceTexture.updateTexImage();
		}
	}
	
	/**
	 * Renders the decoded camera texture through the user filter into the offscreen framebuffer,
	 * which is first cleared to transparent black.
	 */
	private void drawOffscreenFrame() {
		if (!mSizeSet) {
			throw new RuntimeException("未设置离屏缓冲区尺寸！");
		}
		VPOpenGlUtils.begin();
		if (mOffScreenFrameBuffer != null) {
			mOffScreenFrameBuffer.activate();
			GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			if (filter != null) {
				filter.onDraw(inputTextureId, super.cubeBuffer, textureNoRotationBuffer);
			}
		}
		
		if (readbackEnabled) {
			if (mOffScreenReadingFrameBuffer == null) {
				mOffScreenReadingFrameBuffer = new FrameBuffer(imageWidth, imageHeight, TextureOptions.createDefault(), false);
				mOffScreenReadingFrameBuffer.init();
			}
			mOffScreenReadingFrameBuffer.activate();
			// This is the inverse of the view rotation, so 90 becomes 270. The coordinates are
			// flipped vertically, then by the user flips, then rotated by this inverse, or by the
			// view rotation itself when vertical flip is on.
			Rotation rotation = Rotation.fromInt(360 - getRotation().asInt());
			float[] rotatedCoords = 
			TextureRotationUtil.applyRotation(TextureRotationUtil.applyRotation(TextureRotationUtil.TEXTURE_NO_ROTATION, Rotation.NORMAL, false, true), Rotation.NORMAL, isFlipHorizontal(), isFlipVertical());			
			FloatBuffer buffer = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.applyRotation(rotatedCoords, isFlipVertical() ? getRotation() : rotation, false, true));
			mOffScreenFilter.onDraw(mOffScreenFrameBuffer.getTextureId(), super.cubeBuffer, buffer);
		}
		
		if (drawCallback != null) {
			drawCallback.run();
		}
		VPOpenGlUtils.end();
	}
	
	/**
	 * Uploads the raw frame bytes through the decoder into mCameraFrameBuffer, using the inherited
	 * texture coordinates and this class's fixed quad. Returns that buffer's texture id, or 0 when
	 * either object is missing.
	 */
	protected int decodeFrame(ByteBuffer data, int width, int height, VPGPUImageColorFormat.Format format) {
		int textureId = 0; 
		if (mDecoder != null && mCameraFrameBuffer != null) {
			VPOpenGlUtils.begin();
			this.mDecoder.decode(data, width, height, format);
			this.mDecoder.decodeToTexture(mCameraFrameBuffer, cubeBuffer, this.textureBuffer);
			VPOpenGlUtils.end();
			textureId = this.mCameraFrameBuffer.getTextureId();
		}
		return textureId;
	}
	
	protected void onInit() {

	}
	

	/**
	 * Queued so the texture is generated on the GL thread. Each call makes a new SurfaceTexture,
	 * and the old one is released only after the camera has been moved to the new one.
	 */
	@Override
	public synchronized void setCamera(final CameraController cameraController) {
		putPending("setupSurfaceTexture", new Runnable() {
			public void run() {
				CameraRenderer.this.camera = cameraController;
				final SurfaceTexture oldSurfaceTexture = surfaceTexture;
				final int oldTextureId = surfaceTextureId;
				int[] textures = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				surfaceTextureId = textures[0];
				surfaceTexture = new SurfaceTexture(textures[0]);
				if (cameraController != null) {
					try {
						cameraController.stopPreview();

						cameraController.setPreviewTexture(surfaceTexture);
						int withBuffer = 1;
						try
						{
							Camera.Parameters params = cameraController.getCameraParameters();
							if (params != null)
							{
								Camera.Size size = params.getPreviewSize();
								if (size != null)
								{
									int paramFormat = params.getPreviewFormat();
									// Bits per pixel of the preview format, with 32 assumed when
									// the format is -1.
									int bytesPixel = paramFormat == -1 ? 32 : ImageFormat.getBitsPerPixel(paramFormat);
									int bufSize = size.width * size.height * bytesPixel / 8;

									cameraController.setPreviewCallback(CameraRenderer.this);

								} else
									withBuffer = 0;
							} else
								withBuffer = 0;

						} catch (Throwable ex) {
							// Any failure while reading the parameters falls through to the
							// plain-callback path below.
							withBuffer = 0;
						}

						try {
							if (withBuffer == 0)
							{
								// The fallback clears any existing callback before registering
								// this renderer again.
								cameraController.removePreviewCallback(null);
								cameraController.setPreviewCallback(CameraRenderer.this);
								if (cameraController != null)
									Log.v("Recorder", "use preview without buffer");
							}
						} catch (Throwable ex){
							ex.printStackTrace();
						}
						
						cameraController.startPreview();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					System.out.println("camera fail");
				}
				releaseSurfaceTexture(oldSurfaceTexture, oldTextureId);
			}
		});
	}
	
	/**
	 * Replaces the queued camera-setup and frame-decode tasks with null.
	 */
	public synchronized void detachCamera() {
		putPending("setupSurfaceTexture", null);
		putPending("onPreviewFrame", null);
	}

	/**
	 * Every non-null frame goes to previewCallback before any other check. Only frames whose
	 * length matches the current preview size are decoded.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera hardwareCamera)
	{
		if (data == null) {
			return;
		}
		
		if (this.previewCallback != null) {
			this.previewCallback.onPreviewFrame(data, hardwareCamera);
		}
		
		if (camera == null)
			return;
		
		final CameraController.PreviewSize size = camera.getPreviewSize();
		if (size == null)
			return;
		
		final int width = size.width;
		final int height = size.height;

		// NV21 frames carry 12 bits per pixel
		if (width * height * 4 * 3 / 8 != data.length) {
			// For example, 640x480 needs exactly 460800 bytes; any other length is dropped.
			return;
		}
		
		// Frames that arrive while any task is queued, including the previous frame's decode, are
		// dropped, which limits input to the pace of the draw passes.
		if (!pendingTasks.isEmpty() || destroyed) {
			return;
		}

		synchronized (this) {
			// The direct buffer is reused while frames keep the same length and is reallocated
			// only when the length changes.
			if (previewBuffer == null || previewBuffer.limit() != data.length) {
				previewBuffer = ByteBuffer.allocateDirect(data.length);
			}

			((Buffer) previewBuffer).position(0);
			previewBuffer.put(data);
		}

		final long timestamp = System.currentTimeMillis();
		putPending("onPreviewFrame", new Runnable() {
			public void run() {
				// The filter receives the time at which the frame was copied, not the time it is
				// decoded.
				filter.setCurrentFrameTimeMillis(timestamp);
				synchronized (this)
				{
					// Texture coordinates are recomputed only when the image size changes.
					if (imageWidth != width || imageHeight != height) {
						imageWidth = width;
						imageHeight = height;
						// A readback buffer sized for the old image is freed here and rebuilt at
						// the new size on the next readback pass.
						if (mOffScreenReadingFrameBuffer != null) {
							mOffScreenReadingFrameBuffer.release();
							mOffScreenReadingFrameBuffer = null;
						}
						updateVertices();
					}

					inputTextureId = decodeFrame(previewBuffer, width, height, VPGPUImageColorFormat.Format.NV21);
				}
			}
		});
	}

	/**
	 * Frees and nulls all three framebuffers so initResources and the readback path recreate them
	 * on demand; the filter and decoder are left for destroy to free.
	 */
	private void releaseFrameBuffers()
	{
		if (mOffScreenFrameBuffer != null) {
			mOffScreenFrameBuffer.release();
			mOffScreenFrameBuffer = null;
			Log.d(logTag(), "mOffScreenFrameBuffer 资源释放！");
		}

		if (mCameraFrameBuffer != null) {
			mCameraFrameBuffer.release();
			mCameraFrameBuffer = null;
			Log.d(logTag(), "mCameraFrameBuffer 资源释放！");
		}

		if (mOffScreenReadingFrameBuffer != null) {
			mOffScreenReadingFrameBuffer.release();
			mOffScreenReadingFrameBuffer = null;
			Log.d(logTag(), "mOffScreenReadingFrameBuffer 资源释放！");
		}
	}


	/**
	 * This private quad is never changed by updateVertices, which writes only the inherited
	 * cubeBuffer. It is used for decoding and for the final on-screen draw.
	 */
	private final FloatBuffer cubeBuffer = TextureRotationUtil.toFloatBuffer(cubeVertices);
	private final FloatBuffer textureNoRotationBuffer = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
	private final FloatBuffer textureFlippedBuffer = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_FLIPPED);


	/**
	 * For texture coordinates of 0 or 1, this maps 0 to coord and 1 to 1 - coord, pulling each
	 * edge inward by the crop margin.
	 */
	private float flipCoordinate(float value, float coord) {
		return value != 0.0f ? 1.0f - coord : coord;
	}

	/**
	 * Fits the camera image to the output size. For example, an output of 1080x1920 at rotation 90
	 * gives dh=1920 and dv=1080; with a 640x480 image, dratio=max(3, 2.25)=3, so sw=1920, sh=1440,
	 * sx=1 and sy≈1.333. CENTER_CROP then gives tpx=0 and tpy=0.125, which trims 12.5% from each
	 * vertical edge of the texture.
	 */
	@Override
	protected void updateVertices() {
		float dh = getWidth();
		float dv = getHeight();
		if (getRotation() == Rotation.ROTATION_270 || getRotation() == Rotation.ROTATION_90) {
			dh = getHeight();
			dv = getWidth();
		}

		float dratio = Math.max(dh / imageWidth, dv / imageHeight);
		int sw = Math.round(imageWidth * dratio);
		int sh = Math.round(imageHeight * dratio);
		float sx = sw / dh;
		float sy = sh / dv;
		float[] vertices = cubeVertices;
		float[] texturesCoords = TextureRotationUtil.TEXTURE_NO_ROTATION;
		float[] tex = TextureRotationUtil.applyRotation(texturesCoords, getRotation(), this.isFlipHorizontal(), this.isFlipVertical());
		if (scaleType == GPUImage.ScaleType.CENTER_CROP) {
			float tpx = (1.0f - 1.0f / sx) / 2.0f;
			float tpy = (1.0f - 1.0f / sy) / 2.0f;
			tex = new float[] { flipCoordinate(tex[0], tpx), flipCoordinate(tex[1], tpy),
							   flipCoordinate(tex[2], tpx), flipCoordinate(tex[3], tpy),
							   flipCoordinate(tex[4], tpx), flipCoordinate(tex[5], tpy),
							   flipCoordinate(tex[6], tpx), flipCoordinate(tex[7], tpy), 
							  };
		}
		else
		{
			// The other scale types keep the full texture and shrink the quad instead, dividing x
			// by sy and y by sx.
			vertices = new float[] {cubeVertices[0] / sy, cubeVertices[1] / sx,
								    cubeVertices[2] / sy, cubeVertices[3] / sx,
								    cubeVertices[4] / sy, cubeVertices[5] / sx,
								    cubeVertices[6] / sy, cubeVertices[7] / sx};
		}

		TextureRotationUtil.updateBuffer(super.cubeBuffer, vertices);
		TextureRotationUtil.updateBuffer(textureBuffer, tex);
	}

	/**
	 * Keeps a copy of the scale type for updateVertices; the vertices are not recomputed here.
	 */
	@Override
	public void setScaleType(GPUImage.ScaleType scaleType) {
		super.setScaleType(scaleType);
		this.scaleType = scaleType;
	}
}
