/*
 * Draws a task's progress as a grey full ring with a blue arc over it. The stroke width and inset
 * scale with the view's smaller side, and setProgress clamps the value and triggers a redraw.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A task's progress in ProgressInfoActivity: a ring that fills clockwise from the top, 0..100. */
public class CircleProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        // The value is clamped to 0..100, so 150 becomes 100 and -5 becomes 0, and the sweep below
        // never passes a full turn.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In an 80x80 view the stroke is 10 and the oval runs from 10 to 70. The stroke is centred
        // on the oval's edge, so this leaves a 5-pixel margin.
        float stroke = Math.min(getWidth(), getHeight()) / 8f;
        mPaint.setStrokeWidth(stroke);
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(Color.rgb(0, 90, 200));
        // The sweep starts at -90 degrees, which is the top of the ring. Progress 25 gives
        // 360*25/100 = 90 degrees, ending at three o'clock.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
    }
}
