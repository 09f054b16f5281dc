/* Stand-in for WhirlyGlobe-Maply's GlobeMapFragment (a 3-D renderer, not served by any registry):
 * a plain fragment whose controller shows an empty view and reports taps; nothing is drawn. */
package com.mousebird.maply;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GlobeMapFragment extends Fragment implements GlobeController.GestureDelegate {

    public enum MapDisplayType { Globe }

    protected MaplyBaseController baseControl;
    protected GlobeController globeControl;

    /** Builds the controller and calls controlHasStarted once its view exists. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        globeControl = new GlobeController(getActivity());
        baseControl = globeControl;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getActivity() != null && globeControl != null) {
                controlHasStarted();
            }
        });
        return baseControl.getContentView();
    }

    protected MapDisplayType chooseDisplayType() { return MapDisplayType.Globe; }

    protected void controlHasStarted() {}

    @Override
    public void userDidSelect(GlobeController globeControl, SelectedObject[] selObjs,
                              Point2d loc, Point2d screenLoc) {}

    @Override
    public void globeDidStartMoving(GlobeController globeControl, boolean userMotion) {}
}
