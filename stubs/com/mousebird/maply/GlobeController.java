/* Stand-in for WhirlyGlobe-Maply's GlobeController (a renderer, not served by any registry): it keeps
 * the added vectors and turns a tap on its plain view into a selection; nothing is drawn. */
package com.mousebird.maply;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GlobeController extends MaplyBaseController {

    /** Receives the taps and moves of the globe. */
    public interface GestureDelegate {
        void userDidSelect(GlobeController globeControl, SelectedObject[] selObjs,
                           Point2d loc, Point2d screenLoc);

        void globeDidStartMoving(GlobeController globeControl, boolean userMotion);
    }

    public GestureDelegate gestureDelegate;

    /** One entry per addVector call: the same VectorObject may appear more than once. */
    private final List<VectorObject> vectors = new ArrayList<>();

    private float downX, downY;
    private boolean moved;

    GlobeController(Context context) {
        final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        contentView = new View(context);
        contentView.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    moved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!moved && Math.hypot(e.getX() - downX, e.getY() - downY) > slop) {
                        moved = true;
                        if (gestureDelegate != null) {
                            gestureDelegate.globeDidStartMoving(GlobeController.this, true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!moved) {
                        tap(v, e.getX(), e.getY());
                    }
                    break;
            }
            return true;
        });
    }

    /** Maps the view onto longitude -180..180 (x) and latitude 90..-90 (y), then selects. */
    private void tap(View v, float x, float y) {
        // Unlike the real globe, which finds the point under the finger on the drawn sphere, this
        // maps the view linearly. A tap at the centre of a 400x200 view gives lon 0, lat 0, and
        // one at its top-left corner gives lon -180, lat 90.
        if (gestureDelegate == null || v.getWidth() == 0 || v.getHeight() == 0) {
            return;
        }
        double lon = x * 360.0 / v.getWidth() - 180;
        double lat = 90 - y * 180.0 / v.getHeight();
        List<SelectedObject> sel = new ArrayList<>();
        for (VectorObject vec : vectors) {
            if (vec.contains(lon, lat)) {
                sel.add(new SelectedObject(vec));
            }
        }
        gestureDelegate.userDidSelect(this, sel.toArray(new SelectedObject[0]),
                Point2d.FromDegrees(lon, lat), new Point2d(x, y));
    }

    public void setZoomLimits(double minHeight, double maxHeight) {}
    public void addLayer(QuadImageTileLayer layer) {}
    public void animatePositionGeo(double x, double y, double height, double howLong) {}

    public ComponentObject addVector(VectorObject vec, VectorInfo info, ThreadMode mode) {
        vectors.add(vec);
        return new ComponentObject();
    }

    public void changeVectors(ComponentObject comp, VectorInfo info, ThreadMode mode) {}

    public ComponentObject addShapes(List<Shape> shapes, ShapeInfo info, ThreadMode mode) {
        return new ComponentObject();
    }

    public void shutdown() {
        vectors.clear();
        gestureDelegate = null;
    }
}
