/* Stand-in for WhirlyGlobe-Maply's MaplyBaseController (a renderer, not served by any registry). */
package com.mousebird.maply;

import android.view.View;

public class MaplyBaseController {

    public enum ThreadMode { ThreadCurrent }

    protected View contentView;

    public View getContentView() {
        return contentView;
    }
}
