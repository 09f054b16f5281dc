/* Stand-in for WhirlyGlobe-Maply's ComponentObject (a renderer, not served by any registry): the
 * handle of what one add call put on the globe. */
package com.mousebird.maply;

public class ComponentObject {
}
