/* Stand-in for Crystal Range Seekbar's OnSeekbarFinalValueListener (not served by any registry). */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarFinalValueListener {

    void finalValue(Number value);
}
