/* Stand-in for WhirlyGlobe-Maply's QuadImageTileLayer (a renderer, not served by any registry): the
 * base layer of tiles; nothing is loaded or drawn. */
package com.mousebird.maply;

public class QuadImageTileLayer {

    public QuadImageTileLayer(MaplyBaseController control, SphericalMercatorCoordSystem coordSys,
                              MBTilesImageSource tileSource) {
    }

    public void setColor(int color) {}
    public void setDrawPriority(int drawPriority) {}
    public void setImageDepth(int imageDepth) {}
    public void setSingleLevelLoading(boolean singleLevelLoading) {}
    public void setUseTargetZoomLevel(boolean useTargetZoomLevel) {}
    public void setCoverPoles(boolean coverPoles) {}
    public void setHandleEdges(boolean handleEdges) {}
}
