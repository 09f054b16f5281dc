/* Stand-in for WhirlyGlobe-Maply's SphericalMercatorCoordSystem (a renderer, not served by any registry). */
package com.mousebird.maply;

public class SphericalMercatorCoordSystem {
}
