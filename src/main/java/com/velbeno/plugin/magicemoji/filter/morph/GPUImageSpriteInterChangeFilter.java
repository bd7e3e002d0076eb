package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.morph.util.SimpleQueueHelper;

import java.nio.FloatBuffer;
import java.util.Vector;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.wysaid.common.TextureUtils;
import org.wysaid.logging.Logger;
import org.wysaid.math.Vec4;
import org.wysaid.mesh.TextureHolder;
import org.wysaid.sprite.MultiSheetSprite;

/**
 * Plays an animated sprite sheet, described by a JSON config, over the input frame. The camera
 * callbacks are ignored.
 */
public class GPUImageSpriteInterChangeFilter extends GPUImageFilter implements CameraStateSink {
  protected String mDisplayMode;
  protected boolean mShouldTrackFace;
  protected int mWidth, mHeight;
  protected long mLastFrameTime;
  protected Context mContext;
  protected String mDirPath;
  protected MultiSheetSprite mSprite;
  protected int mSpriteRow,
          mSpriteCol; // Row number of sprite pages, height projection, col number of width
  // projection
  protected float mSpriteWidth, mSpriteHeight; // Sprite image total size.
  protected float mSpriteElemWidth, mSpriteElemHeight; // Sprite image single element size.
  protected Vec4 mResizing; // Offset and scale of the sprite element relative to the view.

  private JsonElement mConfig;

  protected SimpleQueueHelper mQueue = new SimpleQueueHelper();

  /**
   * Creates the sprite filter.
   *
   * @param context Android context
   * @param dirPath Resource directory, contains the "sprite_asset" images the config refers to.
   * @param width Width for whole view
   * @param height Height for whole view
   * @param config config json element for filter.
   */
  public GPUImageSpriteInterChangeFilter(
      Context context, String dirPath, int width, int height, JsonElement config) {
    mContext = context;
    mDirPath = dirPath;
    mWidth = width;
    mHeight = height;
    mConfig = config;

    mResizing = new Vec4(0.0f, 0.0f, 1.0f, 1.0f);

    // Ensures a trailing slash so "sprite_asset/" can be appended. An empty dirPath throws here
    // because charAt(-1) is out of range.
    if (mDirPath.charAt(mDirPath.length() - 1) != '/') {
      mDirPath = mDirPath + "/";
    }
  }

  public static GPUImageSpriteInterChangeFilter create(
      Context context, String dirPath, int width, int height, JsonElement config) {
    return new GPUImageSpriteInterChangeFilter(context, dirPath, width, height, config);
  }

  /**
   * Returns null when "elements" is missing or is not an array. Images that fail to decode are
   * skipped, so the result may be empty. An element without "image", "size" or "count" throws.
   * "size" is read as [columns, rows].
   */
  protected Vector<MultiSheetSprite.Sheet> parseElements(JsonObject config) {

    Vector<MultiSheetSprite.Sheet> elementsVec = null;

    JsonElement items = config.get("elements");
    if (items != null && items.isJsonArray()) {
      JsonArray itemArray = items.getAsJsonArray();
      elementsVec = new Vector<>();

      for (JsonElement item : itemArray) {
        JsonObject elementObj = item.getAsJsonObject();

        String imageFile = elementObj.get("image").getAsString();
        JsonArray size = elementObj.get("size").getAsJsonArray();

        MultiSheetSprite.Sheet element = new MultiSheetSprite.Sheet();
        element.columns = size.get(0).getAsInt();
        element.rows = size.get(1).getAsInt();
        element.frameCount = elementObj.get("count").getAsInt();

        Bitmap bmp = BitmapFactory.decodeFile(mDirPath + "sprite_asset/" + imageFile);
        if (bmp != null) {
          element.textureId = TextureUtils.loadTexture(bmp);
          element.textureWidth = bmp.getWidth();
          element.textureHeight = bmp.getHeight();

          elementsVec.add(element);
        }
      }
    }

    return elementsVec;
  }

  protected void parseFPS(JsonObject config) {
    JsonElement fps = config.get("fps");

    if (fps != null) {
      float fpsVal = fps.getAsFloat();
      mSprite.play(fpsVal, true);
    } else {
      // 15 frames per second by default.
      mSprite.play(15.0, true);
    }
  }

  protected void parseMode(JsonObject config) {
    JsonElement mode = config.get("mode");
    if (mode != null) {
      setDisplayMode(mode.getAsString());
    } else {
      setDisplayMode("full_screen");
    }
  }

  /**
   * Gives offset and scale as fractions of the view, with the element centred. Example: a 720x1280
   * view, a 360x360 element and f=2 give z=1, w=0.5625, x=0 and y=0.21875.
   */
  protected void calcResizing(float f) {
    mResizing.z = (float) mSpriteElemWidth * f / mWidth;
    mResizing.w = (float) mSpriteElemHeight * f / mHeight;
    mResizing.x = (float) (mWidth - mSpriteElemWidth * f) * 0.5f / mWidth;
    mResizing.y = (float) (mHeight - mSpriteElemHeight * f) * 0.5f / mHeight;
  }

  @Override
  public void onOutputSizeChanged(int width, int height) {
    super.onOutputSizeChanged(width, height);
    // Acts only on a real size change. The display mode is re-applied so scale and centre follow
    // the new size. mSprite is null before init or after an invalid config.
    if (mWidth != width || mHeight != height) {
      mWidth = width;
      mHeight = height;

      if (mSprite != null) {
        mSprite.setCanvasSize(mWidth, mHeight);
        setDisplayMode(mDisplayMode);
      }
    }
  }

