/* Stand-in for Crystal Range Seekbar's CrystalRangeSeekbar (not served by any registry): two thumbs
 * whose values are reported as whole numbers. */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends BaseSeekbar {

    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStart = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStart = value;
        return this;
    }

    /** Keeps the listener and tells it the current values at once. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
        notifyChange();
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) { finalValueListener = listener; }

    @Override
    void notifyChange() {
        if (changeListener != null) {
            changeListener.valueChanged(Math.round(minValue), Math.round(maxValue));
        }
    }

    @Override
    void notifyFinal() {
        if (finalValueListener != null) {
            finalValueListener.finalValue(Math.round(minValue), Math.round(maxValue));
        }
    }
}
