package com.zalleria.alo.graphic.blur;

/**
 * Parameters of a blur: the size of the result and the blur radius in pixels.
 */
public class BlurFactor {
    public int width;
    public int height;
    public int radius;
}
