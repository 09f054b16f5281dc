/* Stand-in for WhirlyGlobe-Maply's VectorInfo (a renderer, not served by any registry): the style of
 * vectors; only the colour is kept, nothing is drawn. */
package com.mousebird.maply;

public class VectorInfo {

    private int color;

    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setLineWidth(float lineWidth) {}
    public void setFilled(boolean filled) {}
    public void setDrawPriority(int drawPriority) {}
}
