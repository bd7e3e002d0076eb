/*
 * Stand-in for the Tencent AV SDK's renderer manager (com.tencent.av.opengl.GraphicRendererMgr): the
 * one instance the app hands to AVContext.setRenderMgr. The stand-in renders nothing.
 */
package com.tencent.av.opengl;

public class GraphicRendererMgr {
    private static final GraphicRendererMgr INSTANCE = new GraphicRendererMgr();

    public static GraphicRendererMgr getInstance() {
        return INSTANCE;
    }
}
