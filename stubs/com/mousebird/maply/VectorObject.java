/* Stand-in for WhirlyGlobe-Maply's VectorObject (a renderer, not served by any registry): a GeoJSON
 * Polygon or MultiPolygon feature, kept as rings of longitude/latitude in degrees. */
package com.mousebird.maply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VectorObject {

    public boolean selectable;

    private final List<double[][]> rings = new ArrayList<>();
    private AttrDictionary attributes = new AttrDictionary(new JSONObject());

    /** Reads a GeoJSON Feature with a Polygon or MultiPolygon geometry; false for anything else. */
    public boolean fromGeoJSON(String json) {
        try {
            JSONObject feature = new JSONObject(json);
            JSONObject geometry = feature.getJSONObject("geometry");
            String type = geometry.getString("type");
            // The real fromGeoJSON also reads point and line geometries, but this one returns
            // false for them.
            if (!"Feature".equals(feature.optString("type"))
                    || !("Polygon".equals(type) || "MultiPolygon".equals(type))) {
                return false;
            }
            JSONArray coords = geometry.getJSONArray("coordinates");
            JSONArray polygons = "Polygon".equals(type) ? new JSONArray().put(coords) : coords;
            List<double[][]> read = new ArrayList<>();
            for (int p = 0; p < polygons.length(); p++) {
                for (int r = 0; r < polygons.getJSONArray(p).length(); r++) {
                    JSONArray ring = polygons.getJSONArray(p).getJSONArray(r);
                    double[][] pts = new double[ring.length()][];
                    for (int i = 0; i < pts.length; i++) {
                        JSONArray pt = ring.getJSONArray(i);
                        pts[i] = new double[]{pt.getDouble(0), pt.getDouble(1)};
                    }
                    read.add(pts);
                }
            }
            JSONObject props = feature.optJSONObject("properties");
            rings.addAll(read);
            attributes = new AttrDictionary(props != null ? props : new JSONObject());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public AttrDictionary getAttributes() {
        return attributes;
    }

    /** Even-odd test over every ring, so holes are left out. */
    boolean contains(double lon, double lat) {
        boolean in = false;
        for (double[][] ring : rings) {
            for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                if ((ring[i][1] > lat) != (ring[j][1] > lat) && lon < (ring[j][0] - ring[i][0])
                        * (lat - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
                    in = !in;
                }
            }
        }
        return in;
    }
}
