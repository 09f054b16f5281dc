/* Stand-in for WhirlyGlobe-Maply's MBTiles (a renderer, not served by any registry): nothing is read. */
package com.mousebird.maply;

import java.io.File;

public class MBTiles {

    public MBTiles(File file) {
    }
}
