/* Stand-in for Crystal Range Seekbar's OnRangeSeekbarFinalValueListener (not served by any registry). */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {

    void finalValue(Number minValue, Number maxValue);
}
