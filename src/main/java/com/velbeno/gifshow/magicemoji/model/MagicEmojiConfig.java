/*
 * Gson data model for a magic-emoji effect: MagicEmojiConfig is the root, and each @SerializedName
 * key maps onto one public field. Each field is typed either as a nested config class or as a raw
 * JsonObject, JsonArray or JsonElement tree. Gson builds these classes through their no-argument
 * constructors, so fields with an initializer keep that value when their key is missing, and the
 * rest stay null, 0 or false. Separately, setOriginalData keeps the whole JSON as a JsonObject,
 * and getConfig parses any one top-level key of it into a caller-chosen class, so setOriginalData
 * has to run before getConfig.
 */
package com.velbeno.gifshow.magicemoji.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MagicEmojiConfig implements Serializable {
  /**
   * Beautify and MagicEmojiItem reuse this same value; changing it makes instances serialized
   * earlier fail to deserialize with InvalidClassException.
   */
  private static final long serialVersionUID = -3467331090557395647L;
  /**
   * When "loop" is absent the default is USE_BACK_CAMERA, value 2, which is also the value of
   * LOOP_ONCE, since the camera and loop constants share the numbers 1 and 2.
   */
  @SerializedName("loop") public int mAudioLoopMode = USE_BACK_CAMERA;
  /**
   * Pre-built, so a config lacking "beautify" still gets a Beautify with its field defaults
   * instead of null.
   */
  @SerializedName("beautify") public Beautify mBeautify = new Beautify();
  /**
   * Starts as an empty list, so a config without "reslist" can be iterated without a null check.
   */
  @SerializedName("reslist") public List<MagicEmojiItem> mItems = new ArrayList<>();
  @SerializedName("localeTips") public Map<String, String> mLocaleTips;
  @SerializedName("audio") public String mAudioFileName;
  @SerializedName("filters") public List<String> mFilterFileNames;
  @SerializedName("manager") public List<ToggleConfig> mToggleConfigs;
  @SerializedName("morph") public MorphConfig mMorphConfig;
  @SerializedName("audio_filter") public AudioConfig mAudioConfig;
  @SerializedName("lookup") public LookupConfig mLookupConfig;
  @SerializedName("camera") public CameraConfig mCameraConfig;
  @SerializedName("3d") public ThreeDConfig m3dConfig;
  @SerializedName("cover") public CoverConfig mCoverConfig;
  @SerializedName("smoothing") public SmoothingConfig mSmoothingConfig;
  /**
   * Falls back to 4 only when "maxFaceCount" is missing; an explicit 0 in the JSON is kept as 0.
   */
  @SerializedName("maxFaceCount") public int mMaxFaceCount = 4;
  @SerializedName("random") public RandomTriggerConfig mTriggerActionConfig;
  @SerializedName("mask_lookup") public MaskLookupConfig mMaskLookupConfig;
  @SerializedName("swap_pic") public SwapPicConfig mSwapPicConfig;
  @SerializedName("swap_same") public SwapSameFaceConfig mSwapSameFaceConfig;
  /**
   * The JsonObject and JsonArray fields from here on are stored as unparsed trees; their inner
   * structure is left to whatever reads them and is not checked here.
   */
  @SerializedName("comprehensive") public JsonObject mComprehensiveConfig;
  @SerializedName("quad") public JsonArray mQuadConfig;
  @SerializedName("sprite_interchange") public JsonObject mSpriteInterChangeConfig;
  @SerializedName("substitution") public JsonObject mSubstitutionConfig;
  @SerializedName("substitution_ext") public JsonObject mSubstitutionExtConfig;
  /**
   * Kept as the raw string from the JSON; this class does not convert it into VideoLength.
   */
  @SerializedName("videoLength") public String mVideoLength;
  @SerializedName("paint") public PaintConfig mPaintConfig;
  /**
   * Defaults to true, so only an explicit false turns it off; MagicEmojiItem and AudioConfig
   * follow the same pattern for their own "requireFace".
   */
  @SerializedName("requireFace") public boolean mRequireFaceTip = true;
  @SerializedName("delay") public DelayConfig mDelayConfig;
  @SerializedName("swap") public SwapFaceConfig mSwapFaceConfig;
  @SerializedName("disableFaceDetect") public boolean mDisableFaceDetect;
  @SerializedName("face_shader") public FaceShaderConfig mFaceShaderConfig;
  @SerializedName("imitate") public ImitateConfig mImitateConfig;
  @SerializedName("voiceChange") public VoiceChangeConfig mVoiceChangeConfig;
  @SerializedName("makeup") public MakeupConfig mMakeupConfig;
  @SerializedName("flappy") public JsonObject mFlappy;
  @SerializedName("sky") public SkyConfig mSkyConfig;
  @SerializedName("morphex") public MorphExConfig mMorphExConfig;
  @SerializedName("distortion") public JsonArray mDistortionConfig;
  @SerializedName("user_info") public UserInfoConfig mUserInfoConfig;
  /**
   * JsonElement accepts any JSON value, whether object, array, primitive or null, so the shape of
   * "bodyclip" and "fakear" is left to their consumer.
   */
  @SerializedName("bodyclip") public JsonElement mBodyClipConfig;
  @SerializedName("fakear") public JsonElement mFakeARConfig;
  @SerializedName("sprite_face") public JsonObject mSpriteFaceConfig;
  @SerializedName("erasure") public boolean mErasure = false;
  @SerializedName("detectMode") public String mDetectMode = "robust";
  @SerializedName("androidFrameworkVersion") public int mAndroidFrameworkVersion = 0;
  @SerializedName("useLastFrameForCover") public boolean mUseLastFrameForCover = false;
  /**
   * Null when "stretch" is absent; otherwise each string key maps to its own list of floats.
   */
  @SerializedName("stretch") public Map<String, List<Float>> mStretch;
  @SerializedName("sprite_face_multiple") public JsonObject mSpriteFaceMultipleConfig;
  @SerializedName("sprite_face_multiple_blend") public JsonObject mSpriteFaceMultipleBlendConfig;
  @SerializedName("needTouch") public boolean mNeedTouch = false;
  @SerializedName("disableBackgroundMusic") public boolean mDisableBackgroundMusic = false;

  /**
   * Filled only by setOriginalData and read by getConfig and getOriginalData; it is independent of
   * the typed fields above, so the two disagree if they were fed different JSON.
   */
  private JsonObject mOriginalData;
  /**
   * Camera and loop constants overlap in value (1 and 2), so an int alone does not tell which
   * family it belongs to.
   */
  public static final int USE_FRONT_CAMERA = 0x01;
  public static final int USE_BACK_CAMERA = 0x02;
  public static final int LOOP_ALWAYS = 0x01;
  public static final int LOOP_ONCE = 0x02;

  public static final int STOP_AT_LAST_FRAME = -1;

  /**
   * Every field has a default, so a partial "beautify" object overrides only the keys it names and
   * keeps the rest.
   */
  public static class Beautify implements Serializable {

    private static final long serialVersionUID = -3467331090557395647L;
    @SerializedName("mode") public String mMode = "normal";
    @SerializedName("soften") public int mSoften = 50;
    @SerializedName("bright") public int mBright = 50;
    @SerializedName("pink") public int mPink = 100;
    @SerializedName("enabled") public boolean mEnabled = true;
  }

  /**
   * Only mBlendMode has a default ("normal"); the file name, scale map, type list, mask and
   * sequence are null when their keys are absent.
   */
  public static class MakeupConfig implements Serializable {
    private static final long serialVersionUID = 174949089412852948L;
    @SerializedName("name") public String mFileName;
    @SerializedName("scaleRatio") public Map<String, Float> mScaleRatio;
    @SerializedName("type") public List<String> mTypes;
    @SerializedName("mask") public String mMaskFileName;
    @SerializedName("sequence") public MakeupSequenceItem mSequenceItem;
    @SerializedName("blend") public String mBlendMode = "normal";
  };

  /**
   * Counts and duration are plain ints, so a missing key reads as 0 rather than null.
   */
  public static class MakeupSequenceItem implements Serializable {
    private static final long serialVersionUID = -3863097799413365427L;
    @SerializedName("folderName") public String mFolderName;
    @SerializedName("frameCount") public int mFrameCount;
    @SerializedName("totalDuration") public int mTotalDuration;
  }

  /**
   * mDisplayTime falls back to 3000 and mRequiredFaceCount to 0 when their keys are absent.
   */
  public static class CoverConfig implements Serializable {
    private static final long serialVersionUID = 8423583325397819573L;
    @SerializedName("name") public String mFileName;
    @SerializedName("displayTime") public int mDisplayTime = 3000;
    @SerializedName("requiredFaceCount") public int mRequiredFaceCount;
  }

  /**
   * The three tuning values are boxed Floats, so a missing key stays null and can be told apart
   * from an explicit 0; unboxing one without a null check throws NullPointerException.
   */
  public static class SmoothingConfig implements Serializable {
    private static final long serialVersionUID = 7817310362771618657L;
    @SerializedName("name") public String mFileName = "lookup";
    @SerializedName("weight") public Float mWeight;
    @SerializedName("texelSpacing") public Float mTexelSpacing;
    @SerializedName("distanceNormalizationFactor") public Float mDistanceNormalizationFactor;
  }

  /**
   * One animated resource in the "reslist" array. Several JSON keys differ from the field names:
   * "fileName" fills mDirectoryName, "duration" fills mInterval, "frameCount" fills mCount and
   * "displayRatio" fills mRatioToFace. Only the quoted strings matter for parsing, so the Java
   * names can change, but the strings cannot without breaking existing configs.
   */
  public static class MagicEmojiItem implements Serializable {

    private static final long serialVersionUID = -3467331090557395647L;
    @SerializedName("fileName") public String mDirectoryName;
    @SerializedName("width") public int mWidth;
    @SerializedName("height") public int mHeight;
    /**
     * 50 when "duration" is absent; every other int here falls back to 0.
     */
    @SerializedName("duration") public int mInterval = 50;
    @SerializedName("frameCount") public int mCount;
    @SerializedName("displayRatio") public float mRatioToFace;
    @SerializedName("alignX") public int mAlignCenterX;
    @SerializedName("alignY") public int mAlignCenterY;
    /**
     * Null when "triggerRange" is absent, as are mRotateCenterIndex, mSprite and mLoopConfig for
     * their keys.
     */
    @SerializedName("triggerRange") public List<Integer> mTriggerRange;
    @SerializedName("trigger") public int mTriggerType;
    @SerializedName("fullScreen") public int mFullScreen;
    @SerializedName("rotateCenterIndex") public List<Integer> mRotateCenterIndex;
    @SerializedName("blend") public String mBlendMode = "normal";
    /**
     * Kept as a raw JsonElement, so "order" may be a number, array or object without failing the
     * parse.
     */
    @SerializedName("order") public JsonElement mOrderConfig;
    @SerializedName("sprite") public int[] mSprite;
    @SerializedName("loop") public LoopConfig mLoopConfig;
    @SerializedName("requireFace") public boolean mRequireFace = true;
  }

  /**
   * Both the deprecated single "type" and the "types" array are parsed; this class does not decide
   * which of them takes precedence.
   */
  public static class ToggleConfig implements Serializable {
    private static final long serialVersionUID = -8086154907173295903L;
    @SerializedName("type")
    @Deprecated
    public int mTriggerType;
    @SerializedName("types") public int[] mTriggerTypes;
    /**
     * The JSON key "range" fills mTriggerSignals.
     */
    @SerializedName("range") public int[] mTriggerSignals;
    @SerializedName("default") public int mDefault;
    @SerializedName("isReset") public int mIsReset;
    @SerializedName("lv") public int mLevel = 0;
    /**
     * Null rather than empty when "faces" is absent, so an absent list and an empty list can be
     * told apart.
     */
    @SerializedName("faces") public List<Integer> mFaces = null;
    @SerializedName("keepState") public boolean mKeepState = false;
    @SerializedName("not") public int mNot;
    /**
     * 3 when "camera" is absent; unlike the other ints here, a missing key does not give 0.
     */
    @SerializedName("camera") public int mCameraFacing = 3;
  }

  public static class SkyConfig implements Serializable {
    private static final long serialVersionUID = 4746133909956692206L;
    @SerializedName("box") public List<String> mBox;
    @SerializedName("lookup") public String mLookupName;
  }

  /**
   * Both model names read as "non" unless the JSON supplies them.
   */
  public static class ThreeDConfig implements Serializable {
    private static final long serialVersionUID = 3079220393239121190L;
    @SerializedName("faceName") public String mFace2dName = "non";
    @SerializedName("modelName") public String mFace3dName = "non";
  }

  public static class MaskLookupConfig implements Serializable {
    private static final long serialVersionUID = 6127834693877674068L;
    @SerializedName("lookup") public String mLookupName;
    @SerializedName("mask") public String mMaskName;
  }

  /**
   * All three are ints, so an absent "start", "end" or "count" reads as 0.
   */
  public static class LoopConfig implements Serializable {
    private static final long serialVersionUID = 6341164035198723284L;
    @SerializedName("start") public int mStartFrame;
    @SerializedName("end") public int mEndFrame;
    @SerializedName("count") public int mLoopCount;
  }

  /**
   * ordinal() runs from 0 for UNSPECIFIED to 3 for LONGLONG, so reordering the constants changes
   * their ordinals.
   */
  public enum VideoLength {
    UNSPECIFIED,
    NORMAL,
    LONG,
    LONGLONG;
  }

  /**
   * Repeats the root's "loop", "audio" and "requireFace" keys with the same defaults (loop 2,
   * requireFace true) inside the separate "audio_filter" object, plus its own trigger type.
   */
  public static class AudioConfig implements Serializable {
    private static final long serialVersionUID = 1783087893202677092L;
    @SerializedName("loop") public int mAudioLoopMode = USE_BACK_CAMERA;
    @SerializedName("audio") public String mAudioFileName;
    @SerializedName("trigger") public int mTriggerType;
    @SerializedName("requireFace") public boolean mRequireFace = true;
  }

  /**
   * A "lookup" object without keys yields file name "lookup" at intensity 1.0f.
   */
  public static class LookupConfig implements Serializable {
    private static final long serialVersionUID = 6409423397748976965L;
    @SerializedName("name") public String mFileName = "lookup";
    @SerializedName("intensity") public float mIntensity = 1.0f;
  }

  public static class MorphExConfig implements Serializable {
    private static final long serialVersionUID = -6246310833219264072L;
    @SerializedName("pointCoordinateSystem") public String mPointCoordinateSystem;
    @SerializedName("pointsIndex") public List<String> mPointsIndex;
    @SerializedName("fs") public String mFragmentShaderName;
  }

  /**
   * The scale arrays are null when absent, and the offsets and mOutterRatio are boxed Floats that
   * stay null; mInterpolationPartition alone falls back to 2.
   */
  public static class MorphConfig implements Serializable {
    private static final long serialVersionUID = -646340416653236883L;
    @SerializedName("interpolationPartition") public int mInterpolationPartition = 2;
    @SerializedName("eyeScale") public float[] mEyeScale;
    @SerializedName("faceScale") public float[] mFaceScale;
    @SerializedName("browScale") public float[] mBrowScale;
    @SerializedName("noseScale") public float[] mNoseScale;
    @SerializedName("mouthScale") public float[] mMouthScale;
    @SerializedName("eyeOffset") public Float mEyeOffset;
    @SerializedName("browOffset") public Float mBrowOffset;
    @SerializedName("noseOffset") public Float mNoseOffset;
    @SerializedName("mouthOffset") public Float mMouthOffset;
    @SerializedName("lipOffset") public Float mLipOffset;
    @SerializedName("outterRatio") public Float mOutterRatio;
  }

  /**
   * The count fields are ints that read as 0 when absent, and playingTime is a double read as 0.0;
   * the maps, lists and shader names stay null.
   */
  public static class FaceShaderConfig implements Serializable {
    private static final long serialVersionUID = 8590622423057178076L;
    @SerializedName("pointCoordinateSystem") public String mPointCoordinateSystem;
    @SerializedName("pointsIndex") public List<String> mPointsIndex;
    @SerializedName("textures") public Map<String, String> mTextures;
    @SerializedName("fs") public String mFragmentShaderName;
    @SerializedName("vs") public String mVertexShaderName;
    @SerializedName("playingTime") public double playingTime;
    @SerializedName("maxPlayingCount") public int maxPlayingCount;
    @SerializedName("audioName") public String audioName;
    @SerializedName("maxMovePoint") public int maxMovePoint;
  }

  public static class PaintConfig implements Serializable {
    private static final long serialVersionUID = 9004854071970330758L;
    @SerializedName("name") public String mFileName;
  }

  /**
   * Holds both a single timeInterval and a timeIntervals array; they are parsed independently, and
   * neither is derived from the other here.
   */
  public static class RandomTriggerConfig {
    @SerializedName("triggerTypes") public int[] triggerTypes;
    @SerializedName("mod") public int mod;
    @SerializedName("timeInterval") public long timeInterval;
    @SerializedName("order") public int order;
    @SerializedName("timeIntervals") public long[] timeIntervals;
  }

  /**
   * Position, size and sizeMode are floats that read as 0 when absent; mLocaleLines stays null.
   */
  public static class ImitateConfig implements Serializable {
    private static final long serialVersionUID = -6159011504150068999L;
    @SerializedName("name") public String mFileName;
    @SerializedName("x") public float mPositionX;
    @SerializedName("y") public float mPotisionY;
    @SerializedName("w") public float mWidth;
    @SerializedName("h") public float mHeight;
    @SerializedName("sizeMode") public float mSizeMode;
    @SerializedName("localeLines") public Map<String, String> mLocaleLines;
  }

  /**
   * True when "front" is missing, including for an empty "camera" object.
   */
  public static class CameraConfig implements Serializable {
    private static final long serialVersionUID = 2463787625463772260L;
    @SerializedName("front") public boolean mIsFrontCamera = true;
  }

  public static class DelayConfig implements Serializable {
    private static final long serialVersionUID = 4253689495772191801L;
    @SerializedName("totalFrameCount") public int mTotalFrameCount;
  }

  /**
   * "local" reads as false when absent, and the "src" list stays null.
   */
  public static class SwapPicConfig implements Serializable {
    private static final long serialVersionUID = 3202844241523872582L;
    @SerializedName("texName") public String mTexName;
    @SerializedName("picName") public String mPicName;
    @SerializedName("local") public boolean mUseLocalSource;
    @SerializedName("src") public List<String> mFileNames;

  }

  public static class SwapSameFaceConfig implements Serializable {
    private static final long serialVersionUID = -8230281669296868876L;
    @SerializedName("picName") public String mPicName;
    @SerializedName("texName") public String mTexName;
  }

  public static class SwapFaceConfig implements Serializable {
    private static final long serialVersionUID = 1553276486102473525L;
    @SerializedName("texName") public String mTexName;
    @SerializedName("picName") public String mPicName;
  }

  /**
   * mLevel is a boxed Integer that stays null when "level" is absent, while mType falls back to 0.
   */
  public static class VoiceChangeConfig implements Serializable {
    private static final long serialVersionUID = 6722502252345726661L;
    @SerializedName("type") public int mType;
    @SerializedName("level") public Integer mLevel;
  }

  /**
   * The keys "r_width" and "r_height" fill mRelaWidth and mRelaHeight; every array stays null when
   * its key is absent.
   */
  public static class UserInfoConfig implements Serializable {
    @SerializedName("name") public StrInfo[] mNames;
    @SerializedName("gender") public GenderInfo[] mGenders;
    @SerializedName("avatar") public float[][] mAvatars;
    @SerializedName("r_width") public int mRelaWidth;
    @SerializedName("r_height") public int mRelaHeight;
    @SerializedName("id") public StrInfo[] mIds;

    public static class StrInfo implements Serializable {
      @SerializedName("anchor") public float[] anchor;
      @SerializedName("color") public String color;
      @SerializedName("size") public float size;
      @SerializedName("pos") public float[] pos;
    }

    public static class GenderInfo implements Serializable {
      @SerializedName("vertex") public float[] vertex;
      @SerializedName("m_src") public String maleSrc;
      @SerializedName("f_src") public String femaleSrc;
    }
  }

  /**
   * MagicEmojiConfig declares no field of this type; getConfig is the route this class offers to
   * parse it.
   */
  public static class GameWhackConfig implements Serializable {
    @SerializedName("textures") public Map<String, String> textures;
    @SerializedName("hammerSound") public String hammerSound;
  }

  /**
   * DRAW_TYPE_* and ADD_TYPE_* are the int codes named for drawType and pointAddMode; absent keys
   * leave both at 0, the value of DRAW_TYPE_POINT and ADD_TYPE_TOUCH.
   */
  public static class Particle2DConfig implements Serializable {
    public static final int DRAW_TYPE_POINT = 0;
    public static final int DRAW_TYPE_SQUARE = 1;
    public static final int ADD_TYPE_TOUCH = 0;
    public static final int ADD_TYPE_TIME = 1;
    public static final int ADD_TYPE_DIS = 2;

    @SerializedName("textures") public Map<String, String> textures;
    @SerializedName("fs") public String fragmentShader;
    @SerializedName("calfs") public String calFragmentShader;
    @SerializedName("vs") public String vertexShader;
    @SerializedName("calvs") public String calVertexShader;
    @SerializedName("fillBufferWhenInit") public boolean fillBufferWhenInit;
    @SerializedName("passInfoBetweenFrames") public boolean passInfoBetweenFrames;
    @SerializedName("needSmoothMove") public boolean needSmoothMove;
    @SerializedName("drawType") public int drawType;

    /**
     * The JSON key is singular "pointPerSecond", while the key for pointsPerTouch is plural;
     * configs must use these exact spellings.
     */
    @SerializedName("pointPerSecond") public int pointsPerSecond;
    @SerializedName("pointsPerTouch") public int pointsPerTouch;
    /**
     * pointDistanceRange, blend and pointTypes are pre-built, so absent keys leave non-null
     * objects with zero or false fields.
     */
    @SerializedName("pointDistanceRange") public DistanceRangeInfo pointDistanceRange = new DistanceRangeInfo();
    @SerializedName("pointAddMode") public int pointAddMode;
    @SerializedName("stillAddAfterTouchEnd") public boolean stillAddAfterTouchEnd;
    @SerializedName("clearPointsWhenTouchBegin") public boolean clearPointsWhenTouchBegin;
    /**
     * Unlike the pre-built nested objects, clearBtnRect stays null when its key is absent.
     */
    @SerializedName("clearBtnRect") public RectInfo clearBtnRect;
    @SerializedName("numOfPoints") public int numOfPoints;
    @SerializedName("smoothMoveSpeed") public float smoothMoveSpeed;
    @SerializedName("blend") public BlendInfo blend = new BlendInfo();
    @SerializedName("pointTypes") public PointTypesInfo pointTypes = new PointTypesInfo();

    public static class DistanceRangeInfo implements Serializable {
      @SerializedName("min") public float min = 0;
      @SerializedName("max") public float max = 0;
    }

    public static class BlendInfo implements Serializable {
      @SerializedName("enableBlend") public boolean enableBlend = false;
      @SerializedName("sRGB") public String srcRGB;
      @SerializedName("sA") public String srcAlpha;
      @SerializedName("dRGB") public String dstRGB;
      @SerializedName("dA") public String dstAlpha;
      @SerializedName("RGBEquation") public String RGBEquation;
      @SerializedName("AEquation") public String AEquation;
    }

    public static class RectInfo implements Serializable {
      @SerializedName("x") public float x = 0;
      @SerializedName("y") public float y = 0;
      @SerializedName("width") public float width = 0;
      @SerializedName("height") public float height = 0;
    }

    public static class PointTypesInfo implements Serializable {
      @SerializedName("begin") public boolean begin = false;
      @SerializedName("move") public boolean move = false;
      @SerializedName("end") public boolean end = false;
    }
  }

  /**
   * Not referenced by any field here; getConfig is the only way this class offers to parse it.
   * Intensity falls back to 1.0f and blend to "normal".
   */
  public static class IrisConfig implements Serializable {
    private static final long serialVersionUID = -5362638869364819193L;

    @SerializedName("irisTex") public String mIrisTex;
    @SerializedName("irisMask") public String mIrisMaskName;
    @SerializedName("irisBitmap") public String mIrisBitmapName;
    @SerializedName("color") public float[] mColor;
    @SerializedName("intensity") public float mIntensity = 1.0f;
    @SerializedName("blend") public String mBlendMode = "normal";
  }

  /**
   * Reached only through getConfig: the sound file in the entry's folder, played loop + 1 times
   * each time the entry shows.
   */
  public static class SoundConfig implements Serializable {
    private static final long serialVersionUID = 3806187302617394725L;

    @SerializedName("sound") public String mSoundName;
    @SerializedName("loop") public int mLoop;
  }

  /**
   * Also has no field in MagicEmojiConfig, so it is loaded only through getConfig.
   */
  public static class VPMakeupConfig implements Serializable {
    private static final long serialVersionUID = 5743754490883486211L;

    @SerializedName("path") public String mResPath;
  }

  /**
   * Keeps the raw JSON so that fields not declared here can be read via {@link #getConfig}.
   */
  public void setOriginalData(String originalData) {
    // A fresh Gson with default settings; a null argument leaves mOriginalData null, and text that
    // is not valid JSON throws JsonSyntaxException.
    final Gson gson = new Gson();
    mOriginalData = gson.fromJson(originalData, JsonObject.class);
  }

  /**
   * Looks up one top-level key of the stored JSON and converts it with a new default Gson, so no
   * custom adapters apply. For example, with stored data {"x": {"sound": "a.mp3", "loop": 1}},
   * getConfig("x", SoundConfig.class) returns mSoundName "a.mp3" and mLoop 1. A missing key gives
   * null from get, and Gson turns that into a null result. Calling this before setOriginalData
   * throws NullPointerException.
   */
  public <T> T getConfig(String key, Class<T> type) {
    Gson gson = new Gson();
    return gson.fromJson(mOriginalData.get(key), type);
  }

  /**
   * Returns the stored object itself rather than a copy, so changes made by the caller show up in
   * later getConfig calls.
   */
  public JsonObject getOriginalData() {
    return mOriginalData;
  }

}
