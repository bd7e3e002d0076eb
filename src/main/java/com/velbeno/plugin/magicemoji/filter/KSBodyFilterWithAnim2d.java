package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.velbeno.gifshow.magicemoji.loader.FileBitmapLoader;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The 2D animation of a body-clip entry ("reslist" inside "bodyclip", in the effect folder). The
 * body segmentation that would clip it is not available, so the animation covers the whole frame.
 */
public class KSBodyFilterWithAnim2d extends AnimationFilter {

    private KSBodyFilterWithAnim2d(Context context, String dir, List<MagicEmojiConfig.MagicEmojiItem> items) {
        super(context, dir, items, new FileBitmapLoader());
    }

    public static KSBodyFilterWithAnim2d create(Context context, JsonElement bodyClip, String dir) {
        List<MagicEmojiConfig.MagicEmojiItem> items = null;
        if (bodyClip != null && bodyClip.isJsonObject() && bodyClip.getAsJsonObject().has("reslist")) {
            items = new Gson().fromJson(bodyClip.getAsJsonObject().get("reslist"),
                    new TypeToken<List<MagicEmojiConfig.MagicEmojiItem>>() {
                    }.getType());
        }
        return new KSBodyFilterWithAnim2d(context, dir, items == null ? new ArrayList<MagicEmojiConfig.MagicEmojiItem>() : items);
    }
}
