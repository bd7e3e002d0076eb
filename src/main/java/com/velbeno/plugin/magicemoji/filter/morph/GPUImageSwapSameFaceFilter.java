/*
 * Swaps faces among the live faces: every tracked face is drawn using texture coordinates taken
 * from face 0's points, so each face shows face 0. The swap shaders are built after the base init.
 * create reads the shader sources from assets through EncryptionUtils.aesDecrypt and loads the
 * mask bitmap and map text from the swap_same folder, returning null on IOException.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.Bitmap;

import com.velbeno.gifshow.magicemoji.util.Encryption;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;
import com.velbeno.plugin.magicemoji.util.EncryptionUtils;
import com.velbeno.plugin.magicemoji.util.IOUtils;

import java.io.IOException;

public class GPUImageSwapSameFaceFilter extends GPUImageSwapFaceFilter {

    public GPUImageSwapSameFaceFilter(int width, int height, String vertexShader,
                                      String fragmentShader, Bitmap bitmapArray, String mapFileString) {
        super(width, height, vertexShader, fragmentShader, bitmapArray, mapFileString);

        // Mesh indices are laid out for up to four faces.
        mSupportFaceCount = 4;
    }

    @Override
    public void onInit() {
        super.onInit();
        super.initShader(mSwapVertexShader, mSwapFragmentShader);
    }

    @Override
    protected void updateDynamicStride() {
        vboDynamicBuffer.position(0);
        vboStaticBuffer.position(0);

        // Each face owns an equal share of mMapIndexList; with 400 entries, 4 supported faces and
        // 3 tracked faces, 3 * 100 = 300 entries are written.
        int totalConsumedPoints = mFaceCount * (mMapIndexList.size() / mSupportFaceCount);
        for (int i=0; i<totalConsumedPoints; i++) {
            int index = mMapIndexList.get(i);

            // Get face index and point index
            int faceIndex = 0;
            // The face number is the index's ten-thousands band, so 20005 means face 2, point 5;
            // an index outside every band falls back to face 0.
            for (int j=0; j<mSupportFaceCount; j++) {
                if (index >= j * 10000 && index < (j + 1) * 10000) {
                    faceIndex = j;
                    break;
                }
            }

            index -= faceIndex * 10000;

            // Dynamic Buffer
            Tuple2 vertex = point2vertex(mFacePointsMap.get(faceIndex).get(index));
            // Texture coordinates always come from face 0, which is what maps face 0's image onto
            // every face.
            Tuple2 coord = point2coord(mFacePointsMap.get(0).get(index));
            vboDynamicBuffer.put(vertex.x).put(vertex.y).put(coord.x).put(coord.y);

            // Static Buffer
            if (! mUploaded) {
                Tuple2 tex = mMaskTexCoordinates.get(index);
                vboStaticBuffer.put(tex.x).put(tex.y);
            }
        }
    }

    /**
     * Both the bitmap and the map text are read from the swap_same folder under configPath.
     */
    public static GPUImageSwapSameFaceFilter create(Context context, int width, int height, String configPath,
                                                    MagicEmojiConfig.SwapSameFaceConfig config, BitmapLoader bitmapLoader) {
        new Encryption(context);

        GPUImageSwapSameFaceFilter instance = null;

        try {
            instance = new GPUImageSwapSameFaceFilter(width, height,
                    EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(context.getAssets().open("swap_vs.glsl.ex"))),
                    EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(context.getAssets().open("swap_fs.glsl.ex"))),
                    bitmapLoader.loadBitmap(configPath + "/swap_same/" + config.mPicName),
                    bitmapLoader.loadText(configPath + "/swap_same/" + config.mTexName));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return instance;
    }
}
