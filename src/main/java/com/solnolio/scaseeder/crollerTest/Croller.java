package com.solnolio.scaseeder.crollerTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round knob turned by touch, with progress from 0 to MAX. The mode array gives one mark per
 * entry round the dial, clockwise from the bottom at equal angles; entries of 1 are drawn, 0 are
 * left out. The knob turns over the arc from the first drawn mark to the last.
 */
public class Croller extends View {

    public static final int MAX = 50;

    private static final int KNOB_COLOR = 0xFF424242;
    private static final int MARK_COLOR = 0xFFBDBDBD;
    private static final int PROGRESS_COLOR = 0xFF2E7D32;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] modeArray = new int[0];
    private int progress = 0;
    private OnCrollerChangeListener listener;

    public Croller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModeArray(int[] modeArray) {
        this.modeArray = modeArray;
        invalidate();
    }

    public void setOnCrollerChangeListener(OnCrollerChangeListener listener) {
        this.listener = listener;
    }

    private float markAngle(int index) {
        return 360f * index / modeArray.length;
    }

    private float startAngle() {
        int i = 0;
        while (i < modeArray.length - 1 && modeArray[i] != 1) {
            i++;
        }
        return markAngle(i);
    }

    private float endAngle() {
        int i = modeArray.length - 1;
        while (i > 0 && modeArray[i] != 1) {
            i--;
        }
        return markAngle(i);
    }

    /**
     * The progress at a point: its angle round the centre, clockwise from the bottom, on the arc
     * of the drawn marks; a point in the gap takes the nearer end of the arc.
     */
    private int progressAt(float x, float y) {
        float angle = (float) Math.toDegrees(Math.atan2(getWidth() / 2f - x, y - getHeight() / 2f));
        if (angle < 0) {
            angle += 360;
        }
        float start = startAngle();
        float end = endAngle();
        if (angle < start || angle > end) {
            return (angle - end + 360) % 360 < (start - angle + 360) % 360 ? MAX : 0;
        }
        return Math.round((angle - start) / (end - start) * MAX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int newProgress = progressAt(event.getX(), event.getY());
                if (newProgress != progress) {
                    progress = newProgress;
                    invalidate();
                    if (listener != null) {
                        listener.onProgressChanged(this, progress);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setColor(KNOB_COLOR);
        canvas.drawCircle(cx, cy, radius * 0.7f, paint);

        float start = startAngle();
        float progressAngle = start + (endAngle() - start) * progress / MAX;
        for (int i = 0; i < modeArray.length; i++) {
            if (modeArray[i] == 1) {
                double angle = Math.toRadians(markAngle(i));
                paint.setColor(markAngle(i) <= progressAngle ? PROGRESS_COLOR : MARK_COLOR);
                canvas.drawCircle(cx - (float) Math.sin(angle) * radius * 0.85f,
                        cy + (float) Math.cos(angle) * radius * 0.85f, radius * 0.06f, paint);
            }
        }
    }
}
