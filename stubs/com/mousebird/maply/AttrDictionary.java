/* Stand-in for WhirlyGlobe-Maply's AttrDictionary (a renderer, not served by any registry): the
 * properties of a GeoJSON feature. */
package com.mousebird.maply;

import org.json.JSONObject;

public class AttrDictionary {

    private final JSONObject props;

    AttrDictionary(JSONObject props) {
        this.props = props;
    }

    /** The property as text, null when absent. */
    public String getString(String key) {
        return props.isNull(key) ? null : props.optString(key);
    }
}
