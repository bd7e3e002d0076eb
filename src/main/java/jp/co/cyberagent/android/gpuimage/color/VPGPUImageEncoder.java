/*
 * Chooses one ColorFilter2 shader that packs an RGB image into YUV420P, YV12 or NV21 bytes, and
 * keeps that shader sized to the frames. The constructor builds the filter and init calls its
 * init. setSize checks the width and then forwards both dimensions to the filter. destroy releases
 * the filter and the frame buffer and nulls both references, so a second destroy does nothing.
 */
package jp.co.cyberagent.android.gpuimage.color;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.FrameBuffer;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.color.yuv.ColorFilter2;
import jp.co.cyberagent.android.gpuimage.color.yuv.NV21Filter;
import jp.co.cyberagent.android.gpuimage.color.yuv.YUV420PFilter;
import jp.co.cyberagent.android.gpuimage.color.yuv.YV12Filter;

public class VPGPUImageEncoder {
    private ColorFilter2 colorFilter = null;
    private FORMAT format;

    private FrameBuffer yuvRenderer = null;
    private byte[] yuvBuffer = null;
    final boolean flipHorizontal;
    private final FloatBuffer vertexBuffer;
    private int width = 0;
    private int bufferSize = 0;

    public VPGPUImageEncoder(FORMAT format)
    {
        flipHorizontal = false;

        switch (format)
        {
            case YUV420P:
                colorFilter = new YUV420PFilter();
                break;
            case YV12:
                colorFilter = new YV12Filter();
                break;
            case NV21:
                colorFilter = new NV21Filter();
                break;
            default:
                throw new RuntimeException("不支持该编码格式!");
        }
        this.format = format;

        vertexBuffer = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    }

    public void init()
    {
        colorFilter.init();
    }

    public void destroy()
    {
        if(colorFilter != null)
        {
            colorFilter.destroy();
            colorFilter = null;
        }
        if(yuvRenderer != null)
        {
            yuvRenderer.release();
            yuvRenderer = null;
        }
    }

    public enum FORMAT
    {
        YUV420P,
        YV12,
        NV21
    }

    public synchronized void setSize(int width, int height)
    {
        // The width must be even for NV21 and a multiple of 8 for the other formats. Otherwise a
        // RuntimeException reports the required multiple and the size given. For example, width
        // 636 passes for NV21 but fails for YUV420P, because 636 % 8 = 4.
        if((format==FORMAT.NV21 && width%2!=0) || (format!=FORMAT.NV21 && width%8!=0))
            throw new RuntimeException("尺寸必须是"+ ((format==FORMAT.NV21)?2:8) +"的倍数！("+width+","+height+")");

        // A 4:2:0 frame holds width*height*3/2 bytes. At four bytes per RGBA output pixel and the
        // same width, that comes to height*3/8 rows, which matches the 3/8 band the NV21 and
        // YUV420P shaders draw into. Integer division truncates: height 480 gives 180 and height
        // 100 gives 37.
        int bufferHeight = height*3/8;

        this.width = width;
        this.bufferSize = bufferHeight;
        // Any byte buffer held for the previous dimensions is dropped here.
        yuvBuffer = null;

        colorFilter.setSize(width, height);
    }
}
