/*
 * Stand-in for the Tencent AV SDK's context (com.tencent.av.sdk.AVContext): takes the renderer
 * manager, which the stand-in does not use.
 */
package com.tencent.av.sdk;

import com.tencent.av.opengl.GraphicRendererMgr;

public class AVContext {
    public void setRenderMgr(GraphicRendererMgr renderMgr) {
    }
}
