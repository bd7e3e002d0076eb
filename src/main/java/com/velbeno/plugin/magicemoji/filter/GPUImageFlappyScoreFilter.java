/*
 * Builds a flappy game from a folder of its own. world.json and the images are read through the
 * given loader at path, while the two quad shaders come from the app's assets through an
 * AssetBitmapLoader.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velbeno.gifshow.magicemoji.loader.AssetBitmapLoader;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;

/**
 * The flappy game of an effect's "flappy_score" folder: its own world.json and images, played and
 * scored as the flappy game is.
 */
public class GPUImageFlappyScoreFilter extends GPUImageFlappyFilter {

    public GPUImageFlappyScoreFilter(JsonObject map, int width, int height, String vertexShader, String fragmentShader,
                                     String folder, BitmapLoader bitmapLoader) {
        super(map, width, height, vertexShader, fragmentShader, folder, bitmapLoader);
    }

    public static GPUImageFlappyScoreFilter create(Context context, int width, int height, String path,
                                                   BitmapLoader bitmapLoader) {
        AssetBitmapLoader loader = new AssetBitmapLoader(context);
        // The newlines are stripped from the loader's text before Gson reads it as a single JSON
        // object, which becomes the game's world.
        JsonObject map = new Gson().fromJson(bitmapLoader.loadText(path + "/world.json").replace("\n", ""), JsonObject.class);
        return new GPUImageFlappyScoreFilter(map, width, height, loader.loadText("quad_vs.glsl"),
                loader.loadText("quad_fs.glsl"), path, bitmapLoader);
    }
}
