/*
 * Serializable crop and transform settings that a FrameRenderer reads and edits in place.
 */
package com.dradetia.wigglegram.renderer;

import java.io.Serializable;

public class FrameRendererParams implements Serializable {

    public float centerX;
    public float centerY;
    public int rotation;
    public float scale;
    public float[][] warpOffsets;
    public boolean horizontalFlip;

}
