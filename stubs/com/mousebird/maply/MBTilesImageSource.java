/* Stand-in for WhirlyGlobe-Maply's MBTilesImageSource (a renderer, not served by any registry). */
package com.mousebird.maply;

public class MBTilesImageSource {

    public MBTilesImageSource(MBTiles mbtiles) {
    }
}
