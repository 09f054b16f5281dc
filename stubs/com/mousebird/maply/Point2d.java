/* Stand-in for WhirlyGlobe-Maply's Point2d (a renderer, not served by any registry). */
package com.mousebird.maply;

public class Point2d {

    private final double x, y;

    public Point2d(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** A geographic point in radians from longitude and latitude in degrees. */
    public static Point2d FromDegrees(double lon, double lat) {
        return new Point2d(Math.toRadians(lon), Math.toRadians(lat));
    }
}
