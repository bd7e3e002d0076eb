/*
 * Feeds raw YUV frames into a VPGPUImageYUVDecoder and lets callers draw the result into a
 * FrameBuffer. The constructor creates one decoder, and every call uses it until release. decode
 * passes the pixel buffer on through loadFrame, and decodeToTexture calls the decoder's draw with
 * the caller's frame buffer, vertex buffer and texture coordinate buffer.
 */
package jp.co.cyberagent.android.gpuimage.color;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.FrameBuffer;
import jp.co.cyberagent.android.gpuimage.color.decoder.VPGPUImageYUVDecoder;

public class ColorDecoder {
    private VPGPUImageYUVDecoder decoder = null;

    public ColorDecoder()
    {
        decoder = new VPGPUImageYUVDecoder();
    }

    public void release()
    {
        decoder.release();
    }

    public void decodeToTexture(FrameBuffer fbo, FloatBuffer vertexBuffer, FloatBuffer textureBuffer)
    {
        decoder.draw(fbo, vertexBuffer, textureBuffer);
    }

    /**
     * Only YUV420P and NV21 are mapped onto the decoder's own FORMAT enum. Any other
     * VPGPUImageColorFormat value throws a RuntimeException saying the data format is not
     * supported, and nothing reaches the decoder.
     */
    public void decode(ByteBuffer dataBuffer, int width, int height, VPGPUImageColorFormat.Format format)
    {
        switch (format)
        {
            case YUV420P:
                decoder.loadFrame(dataBuffer, width, height, VPGPUImageYUVDecoder.FORMAT.YUV420P);
                break;
            case NV21:
                decoder.loadFrame(dataBuffer, width, height, VPGPUImageYUVDecoder.FORMAT.NV21);
                break;
            default:
                throw new RuntimeException("不支持的数据格式!");
        }
    }
}
