/* Stand-in for WhirlyGlobe-Maply's ShapeSphere (a renderer, not served by any registry). */
package com.mousebird.maply;

public class ShapeSphere extends Shape {

    public void setLoc(Point2d loc) {}
    public void setRadius(float radius) {}
}
