/*
 * Stand-in for the circleprogress library's DialProgress (com.littlejie.circleprogress), which no
 * registry serves: a plain dial drawn on a canvas with the members the massager screen calls.
 */
package com.littlejie.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A 270-degree dial whose arc and centre number show the value (0 to the maximum, 40 for the
 * massager's levels). With setDial(true) tick marks are drawn around it.
 */
public class DialProgress extends View {
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private static final int TICKS = 40;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mMaxValue = 40;
    private float mValue = 0;
    private boolean mDial = false;

    public DialProgress(Context context) {
        this(context, null);
    }

    public DialProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(10 * density);
        mTrackPaint.setColor(0xFF546E7A);
        mValuePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setStrokeWidth(10 * density);
        mValuePaint.setColor(0xFF4FC3F7);
        mTickPaint.setColor(Color.WHITE);
        mTickPaint.setStrokeWidth(1 * density);
    }

    /**
     * Whether tick marks are drawn around the dial.
     */
    public void setDial(boolean dial) {
        mDial = dial;
        invalidate();
    }

    /**
     * Moves the dial to this value, kept within 0 and the maximum.
     */
    public void setValue(float value) {
        mValue = Math.max(0, Math.min(mMaxValue, value));
        setContentDescription(String.valueOf((int) mValue));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = mTrackPaint.getStrokeWidth() * 2;
        float size = Math.min(getWidth(), getHeight());
        mRect.set(pad, pad, size - pad, size - pad);
        canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE, false, mTrackPaint);
        canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE * mValue / mMaxValue, false, mValuePaint);
        if (mDial) {
            float cx = size / 2, r = size / 2 - pad / 4;
            for (int i = 0; i <= TICKS; i++) {
                double a = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / TICKS);
                float inner = r - pad / 3;
                canvas.drawLine(cx + (float) Math.cos(a) * inner, cx + (float) Math.sin(a) * inner,
                        cx + (float) Math.cos(a) * r, cx + (float) Math.sin(a) * r, mTickPaint);
            }
        }
    }
}
