/* Stand-in for WhirlyGlobe-Maply's SelectedObject (a renderer, not served by any registry). */
package com.mousebird.maply;

public class SelectedObject {

    public Object selObj;

    SelectedObject(Object selObj) {
        this.selObj = selObj;
    }
}
