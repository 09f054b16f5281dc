/* Stand-in for Crystal Range Seekbar's OnSeekbarChangeListener (not served by any registry). */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {

    void valueChanged(Number value);
}
