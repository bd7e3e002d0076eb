/*
 * Keeps PixelBuffers so releaseAll can tear them down together: each buffer's renderer is
 * destroyed, the buffer drawn and released, and the list emptied.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class PixelBufferPool {
    List<PixelBuffer> buffers = new ArrayList<PixelBuffer>();

    public void releaseAll() {
        for(int i=0; i<buffers.size(); i++){
            PixelBuffer p = buffers.get(i);
            ((BaseRenderer) p.renderer).destroy();
            // Follows destroy because destroy only queues tasks for onDrawFrame, and this calls
            // onDrawFrame once with the buffer's context current before releasing it.
            p.drawAndRelease();
        }
        buffers.clear();
    }

}
