/*
 * Range picker for integers between two limits read from layout attributes. Two Thumb objects hold
 * the values, and setValue clamps each one against the scale and against the other thumb. The view
 * maps values to x positions and back across a track that is inset by the thumb radius on each
 * side. ACTION_DOWN chooses a thumb; then every down or move sets that thumb from the finger's x
 * and tells the listener only when its value changed.
 */
package com.solnolio.scaseeder.multislider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solnolio.scaseeder.R;

/**
 * A horizontal range slider with two thumbs over the layout's scaleMin to scaleMax: thumb 0 holds
 * the lower bound and thumb 1 the upper, and neither passes the other. A touch drags the thumb
 * nearer to the finger.
 */
public class MultiSlider extends View {

    private static final int TRACK_COLOR = 0xFFBDBDBD;
    private static final int RANGE_COLOR = 0xFF2E7D32;
    private static final int THUMB_COLOR = 0xFF424242;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int min;
    private final int max;
    private final Thumb[] thumbs;
    private SimpleChangeListener listener;
    /**
     * Index of the thumb chosen on ACTION_DOWN; every move keeps using it until the next down.
     */
    private int dragged;

    public interface SimpleChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public class Thumb {
        private final int index;
        private int value;

        Thumb(int index, int value) {
            this.index = index;
            this.value = value;
        }

        /**
         * Moves the thumb to value, kept within the scale and on its own side of the other thumb.
         */
        public void setValue(int value) {
            // Thumb 0 ranges from min up to thumb 1, and thumb 1 from thumb 0 up to max, so the
            // two can meet but not cross. For example, on a 0..100 scale with thumb 1 at 60,
            // setting thumb 0 to 80 leaves it at 60.
            int low = index == 0 ? min : thumbs[0].value;
            int high = index == 0 ? thumbs[1].value : max;
            this.value = Math.max(low, Math.min(high, value));
            invalidate();
        }
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiSlider);
        min = a.getInt(R.styleable.MultiSlider_scaleMin, 0);
        max = a.getInt(R.styleable.MultiSlider_scaleMax, 100);
        a.recycle();
        // Thumbs start at the two ends of the scale. Both must exist before any setValue, which
        // reads thumbs[0] and thumbs[1].
        thumbs = new Thumb[]{new Thumb(0, min), new Thumb(1, max)};
    }

    public Thumb getThumb(int index) {
        return thumbs[index];
    }

    public void setOnThumbValueChangeListener(SimpleChangeListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        // The radius follows the view's height, and the track's ends are moved in by this much on
        // each side.
        return getHeight() / 3f;
    }

    private float positionOf(int value) {
        float left = thumbRadius();
        // Linear map from value to x. With width 300 and height 60 the radius is 20, so min sits
        // at x 20 and max at 280; on a 0..100 scale, 50 sits at 20 + 260 * 50 / 100 = 150.
        return left + (getWidth() - 2 * left) * (value - min) / (max - min);
    }

    private int valueAt(float x) {
        float left = thumbRadius();
        // The rounded inverse of positionOf. With the same sizes, x 150 gives 50 and x 290 gives
        // 103.8, rounded to 104, which setValue then clamps to 100.
        return min + Math.round((x - left) / (getWidth() - 2 * left) * (max - min));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb whose position is nearer x moves, and an equal distance goes to thumb
                // 0. For example, with thumbs at x 100 and 200, a touch at 150 is 50 from each, so
                // thumb 0 moves.
                float lower = positionOf(thumbs[0].value);
                float upper = positionOf(thumbs[1].value);
                // Thumbs on one spot: the finger's side decides which one moves.
                dragged = Math.abs(upper - x) < Math.abs(lower - x) || (lower == upper && x > upper) ? 1 : 0;
                // fall through: the thumb goes to the finger
            case MotionEvent.ACTION_MOVE:
                Thumb thumb = thumbs[dragged];
                int old = thumb.value;
                thumb.setValue(valueAt(x));
                // The value is compared with its value before setValue, so a move that clamps back
                // to the same value sends nothing.
                if (thumb.value != old && listener != null) {
                    listener.onValueChanged(this, thumb, dragged, thumb.value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel are consumed without change; the thumb stays where the last move
                // put it.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float radius = thumbRadius();
        float lower = positionOf(thumbs[0].value);
        float upper = positionOf(thumbs[1].value);
        paint.setStrokeWidth(radius / 2);
        paint.setColor(TRACK_COLOR);
        canvas.drawLine(radius, cy, getWidth() - radius, cy, paint);
        paint.setColor(RANGE_COLOR);
        // The coloured segment between the thumbs is drawn over the grey track, then both thumbs
        // are drawn over it.
        canvas.drawLine(lower, cy, upper, cy, paint);
        paint.setColor(THUMB_COLOR);
        canvas.drawCircle(lower, cy, radius, paint);
        canvas.drawCircle(upper, cy, radius, paint);
    }
}
