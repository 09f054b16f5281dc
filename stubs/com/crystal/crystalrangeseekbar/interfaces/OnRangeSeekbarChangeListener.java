/* Stand-in for Crystal Range Seekbar's OnRangeSeekbarChangeListener (not served by any registry). */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {

    void valueChanged(Number minValue, Number maxValue);
}
