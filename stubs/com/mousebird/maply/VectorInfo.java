/* Stand-in for WhirlyGlobe-Maply's VectorInfo (a renderer, not served by any registry): the style of
 * vectors; nothing is drawn, so nothing is kept. */
package com.mousebird.maply;

public class VectorInfo {

    public void setColor(int color) {}
    public void setLineWidth(float lineWidth) {}
    public void setFilled(boolean filled) {}
    public void setDrawPriority(int drawPriority) {}
}
