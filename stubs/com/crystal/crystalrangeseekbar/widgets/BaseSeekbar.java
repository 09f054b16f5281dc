/* Stand-in for Crystal Range Seekbar (not served by any registry): the drawing and touch shared by
 * CrystalSeekbar (one thumb, minValue) and CrystalRangeSeekbar (two thumbs). The range comes from the
 * layout's app:min_value and app:max_value (declared in res/values/attrs_crystal.xml). */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

abstract class BaseSeekbar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 8 * getResources().getDisplayMetrics().density;
    private final boolean range;
    private final float min, max;
    float minValue, maxValue, minStart, maxStart;
    private int barColor = Color.LTGRAY, barHighlightColor = Color.DKGRAY;
    private int leftThumbColor = Color.DKGRAY, leftThumbHighlightColor = Color.BLACK;
    private int rightThumbColor = Color.DKGRAY, rightThumbHighlightColor = Color.BLACK;
    /** The thumb being dragged: 0 none, 1 left (min), 2 right (max). */
    private int pressed;

    BaseSeekbar(Context context, AttributeSet attrs, boolean range) {
        super(context, attrs);
        float lo = 0, hi = 100;
        // Only min_value and max_value are read here, matched by raw attribute name. Crystal Range
        // Seekbar also reads styled attributes such as bar and thumb colours; in this stub,
        // colours come only from the setters and otherwise keep the defaults above.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("min_value".equals(attrs.getAttributeName(i))) {
                lo = Float.parseFloat(attrs.getAttributeValue(i));
            } else if ("max_value".equals(attrs.getAttributeName(i))) {
                hi = Float.parseFloat(attrs.getAttributeValue(i));
            }
        }
        this.range = range;
        min = minValue = minStart = lo;
        max = maxValue = maxStart = hi;
    }

    /** Tells the change listener the current values. */
    abstract void notifyChange();

    /** Tells the final-value listener the current values. */
    abstract void notifyFinal();

    /** Moves the thumbs to the start values and reports them. */
    public void apply() {
        minValue = Math.max(min, Math.min(range ? maxStart : max, minStart));
        maxValue = Math.min(max, Math.max(minValue, maxStart));
        invalidate();
        notifyChange();
    }

    public void setBarColor(int color) { barColor = color; invalidate(); }
    public void setBarHighlightColor(int color) { barHighlightColor = color; invalidate(); }
    public void setLeftThumbColor(int color) { leftThumbColor = color; invalidate(); }
    public void setLeftThumbHighlightColor(int color) { leftThumbHighlightColor = color; invalidate(); }
    public void setRightThumbColor(int color) { rightThumbColor = color; invalidate(); }
    public void setRightThumbHighlightColor(int color) { rightThumbHighlightColor = color; invalidate(); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                resolveSize((int) (4 * radius), heightSpec));
    }

    private float xOf(float value) {
        return radius + (value - min) / (max - min) * (getWidth() - 2 * radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(barColor);
        canvas.drawLine(radius, cy, getWidth() - radius, cy, paint);
        paint.setColor(barHighlightColor);
        canvas.drawLine(range ? xOf(minValue) : radius, cy, xOf(range ? maxValue : minValue), cy, paint);
        paint.setColor(pressed == 1 ? leftThumbHighlightColor : leftThumbColor);
        // Thumbs are always plain filled circles in this stub, while the library can also draw
        // thumb images given in its attributes.
        canvas.drawCircle(xOf(minValue), cy, radius, paint);
        if (range) {
            paint.setColor(pressed == 2 ? rightThumbHighlightColor : rightThumbColor);
            canvas.drawCircle(xOf(maxValue), cy, radius, paint);
        }
    }

    /** Drags the nearer thumb: change reported while moving, final value on release. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) {
            return false;
        }
        float f = (e.getX() - radius) / Math.max(1, getWidth() - 2 * radius);
        float v = min + (max - min) * Math.max(0, Math.min(1, f));
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = range && Math.abs(v - maxValue) < Math.abs(v - minValue) ? 2 : 1;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (pressed == 0) {
            return true;
        }
        if (action != MotionEvent.ACTION_CANCEL) {
            if (pressed == 1) {
                minValue = range ? Math.min(v, maxValue) : v;
            } else {
                maxValue = Math.max(v, minValue);
            }
            notifyChange();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pressed = 0;
            notifyFinal();
        }
        invalidate();
        return true;
    }
}