  /**
   * Sets the display mode of sprite.
   *
   * @param mode =
   *     <ul>
   *       <li>full_screen full screen mode, display image distortion is permissible
   *       <li>track_face sprite moves along human face
   *       <li>aspect_fit sprite aspect ratio not changed, total sprite visible
   *       <li>aspect_fill sprite aspect ratio not changed, total screen covered, sprite may cropped
   *     </ul>
   */
  protected void setDisplayMode(String mode) {
    mDisplayMode = mode;

    // Cleared on every call, so only track_face turns it on.
    mShouldTrackFace = false;

    if (mode.equalsIgnoreCase("full_screen")) {
      // Resize sprite image to fit the whole view.
      float xScale = mWidth / (float) mSpriteElemWidth;
      float yScale = mHeight / (float) mSpriteElemHeight;
      mSprite.scaleTo(xScale, yScale);
      // Set sprite position at view center.
      mSprite.moveTo(mWidth / 2.0f, mHeight / 2.0f);
    } else if (mode.equalsIgnoreCase("track_face")) {
      // Set flag true, and track face.
      mShouldTrackFace = true;
    } else if (mode.equalsIgnoreCase("aspect_fit")) {
      // For a 720x1280 view and a 360x360 element, this gives min(2, 3.56)=2 and the whole element
      // stays visible. The max in aspect_fill gives 3.56 and covers the view.
      float scale = Math.min(mWidth / (float) mSpriteElemWidth, mHeight / (float) mSpriteElemHeight);
      calcResizing(scale);
      mSprite.scaleTo(scale, scale);
      mSprite.moveTo(mWidth * 0.5f, mHeight * 0.5f);
    } else if (mode.equalsIgnoreCase("aspect_fill")) {
      float scale = Math.max(mWidth / (float) mSpriteElemWidth, mHeight / (float) mSpriteElemHeight);
      calcResizing(scale);
      mSprite.scaleTo(scale, scale);
      mSprite.moveTo(mWidth * 0.5f, mHeight * 0.5f);
    } else {
      // With an unknown mode, scale and position are left unchanged.
      Logger.error("libCGE_java", "SpriteInterChangeFilter: unknown display mode!");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mSprite != null) {
      mSprite.release();
      mSprite = null;
    }
  }

  /**
   * The first decoded element defines the grid. For example, a 1024x512 sheet with size [4,2]
   * gives 256x256 elements. Returns null when no element decoded.
   */
  protected MultiSheetSprite createSprite(JsonObject config) {
    Vector<MultiSheetSprite.Sheet> elementsVec;
    elementsVec = parseElements(config);
    if (elementsVec == null || elementsVec.isEmpty()) {
      return null;
    }
    MultiSheetSprite.Sheet firstItem = elementsVec.get(0);

    mSpriteWidth = firstItem.textureWidth;
    mSpriteHeight = firstItem.textureHeight;
    mSpriteCol = firstItem.columns;
    mSpriteRow = firstItem.rows;
    mSpriteElemWidth = mSpriteWidth / (float) firstItem.columns;
    mSpriteElemHeight = mSpriteHeight / (float) firstItem.rows;

    MultiSheetSprite result =
        MultiSheetSprite.create(
            new TextureHolder(0, firstItem.textureWidth, firstItem.textureHeight, false),
            null,
            false);
    result.setLoop(true);
    result.setCanvasSize(mWidth, mHeight);
    result.setCanvasScale(1.0f, -1.0f);

    result.setSheets(elementsVec);
    result.setFrameIndex(0);

    return result;
  }

  protected void extraParse(JsonObject config) {

  }

  @Override
  public void onInit() {
    super.onInit();

    // Throws if the config is not a JSON object.
    JsonObject config = mConfig.getAsJsonObject();
    mSprite = createSprite(config);

    if (mSprite == null) {
      Logger.error("libCGE_java", "Invalid Config!!");
      return;
    }

    // These must follow createSprite because they use mSprite and the element size.
    parseFPS(config);
    parseMode(config);
    extraParse(config);

    // Starts the clock here so the first frame gets a short elapsed time.
    mLastFrameTime = System.currentTimeMillis();

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
  }

  protected void superOnDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
    super.onDraw(textureId, cubeBuffer, textureBuffer);
  }

  @Override
  public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
    if (!isInitialized()) {
      return;
    }

    // The input frame is drawn first, and the sprite is blended over it.
    super.onDraw(textureId, cubeBuffer, textureBuffer);

    // No sprite was created from an invalid config.
    if (mSprite == null) {
      return;
    }

    GLES20.glEnable(GLES20.GL_BLEND);
    // GL_ONE for the source assumes the sprite colours are premultiplied by alpha.
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    long curTime = System.currentTimeMillis();
    // Elapsed seconds since the previous frame, for example 40 ms gives 0.04.
    mSprite.update((curTime - mLastFrameTime) / 1000.0);

    mSprite.render();
    GLES20.glDisable(GLES20.GL_BLEND);
    // Updated after drawing, so the next delta covers one frame interval.
    mLastFrameTime = curTime;

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
  }

  @Override
  public void setFaces(FaceInfo[] faces) {

  }

  @Override
  public void setCameraFacing(boolean cameraFacing) {

  }

  @Override
  public void setTextureSize(int width, int height) {

  }

  @Override
  public void setCameraRotation(int orientation) {

  }

  @Override
  public void setRecordingState(
          boolean isRecording) {}
}
