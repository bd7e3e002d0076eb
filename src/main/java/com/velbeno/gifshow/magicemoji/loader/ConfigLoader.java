package com.velbeno.gifshow.magicemoji.loader;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

import java.io.File;

public class ConfigLoader {

    public static MagicEmojiConfig load(String emojiPath, int width, int height) {
        String configFile = findParamsFile(emojiPath, width, height);
        if (null == configFile) {
            return null;
        }

        MagicEmojiConfig config = null;
        try {
            String data = new FileBitmapLoader().loadText(configFile);
            // loadText ends every line with "\n", so this joins all lines into one string, and
            // that joined text is what gets stored on the config.
            data = data.replace("\n", "");
            Gson gson= new Gson ();
            config = gson.fromJson(data, MagicEmojiConfig.class);
            // Gson yields null for empty input, which is what loadText returns when the file could
            // not be read.
            if (config == null)
                return null;
            config.setOriginalData(data);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
        return config;
    }

    /**
     * Returns null when inPath is null or empty, or when no matching file exists. An absolute path
     * is returned for params_720.txt or params.txt, and inPath plus "/" plus the name for any
     * other match.
     */
    private static String findParamsFile(String inPath, int surfaceWidth, int surfaceHeight) {
        String configFile = null;
        if (!TextUtils.isEmpty(inPath)) {
            File dir = new File(inPath);
            // here, the order is important since both params.txt and params_720.txt may exist.
            // choose params_720.txt first
            if (surfaceWidth * 16 == surfaceHeight * 9) { // for 16:9 surface, get 'params_720.txt'
                // For width 720 and height 1280, 720*16 and 1280*9 both equal 11520, so this file
                // is tried; a landscape 1280x720 gives 20480 against 6480 and skips it.
                File file = new File(dir, "params_720.txt");
                if (file.exists())
                    return file.getAbsolutePath();
            }

            // for other ratio or 'params_720.txt' does not exists, goto here

            File file2 = new File(dir, "params.txt");
            if (file2.exists())
                configFile = file2.getAbsolutePath();
            else if (dir.list() != null && dir.list().length > 0) {
                // File.list gives no guaranteed order, so when several names match, such as
                // params_720.txt on a non-16:9 surface, whichever comes first is used.
                for (String file : dir.list()) {
                    if (file.matches("^params.+txt$"))
                        return inPath + "/" + file;
                }
            }
        }
        return configFile;
    }
}
