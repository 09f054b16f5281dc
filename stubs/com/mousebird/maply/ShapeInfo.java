/* Stand-in for WhirlyGlobe-Maply's ShapeInfo (a renderer, not served by any registry): nothing is drawn. */
package com.mousebird.maply;

public class ShapeInfo {

    public void setColor(float r, float g, float b, float a) {}
    public void setDrawPriority(int drawPriority) {}
}
