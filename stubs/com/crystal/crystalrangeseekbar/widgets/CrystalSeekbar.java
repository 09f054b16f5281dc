/* Stand-in for Crystal Range Seekbar's CrystalSeekbar (not served by any registry): one thumb whose
 * value is reported as a whole number. */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;

public class CrystalSeekbar extends BaseSeekbar {

    private OnSeekbarChangeListener changeListener;
    private OnSeekbarFinalValueListener finalValueListener;

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, false);
    }

    public CrystalSeekbar setMinStartValue(float value) {
        minStart = value;
        return this;
    }

    /** Keeps the listener and tells it the current value at once. */
    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        changeListener = listener;
        notifyChange();
    }

    public void setOnSeekbarFinalValueListener(OnSeekbarFinalValueListener listener) { finalValueListener = listener; }

    @Override
    void notifyChange() {
        if (changeListener != null) {
            changeListener.valueChanged(Math.round(minValue));
        }
    }

    @Override
    void notifyFinal() {
        if (finalValueListener != null) {
            finalValueListener.finalValue(Math.round(minValue));
        }
    }
}
