/*
 * Turns a JSON array of quads, each holding "texCoord" and "cube" arrays of 8 numbers, into one
 * pair of direct float buffers per quad. Each frame it clears the target to transparent black and
 * draws the input texture once per stored quad through the base filter program. Malformed input
 * fails in the constructor rather than at draw time.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageQuadFilter extends GPUImageFilter {
    private List<FloatBuffer> mTextureBuffer = null;
    private List<FloatBuffer> mCubeBuffer = null;
    public final String KEY_TEX = "texCoord";
    public final String KEY_CUBE = "cube";

    public static GPUImageQuadFilter create(Context context, JsonArray cube) {
        // Always builds with scaleOdd false, so coordinates are kept exactly as given.
        return new GPUImageQuadFilter(cube, false);
    }

    public GPUImageQuadFilter(JsonArray cube, boolean scaleOdd) {
        new Gson();
        Type listType = (new TypeToken<List<Map<String, Object>>>() {
        }).getType();
        // JSON numbers arrive as Number values under each key and are read through floatValue
        // below.
        List<Map<String, List<Number>>> cubes = (List<Map<String, List<Number>>>)(new Gson()).fromJson(cube, listType);
        this.mTextureBuffer = new ArrayList<>();
        this.mCubeBuffer = new ArrayList<>();

        for( Map<String, List<Number>> obj:cubes) {
            List<Number> texCoord = obj.get(KEY_TEX);
            List<Number> cubeCoord = obj.get(KEY_CUBE);
            // Every quad needs both keys with exactly 8 numbers (four x,y corners), otherwise
            // InvalidParameterException stops construction; 32 bytes hold those 8 floats.
            if(texCoord != null && cubeCoord != null) {
                FloatBuffer texBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
                FloatBuffer cubeBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
                int texSize = texCoord.size();
                int cubeSize = cubeCoord.size();
                if(texSize == 8 && cubeSize == 8) {
                    ((Buffer) texBuffer).position(0);
                    ((Buffer) cubeBuffer).position(0);

                    for(int s = 0; s < 8; ++s) {
                        float tex = ((Number)texCoord.get(s)).floatValue();
                        float cub = ((Number)cubeCoord.get(s)).floatValue();
                        // Scale the y components when requested.
                        if(scaleOdd && s % 2 == 1) {
                            tex *= 0.75F;
                            cub *= 0.75F;
                        }

                        texBuffer.put(tex);
                        cubeBuffer.put(cub);
                    }

                    this.mTextureBuffer.add(texBuffer);
                    this.mCubeBuffer.add(cubeBuffer);
                } else {
                    throw new InvalidParameterException("error json size");
                }
            } else {
                throw new InvalidParameterException("input json not valid");
            }
        }

    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Clears to transparent black (16384 is GL_COLOR_BUFFER_BIT) so only the quads carry
        // content; an empty array leaves just the clear.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(16384);

        for(int i = 0; i < this.mCubeBuffer.size(); ++i) {
            ((Buffer)this.mCubeBuffer.get(i)).position(0);
            ((Buffer)this.mTextureBuffer.get(i)).position(0);
            // The incoming cube and texture buffers are ignored; each stored quad is drawn
            // instead, with its positions rewound first so drawing reads from the start.
            super.onDraw(textureId, mCubeBuffer.get(i), (FloatBuffer)this.mTextureBuffer.get(i));
        }

    }
}
