/* Stand-in for WhirlyGlobe-Maply's Shape (a renderer, not served by any registry). */
package com.mousebird.maply;

public class Shape {
}
