/*
 * Builds the GPU filter group for one magic emoji effect from the effect's directory and its
 * parsed config, and offers small geometry helpers for the filters. The public create methods load
 * the config, make a shared animation filter from its items, and hand both to createFilterGroup.
 * createFilterGroup walks the configured filter names in order, picks a filter type for each by
 * exact or prefix match, and adds it to the group with the toggle config at the same index. A face
 * shader filter and an audio filter found in one list are linked whichever comes first. The
 * remaining static methods convert pixel coordinates, measure distances and test for the imitate
 * name, and share no state.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;
import android.graphics.PointF;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velbeno.gifshow.magicemoji.loader.ConfigLoader;
import com.velbeno.gifshow.magicemoji.loader.FileBitmapLoader;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.filter.game.GameFaceDance;
import com.velbeno.plugin.magicemoji.filter.game.gamewhack.GameWhackFilter;
import com.velbeno.plugin.magicemoji.filter.ksfilter.KSImageMakeupFilterWrapper;
import com.velbeno.plugin.magicemoji.filter.ksfilter.KSImageMovieWindowFilter;
import com.velbeno.plugin.magicemoji.filter.ksfilter.KSImageSkinSmootherFilterWrapper;
import com.velbeno.plugin.magicemoji.filter.ksfilter.KSImageSmoothingFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageAREnvironmentParticleFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageComprehensiveFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageDelayFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageFaceDistortionFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageFaceMorphExFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageFacePointsFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageFaceSpriteInterChangeExt2Filter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageFaceSpriteInterChangeExtFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageFaceSpriteInterChangeFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageFaceStretchFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageFaceSubstitutionExtFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageFaceSubstitutionFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageMakeupFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageMaskLookupFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImagePaintFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageSpriteInterChangeFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageSwapFaceFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageSwapPicFilter;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageSwapSameFaceFilter;
import com.velbeno.plugin.magicemoji.util.BeautifyStrategy;
import com.velbeno.plugin.magicemoji.util.EncryptionUtils;
import com.velbeno.plugin.magicemoji.util.FacePointsFilterUtils;
import com.velbeno.plugin.magicemoji.util.IOUtils;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class FilterUtils {

    /**
     * Names matched exactly in the fallback branch of createFilterGroup; for each match the asset
     * named with ".ex" appended is read, passed through EncryptionUtils.aesDecrypt and used as a
     * fragment shader.
     */
    private static final String[] CURRENT_SUPPORT_SHADER = {"eye.glsl", "pixel_fs.glsl", "searchlight_fs.glsl"};

    /**
     * Exact name that selects the shared animation filter built in create, rather than a new one.
     */
    private static final String DEFAULT_SHADER = "animation.glsl";

    /**
     * Filter names from the config are compared against these keys; some branches use equals, some
     * startsWith and some equalsIgnoreCase, so the same key can match one exact name or a whole
     * family such as "lookup1" and "lookup_night".
     */
    private static final String ANIMATION_2D_FILTER = "animation2d";
    private static final String THREE_D_SHADER = "3d";
    private static final String SWAP_PIC_SHADER = "swap_pic";
    private static final String SWAP_SAME_SHADER = "swap_same";
    private static final String SWAP_SHADER = "swap";
    private static final String COVER_SHADER = "cover";
    private static final String LOOKUP_FILTER = "lookup";
    private static final String SPRITE_INTERCHANGE_FILTER = "sprite_interchange";
    private static final String SPRITE_FACE_FILTER = "sprite_face";

    private static final String SMOOTHING_FILTER = "smoothing";
    private static final String MAKEUP_SHADER = "makeup";
    private static final String PAINT_FILTER = "paint";
    private static final String PARTICLE_FILTER = "particle";
    private static final String MASK_LOOKUP_FILTER = "mask_lookup";
    private static final String IRIS_FILTER = "iris";
    private static final String MORPH_EX_FILTER = "morphex";
    private static final String STRETCH_FILTER = "stretch";
    private static final String FACE_SHADER_FILTER = "face_shader";
    private static final String QUAD_FILTER = "quad";
    private static final String COMPREHENSIVE_FILTER = "comprehensive";
    private static final String FLAPYY_FILTER = "flappy";
    private static final String DELAY_FILTER = "delay";
    private static final String DISTORTION_FILTER = "distortion";
    private static final String DISTORTION_EXT_FILTER = "distortion_ext";
    private static final String SUBSTITUTION_FILTER = "substitution";
    private static final String IMITATE_FILTER = "imitate";
    private static final String FLAPYY_SCORE_FILTER = "flappy_score";
    private static final String BODY_CLIP_FILTER = "bodyclip";
    private static final String FAKEAR_BODY_CLIP = "fakear";
    private static final String PARTICLE_2D_FILTER = "2Dparticle";
    private static final String SOUND_FILTER = "sound_filter";
    private static final String SKY_FILTER = "sky";
    private static final String SUBSTITUTIONEXT_FILTER = "substitution_ext";

    /**
     * Game keys, both matched with equals, so only the exact name selects the game filter.
     */
    private static final String GAME_WHACK = "game_whack";
    private static final String GAME_FACE_DANCE = "facedance";

    /**
     * Of these, the two sprite_face keys use equalsIgnoreCase, vp_makeup and user_info use
     * startsWith, and audio_filter uses equals.
     */
    private static final String VP_MAKEUP = "vp_makeup";
    private static final String SPRITE_FACE_MULTIPLE = "sprite_face_multiple";
    private static final String SPRITE_FACE_MULTIPLE_BLEND = "sprite_face_multiple_blend";
    private static final String AUDIO_FILTER = "audio_filter";
    private static final String USER_INFO_FILTER = "user_info";

    /**
     * Uses beautify strategy 1, the only value for which createFilterGroup adds the skin smoothing
     * filter, so beautify follows the config's enabled flag.
     */
    public static FaceFilterGroupImpl create(String currentMagicEmojiDir,
                                                 Context context, int render_width, int render_height) throws IOException {
        return create(currentMagicEmojiDir, context, render_width, render_height, 1);
    }

    /**
     * Throws IOException when ConfigLoader yields no config; returns null when building the group
     * throws InvalidParameterException, whose stack trace is printed, so callers must handle a
     * null result as well as the exception.
     */
    public static FaceFilterGroupImpl create(String currentMagicEmojiDir,
                                                 Context context, int render_width, int render_height, @BeautifyStrategy.BeautifyStrategyType int beautifyStrategyType) throws IOException {
        //        parse config.json
        MagicEmojiConfig magicEmojiConfig = ConfigLoader.load(currentMagicEmojiDir, render_width, render_height);
        if (magicEmojiConfig == null) {
            throw new IOException("can't parse filter config.");
        }
        //        animation2d filter
        final AnimationFilter animationFilter = new AnimationFilter(context, currentMagicEmojiDir, magicEmojiConfig.mItems, new FileBitmapLoader());
        //        create filter group
        FaceFilterGroupImpl filterGroup = null;
        try {
            filterGroup = createFilterGroup(context, currentMagicEmojiDir, render_width, render_height,
                    magicEmojiConfig, animationFilter, beautifyStrategyType);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
        return filterGroup;
    }

    /**
     * Chooses the tip for the default locale, falling back from "language-COUNTRY" to "language"
     * to "en"; for a pt/br locale the keys tried are "pt-BR", "pt", then "en".
     */
    private static String getTips(MagicEmojiConfig magicEmojiConfig) {
        String language = Locale.getDefault().getLanguage();
        // The country is uppercased so the key matches the "xx-YY" form, whatever case the locale
        // returns.
        String country = Locale.getDefault().getCountry().toUpperCase();
        String tip = null;
        // With no locale tips map the result is null; if no key yields a non-empty tip, the value
        // of the last lookup, "en", is returned as is.
        if (magicEmojiConfig.mLocaleTips != null) {
            tip = magicEmojiConfig.mLocaleTips.get(language + "-" + country);
            if (TextUtils.isEmpty(tip)) {
                tip = magicEmojiConfig.mLocaleTips.get(language);
            }
            if (TextUtils.isEmpty(tip)) {
                tip = magicEmojiConfig.mLocaleTips.get("en");
            }
        }
        return tip;
    }

    /**
     * Adds one skin smoother to the end of the group; progress and brightProgress are percentages
     * scaled to 0..1, so a progress of 60 sets a soften of 0.6.
     */
    public static void addBeautifyFilter(Context context, FaceFilterGroupImpl filterGroup, int progress, int brightProgress, int pinkProgress, int render_width, int render_height, String mode) {
        KSImageSkinSmootherFilterWrapper smoothFilter = new KSImageSkinSmootherFilterWrapper();
        smoothFilter.setBright(brightProgress / 100.f);
        smoothFilter.setSoften(progress / 100.f);
        // mode must be non-null because equals is called on it; only the exact string "fast" turns
        // fast mode on.
        smoothFilter.setFastMode(mode.equals("fast"));
        // The lookup image path is relative and the same for every effect, not under the effect
        // directory.
        smoothFilter.loadLookupFromPath("FilterData/SkinSmoothFilter/original.png");
        filterGroup.addFilter(smoothFilter);
    }

    /**
     * Same as the overload above with mode "normal", which leaves fast mode off.
     */
    public static void addBeautifyFilter(Context context, FaceFilterGroupImpl filterGroup, int progress, int brightProgress, int pinkProgress, int render_width, int render_height) {
        addBeautifyFilter(context, filterGroup, progress, brightProgress, pinkProgress, render_width, render_height, "normal");
    }

    /**
     * Produces the filters in the order of the config's filter name list, each added with the
     * toggle config at the same index, except the pass-through and helper filters noted below,
     * which are added without one.
     */
    private static FaceFilterGroupImpl createFilterGroup(Context context, String currentMagicEmojiDir,
                                                             int render_width, int render_height, MagicEmojiConfig magicEmojiConfig,
                                                             final AnimationFilter animationFilter, @BeautifyStrategy.BeautifyStrategyType int beautifyStrategyType){
        FaceFilterGroupImpl filterGroup = new FaceFilterGroupImpl();
        // Beautify goes first in the group, ahead of all effect filters, and needs both the config
        // flag and strategy type 1; mBeautify must be non-null here.
        if (magicEmojiConfig.mBeautify.mEnabled && beautifyStrategyType == 1) {
            addBeautifyFilter(context, filterGroup, magicEmojiConfig.mBeautify.mSoften, magicEmojiConfig.mBeautify.mBright, magicEmojiConfig.mBeautify.mPink, render_width, render_height, magicEmojiConfig.mBeautify.mMode);
        }

        filterGroup.setTips(getTips(magicEmojiConfig));
        filterGroup.setMagicEmojiConfig(magicEmojiConfig);

        // Kept across iterations so a face shader filter and an audio filter can be linked
        // whichever of the two appears first in the list.
        GPUImageFaceShaderFilter faceShaderFilter = null;
        AudioFilter audioFilter = null;
        List<String> filterFileNames = magicEmojiConfig.mFilterFileNames;
        int targetWidth;
        int targetHeight;
        // Orders the render size as portrait, the smaller side as width: a 1920x1080 render gives
        // targetWidth 1080 and targetHeight 1920, and a 1080x1920 render gives the same.
        if (render_width < render_height) {
            targetWidth = render_width;
            targetHeight = render_height;
        } else {
            targetWidth = render_height;
            targetHeight = render_width;
        }
        // Counts 3D filters as they are created, so the first gets index 0, the second 1, and so
        // on.
        int threeDFilterIndex = 0;
        // With no filter names the shared animation filter is the whole effect, with a default
        // toggle config of trigger type 0 and mNot 0.
        if (filterFileNames == null  || filterFileNames.size() == 0) {
            final MagicEmojiConfig.ToggleConfig toggleConfig = new MagicEmojiConfig.ToggleConfig();
            toggleConfig.mTriggerType = 0;
            toggleConfig.mNot = 0;
            filterGroup.addFilter(animationFilter, toggleConfig);
        } else {
            // The default toggle list is stored back into the config object, one entry per filter
            // name, so later readers of this config see it too; a non-null list supplied by the
            // config must hold at least as many entries as there are filter names, or get(i)
            // throws.
            if (magicEmojiConfig.mToggleConfigs == null) {
                magicEmojiConfig.mToggleConfigs = new ArrayList<>();
                for (int i = 0; i < filterFileNames.size(); i++) {
                    MagicEmojiConfig.ToggleConfig toggleConfig = new MagicEmojiConfig.ToggleConfig();
                    toggleConfig.mTriggerType = 0;
                    toggleConfig.mNot = 0;
                    magicEmojiConfig.mToggleConfigs.add(toggleConfig);
                }
            }
            // Branch order matters where keys overlap: "morphex" names are taken by their own
            // branch before the "morph" fallback, and "swap" is matched exactly, so "swap_pic" and
            // "swap_same" names reach their own branches.
            for (int i = 0; i < filterFileNames.size(); i++) {
                if (DEFAULT_SHADER.equals(filterFileNames.get(i)))  {
                    filterGroup.addFilter(animationFilter, magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(MAKEUP_SHADER)) {
                    GPUImageMakeupFilter makeupFilter = GPUImageMakeupFilter.create(context, targetWidth, targetHeight,
                            currentMagicEmojiDir, filterFileNames.get(i),
                            magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.MakeupConfig.class), new FileBitmapLoader());
                    if (makeupFilter != null) {
                        filterGroup.addFilter(makeupFilter, magicEmojiConfig.mToggleConfigs.get(i));
                    }
                } else if (filterFileNames.get(i).equals(SWAP_SHADER)) {
                    GPUImageSwapFaceFilter swapFaceFilter = GPUImageSwapFaceFilter.create(context, targetWidth, targetHeight,
                            currentMagicEmojiDir, magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.SwapFaceConfig.class),
                            new FileBitmapLoader());
                    if (swapFaceFilter != null) {
                        filterGroup.addFilter(swapFaceFilter, magicEmojiConfig.mToggleConfigs.get(i));
                    }
                } else if (filterFileNames.get(i).startsWith(SWAP_SAME_SHADER)) {
                    GPUImageSwapSameFaceFilter swapFaceFilter = GPUImageSwapSameFaceFilter.create(context, targetWidth, targetHeight,
                            currentMagicEmojiDir, magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.SwapSameFaceConfig.class),
                            new FileBitmapLoader());
                    if (swapFaceFilter != null) {
                        filterGroup.addFilter(swapFaceFilter, magicEmojiConfig.mToggleConfigs.get(i));
                    }
                } else if (filterFileNames.get(i).startsWith(COVER_SHADER)) {
                    CoverFilter coverFilter = CoverFilter.create(currentMagicEmojiDir,
                            magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.CoverConfig.class),
                            new FileBitmapLoader());
                    if (coverFilter != null) {
                        filterGroup.addFilter(coverFilter, magicEmojiConfig.mToggleConfigs.get(i));
                    }
                } else if (filterFileNames.get(i).startsWith(LOOKUP_FILTER)) {
                    // The lookup image is read from dir/name/fileName.png, e.g. dir "/e", name
                    // "lookup1", mFileName "warm" gives "/e/lookup1/warm.png"; the intensity also
                    // comes from the config.
                    MagicEmojiConfig.LookupConfig lookupConfig = magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.LookupConfig.class);
                    GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter(lookupConfig.mIntensity);
                    lookupFilter.setBitmap(new FileBitmapLoader().loadBitmap(currentMagicEmojiDir + "/" + filterFileNames.get(i) + "/" + lookupConfig.mFileName + ".png"));
                    filterGroup.addFilter(lookupFilter, magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(SMOOTHING_FILTER)) {
                    // Two filters are added here: a lookup pass with no toggle config, so it is
                    // not tied to a trigger, followed by the smoothing filter that carries this
                    // entry's toggle config.
                    GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
                    MagicEmojiConfig.SmoothingConfig smoothingConfig = magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.SmoothingConfig.class);
                    lookupFilter.setBitmap(new FileBitmapLoader().loadBitmap(currentMagicEmojiDir + "/" + filterFileNames.get(i) + "/" + smoothingConfig.mFileName + ".png"));
                    filterGroup.addFilter(lookupFilter);

                    KSImageSmoothingFilter smoothingFilter = new KSImageSmoothingFilter();
                    // Each smoothing parameter is set only when present in the config, otherwise
                    // the filter's own default stays.
                    if (smoothingConfig.mTexelSpacing != null) {
                        smoothingFilter.setTexelSpacing(smoothingConfig.mTexelSpacing);
                    }
                    if (smoothingConfig.mDistanceNormalizationFactor != null) {
                        smoothingFilter.setDistanceNormalizationFactor(smoothingConfig.mDistanceNormalizationFactor);
                    }
                    if (smoothingConfig.mWeight != null) {
                        smoothingFilter.setWeight(smoothingConfig.mWeight);
                    }
                    filterGroup.addFilter(smoothingFilter, magicEmojiConfig.mToggleConfigs.get(i));

                } else if (filterFileNames.get(i).startsWith(THREE_D_SHADER)) {
                    // Every 3D filter is followed by a plain pass-through GPUImageFilter with no
                    // toggle config, and gets its position among 3D filters as the last argument.
                    filterGroup.addFilter(GPUImage3DFaceFilter.create(context, currentMagicEmojiDir,
                            magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.ThreeDConfig.class), threeDFilterIndex), magicEmojiConfig.mToggleConfigs.get(i));
                    filterGroup.addFilter(new GPUImageFilter());
                    threeDFilterIndex++;
                } else if (filterFileNames.get(i).startsWith(PAINT_FILTER)) {
                    filterGroup.addFilter(GPUImagePaintFilter.create(context, targetWidth, targetHeight,
                            currentMagicEmojiDir, new FileBitmapLoader(), magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.PaintConfig.class)), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(MORPH_EX_FILTER)) {
                    MagicEmojiConfig.MorphExConfig morphExConfig = magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.MorphExConfig.class);
                    filterGroup.addFilter(GPUImageFaceMorphExFilter.create(context, targetWidth, targetHeight, currentMagicEmojiDir, filterFileNames.get(i), morphExConfig), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(SWAP_PIC_SHADER)) {
                    filterGroup.addFilter(GPUImageSwapPicFilter.create(context, targetWidth, targetHeight,
                            currentMagicEmojiDir, new FileBitmapLoader(), magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.SwapPicConfig.class)), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(MASK_LOOKUP_FILTER)) { // mask lookup filter
                    MagicEmojiConfig.MaskLookupConfig maskLookupFilterConfig = magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.MaskLookupConfig.class);
                    filterGroup.addFilter(GPUImageMaskLookupFilter.create(context, targetWidth, targetHeight,
                            currentMagicEmojiDir, filterFileNames.get(i), maskLookupFilterConfig, new FileBitmapLoader()), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(PARTICLE_FILTER)) {
                    filterGroup.addFilter(GPUImageAREnvironmentParticleFilter.create(context,
                            targetWidth, targetHeight, currentMagicEmojiDir + "/particle"), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(STRETCH_FILTER)) {
                    // Reads the config's top-level stretch field rather than a config keyed by the
                    // filter name.
                    filterGroup.addFilter(GPUImageFaceStretchFilter.create(context, targetWidth, targetHeight, magicEmojiConfig.mStretch), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(ANIMATION_2D_FILTER)) {
                    // The suffix after "animation2d" picks the resource list key, e.g.
                    // "animation2d_2" reads "reslist_2" from the original config JSON, which Gson
                    // turns into the item list for a new AnimationFilter separate from the shared
                    // one.
                    String resListName = "reslist" + filterFileNames.get(i).substring(ANIMATION_2D_FILTER.length());
                    Gson gson = new Gson();
                    List<MagicEmojiConfig.MagicEmojiItem> newItem = gson.fromJson(magicEmojiConfig.getOriginalData().get(resListName), new TypeToken<List<MagicEmojiConfig.MagicEmojiItem>>(){}.getType());
                    filterGroup.addFilter(new AnimationFilter(context, currentMagicEmojiDir, newItem, new FileBitmapLoader()), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(BODY_CLIP_FILTER)) {
                    filterGroup.addFilter(KSBodyFilterWithAnim2d.create(context,
                            magicEmojiConfig.mBodyClipConfig, currentMagicEmojiDir), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(FAKEAR_BODY_CLIP)) {
                    filterGroup.addFilter(KSFakeARFilter.create(context, currentMagicEmojiDir, magicEmojiConfig, 0), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(AUDIO_FILTER)) {
                    // Nothing is added for this entry when the config has no audio section;
                    // otherwise the audio file path is the effect directory joined with the
                    // configured file name.
                    MagicEmojiConfig.AudioConfig audioConfig = magicEmojiConfig.mAudioConfig;
                    if (audioConfig != null) {
                        audioFilter = new AudioFilter(currentMagicEmojiDir + "/" + audioConfig.mAudioFileName, audioConfig.mAudioLoopMode, audioConfig.mRequireFace, audioConfig.mTriggerType);
                        filterGroup.addFilter(audioFilter, magicEmojiConfig.mToggleConfigs.get(i));
                        // Links to the most recent face shader filter created before this entry; a
                        // face shader listed later links itself in its own branch.
                        if (faceShaderFilter != null) {
                            faceShaderFilter.setAudioPositionLocator(audioFilter);
                        }
                    }
                } else if (filterFileNames.get(i).equals(FLAPYY_FILTER)) {
                    filterGroup.addFilter(GPUImageFlappyFilter.create(context,
                            targetWidth, targetHeight, currentMagicEmojiDir + "/flappy",
                            new FileBitmapLoader()), magicEmojiConfig.mToggleConfigs.get(i));
                    // pass-through filters after the flappy filter unless it is the last one
                    if (i != filterFileNames.size() - 1) {
                        filterGroup.addFilter(new GPUImageFilter());
                        filterGroup.addFilter(new GPUImageFilter());
                        filterGroup.addFilter(new GPUImageFilter());
                    }
                } else if (filterFileNames.get(i).startsWith(DISTORTION_FILTER) || filterFileNames.get(i).startsWith(DISTORTION_EXT_FILTER)) {
                    // "_ext" is removed before the config lookup, so "distortion_ext" reads the
                    // "distortion" config and "distortion_ext2" reads "distortion2"; only ext
                    // names turn on the additional index.
                    GPUImageFaceDistortionFilter distortionFilter = GPUImageFaceDistortionFilter.create(targetWidth, targetHeight,
                            magicEmojiConfig.getConfig(filterFileNames.get(i).replace("_ext", ""), JsonArray.class));
                    distortionFilter.setUseAdditionalIndex(filterFileNames.get(i).startsWith(DISTORTION_EXT_FILTER));
                    filterGroup.addFilter(distortionFilter, magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(DELAY_FILTER)) {
                    filterGroup.addFilter(GPUImageDelayFilter.create(context, targetWidth, targetHeight,
                            magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.DelayConfig.class)), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(SUBSTITUTION_FILTER)) {
                    filterGroup.addFilter(GPUImageFaceSubstitutionFilter.create(context, targetWidth, targetHeight, magicEmojiConfig.mSubstitutionConfig, currentMagicEmojiDir), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(SUBSTITUTIONEXT_FILTER)) {
                    filterGroup.addFilter(GPUImageFaceSubstitutionExtFilter.create(context, targetWidth, targetHeight, magicEmojiConfig.mSubstitutionExtConfig, currentMagicEmojiDir), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(IMITATE_FILTER)) {
                    filterGroup.addFilter(KSImageMovieWindowFilter.create(context, currentMagicEmojiDir + "/imitate", magicEmojiConfig.mImitateConfig), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(FLAPYY_SCORE_FILTER)) {
                    // The score filter's directory is passed with a trailing slash, unlike the
                    // flappy directory above.
                    filterGroup.addFilter(GPUImageFlappyScoreFilter.create(context,
                            targetWidth, targetHeight, currentMagicEmojiDir + "/flappy_score/",
                            new FileBitmapLoader()), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(COMPREHENSIVE_FILTER)) {
                    // Comprehensive and quad filters receive the raw JSON of their config entry,
                    // an object and an array respectively.
                    filterGroup.addFilter(GPUImageComprehensiveFilter.create(context, currentMagicEmojiDir,
                            targetWidth, targetHeight, magicEmojiConfig.getConfig(filterFileNames.get(i), JsonObject.class)), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(QUAD_FILTER)) {
                    filterGroup.addFilter(GPUImageQuadFilter.create(context, magicEmojiConfig.getConfig(filterFileNames.get(i), JsonArray.class)), magicEmojiConfig.mToggleConfigs.get(i));

                } else if(filterFileNames.get(i).startsWith(FACE_SHADER_FILTER)) {
                    MagicEmojiConfig.FaceShaderConfig faceShaderConfig = magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.FaceShaderConfig.class);
                    // The filter is also told the config's maximum face count, and replaces any
                    // earlier face shader as the one a later audio filter will link to.
                    faceShaderFilter = GPUImageFaceShaderFilter.create(context, targetWidth, targetHeight, magicEmojiConfig.mMaxFaceCount,
                            currentMagicEmojiDir, filterFileNames.get(i), faceShaderConfig, new FileBitmapLoader());
                    // Links to an audio filter listed earlier; if audio comes later, its branch
                    // does the linking.
                    if (audioFilter != null) {
                        faceShaderFilter.setAudioPositionLocator(audioFilter);
                    }
                    filterGroup.addFilter(faceShaderFilter, magicEmojiConfig.mToggleConfigs.get(i));
                } else if(filterFileNames.get(i).startsWith(IRIS_FILTER)) {
                    MagicEmojiConfig.IrisConfig irisConfig = magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.IrisConfig.class);
                    filterGroup.addFilter(GPUImageIrisMakeupFilter.create(context, targetWidth, targetHeight, currentMagicEmojiDir, filterFileNames.get(i), irisConfig, new FileBitmapLoader()), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equalsIgnoreCase(SPRITE_INTERCHANGE_FILTER)) {
                    filterGroup.addFilter(GPUImageSpriteInterChangeFilter.create(context, currentMagicEmojiDir, targetWidth, targetHeight, magicEmojiConfig.mSpriteInterChangeConfig), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equalsIgnoreCase(SPRITE_FACE_FILTER)) {
                    filterGroup.addFilter(GPUImageFaceSpriteInterChangeFilter.create(context, currentMagicEmojiDir, targetWidth, targetHeight, magicEmojiConfig.mSpriteFaceConfig), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equalsIgnoreCase(SPRITE_FACE_MULTIPLE)) {
                    filterGroup.addFilter(GPUImageFaceSpriteInterChangeExtFilter.create(context, currentMagicEmojiDir, targetWidth, targetHeight, magicEmojiConfig.mSpriteFaceMultipleConfig), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equalsIgnoreCase(SPRITE_FACE_MULTIPLE_BLEND)) {
                    filterGroup.addFilter(GPUImageFaceSpriteInterChangeExt2Filter.create(context, currentMagicEmojiDir, targetWidth, targetHeight, magicEmojiConfig.mSpriteFaceMultipleBlendConfig), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(USER_INFO_FILTER)) {
                    MagicEmojiConfig.UserInfoConfig userInfoConfig = magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.UserInfoConfig.class);
                    filterGroup.addFilter(new GPUImageUserInfoFilter(userInfoConfig, currentMagicEmojiDir), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(VP_MAKEUP)) {
                    MagicEmojiConfig.VPMakeupConfig config = magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.VPMakeupConfig.class);
                    // The makeup wrapper gets its own subdirectory with a trailing slash, e.g.
                    // "/e/vp_makeup1/".
                    filterGroup.addFilter(KSImageMakeupFilterWrapper.create(currentMagicEmojiDir + "/" + filterFileNames.get(i) + "/", config), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(PARTICLE_2D_FILTER)) {
                    // Case-sensitive prefix; the exact "particle" branch earlier never catches
                    // these names.
                    MagicEmojiConfig.Particle2DConfig particleConfig = magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.Particle2DConfig.class);
                    filterGroup.addFilter(GPUImage2DParticleFilter.create(currentMagicEmojiDir, filterFileNames.get(i), particleConfig, new FileBitmapLoader()), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).startsWith(SOUND_FILTER)) {
                    MagicEmojiConfig.SoundConfig soundConfig = magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.SoundConfig.class);
                    filterGroup.addFilter(SoundFilter.create(currentMagicEmojiDir, filterFileNames.get(i), soundConfig), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(GAME_FACE_DANCE)) {
                    filterGroup.addFilter(GameFaceDance.create(currentMagicEmojiDir, filterFileNames.get(i), new FileBitmapLoader()), magicEmojiConfig.mToggleConfigs.get(i));
                } else if (filterFileNames.get(i).equals(GAME_WHACK)) {
                    filterGroup.addFilter(GameWhackFilter.create(currentMagicEmojiDir, filterFileNames.get(i),
                            magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.GameWhackConfig.class), new FileBitmapLoader()), magicEmojiConfig.mToggleConfigs.get(i));
                } else {
                    // Names matching no branch above end here: first an exact match against the
                    // supported shader list, then a "morph" prefix; a name matching neither adds
                    // nothing.
                    boolean morphFaceFilterCreated = false;
                    for (String currentSupportShader : CURRENT_SUPPORT_SHADER) {
                        if (currentSupportShader.equals(filterFileNames.get(i))) {
                            try {
                                // The vertex shader passes position and texture coordinate
                                // straight through; the fragment shader comes from the decrypted
                                // asset.
                                filterGroup.addFilter(new GPUImageFacePointsFilter(targetWidth, targetHeight,
                                        "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                                        EncryptionUtils.aesDecrypt(
                                        IOUtils.inputStreamToBytes(context.getAssets().open(currentSupportShader + ".ex")))), magicEmojiConfig.mToggleConfigs.get(i));
                                morphFaceFilterCreated = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The flag is set even when reading the asset fails, so a failed
                                // supported shader never falls through to the morph branch.
                                morphFaceFilterCreated = true;
                            }
                            // Stops after the first matching shader name, since names are compared
                            // exactly.
                            break;
                        }
                    }
                    // Reached only by names that are not "morphex" names, such as "morph" or
                    // "morph1"; a null filter from FacePointsFilterUtils is skipped.
                    if (!morphFaceFilterCreated && filterFileNames.get(i).startsWith("morph")) {
                        GPUImageFilter gpuImageFacePointsFilter = FacePointsFilterUtils.getFacePointsFilter(context,
                                "morph", targetWidth, targetHeight, magicEmojiConfig.getConfig(filterFileNames.get(i), MagicEmojiConfig.MorphConfig.class));
                        if (gpuImageFacePointsFilter != null) {
                            filterGroup.addFilter(gpuImageFacePointsFilter, magicEmojiConfig.mToggleConfigs.get(i));
                        }
                    }
                }
            }
        }
        return filterGroup;
    }

    /**
     * Euclidean distance between two points; (0,0) and (3,4) give 5.
     */
    public static float distance(PointF point1, PointF point2) {
        float dx = point1.x - point2.x;
        float dy = point1.y - point2.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        // Wraps the coordinates in PointF objects and reuses the overload above.
        return distance(new PointF(x1, y1), new PointF(x2, y2));
    }

    /**
     * Converts interleaved x, y pixel coordinates to normalized GL coordinates.
     */
    public static float[] trans2GLCoord(float[] originalData, int width, int height) {
        // An empty array is returned for null or empty input; a width or height of 0 gives
        // infinite or NaN values, since float division does not throw.
        float[] translatedData;
        if (originalData != null && originalData.length != 0) {
            translatedData = new float[originalData.length];
            for (int i = 0; i < originalData.length; i++) {
                // Even indices are x values scaled from 0..width to -1..1; odd indices are y
                // values flipped so the top row maps to 1. With width 100 and height 200, the pair
                // (25, 50) becomes (-0.5, 0.5).
                if (i % 2 == 0) {
                    translatedData[i] = originalData[i] / width * 2 - 1;
                } else {
                    translatedData[i] = 1 - originalData[i] / height * 2;
                }
            }
        } else {
            translatedData = new float[0];
        }
        return translatedData;
    }

    public static boolean isImitateFilter(String filter) {
        // Exact, case-sensitive match; a null name returns false.
        return IMITATE_FILTER.equals(filter);
    }
}
