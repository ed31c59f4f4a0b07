// Stand-in for the crystalrangeseekbar library (not served by any registry here): a View with two
// thumbs over a 0..100 bar; the user drags the nearer thumb and the listener gets the whole-number range.
// Only what menu_cliente and ricerca call: setMinStartValue, setMaxStartValue, apply, the listener.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {
    /**
     * The bounds are fixed at 0..100 here; the library lets setMinValue and setMaxValue change
     * them.
     */
    private static final int MIN = 0, MAX = 100;
    private float startMin = MIN, startMax = MAX;
    private int selMin = MIN, selMax = MAX;
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public CrystalRangeSeekbar(Context context) { this(context, null); }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 10 * context.getResources().getDisplayMetrics().density;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) { startMin = value; return this; }

    public CrystalRangeSeekbar setMaxStartValue(float value) { startMax = value; return this; }

    // The start values take effect here.
    public void apply() {
        selMin = clamp(Math.round(Math.min(startMin, startMax)));
        selMax = clamp(Math.round(Math.max(startMin, startMax)));
        invalidate();
        notifyListener();
    }

    // The listener hears the current range at once, then every change.
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener l) {
        listener = l;
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) listener.valueChanged(selMin, selMax);
    }

    private int clamp(int v) { return Math.max(MIN, Math.min(MAX, v)); }

    private float xOf(int v) { return radius + (getWidth() - 2 * radius) * (v - MIN) / (MAX - MIN); }

    private int valueAt(float x) {
        float w = Math.max(1, getWidth() - 2 * radius);
        return clamp(Math.round(MIN + (x - radius) / w * (MAX - MIN)));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                resolveSize((int) (radius * 3), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(Color.rgb(0, 150, 136));
        canvas.drawLine(xOf(selMin), y, xOf(selMax), y, paint);
        canvas.drawCircle(xOf(selMin), y, radius, paint);
        canvas.drawCircle(xOf(selMax), y, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int v = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = Math.abs(v - selMin) < Math.abs(v - selMax) || (v < selMin);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touched place moves the thumb at once
            case MotionEvent.ACTION_MOVE:
                int oldMin = selMin, oldMax = selMax;
                if (draggingMin) selMin = Math.min(v, selMax); else selMax = Math.max(v, selMin);
                if (oldMin != selMin || oldMax != selMax) { invalidate(); notifyListener(); }
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
        }
        return true;
    }
}
