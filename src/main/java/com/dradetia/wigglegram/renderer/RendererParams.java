/*
 * Serializable output size, frame paths, frame interval and frame settings for one file render.
 */
package com.dradetia.wigglegram.renderer;

import java.io.Serializable;

public class RendererParams implements Serializable {

    public int outputWidth;
    public int outputHeight;
    public String[] framePaths;
    public int interval;
    public FrameRendererParams frameParams;

}
