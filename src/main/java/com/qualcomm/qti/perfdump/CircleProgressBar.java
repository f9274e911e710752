/*
 * Draws a round timer view whose outer arc fills with the seconds of the current minute and whose
 * centre shows the minutes as text. setTotalSeconds splits a second count into minutes and seconds
 * and calls invalidate(). onDraw works out the arc bounds, colour, text size and baseline on its
 * first call only, then draws the arc and the label from that state. A touch release calls the
 * listener kept by setOnClickListener instead of View's own click handling.
 */
package com.qualcomm.qti.perfdump;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

//A circle progress bar with timer text inside
public class CircleProgressBar extends View {
    /**
     * Seconds within the current minute (0 to 59); onDraw turns each one into 6 degrees of arc.
     */
    private int seconds = 0;
    private int minutes = 0;
    private int mCircleLineStrokeWidth = 12;
    private int mTextLineStrokeWidth = 6;

    private String textMinutes;
    private int mTextSize;
    private int mTextBaseline;
    private int WHITE;

    /**
     * Set by the first onDraw. Sizes come from the width and height at that moment and are not
     * worked out again later.
     */
    private boolean initialized = false;
    private boolean isRecording = false;

    private final RectF mRectF = new RectF();
    private final Paint mPaint = new Paint();

    private View.OnClickListener mClickListener;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!initialized) {
            int surfaceWidth = getWidth();
            int surfaceHeight = getHeight();
            int borderWidth = 6;

            // The 12 px arc stroke is centred on the oval's edge, so it reaches 6 px outward; a 6
            // px inset keeps it inside the view.
            mRectF.left = borderWidth;
            mRectF.top = borderWidth;
            mRectF.right = surfaceWidth - borderWidth;
            mRectF.bottom = surfaceHeight - borderWidth;

            WHITE = Color.parseColor(getResources().getString(R.color.white));
            mPaint.setColor(WHITE);
            mPaint.setAntiAlias(true);

            // Text height is half the view width, so a 200 px wide view gets 100 px digits.
            mTextSize = surfaceWidth / 2;
            mPaint.setTextSize(mTextSize);
            Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
            // Centres the text vertically: fontMetrics.top is negative, so with rect top 6, bottom
            // 194, metrics top -95 and bottom 25, the baseline is (200 - 25 + 95) / 2 = 135.
            mTextBaseline = (int) (mRectF.bottom + mRectF.top
                    - fontMetrics.bottom - fontMetrics.top) / 2;

            initialized = true;
        }


        if (isRecording) {
            //draw a circle line
            mPaint.setStrokeWidth(mCircleLineStrokeWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            // Starts at 12 o'clock (-90) and sweeps clockwise 6 degrees per second, so 15 s draws
            // a quarter circle and 59 s almost a full ring.
            canvas.drawArc(mRectF, -90, seconds * 6, false, mPaint);
        }

        //display minutes text
        mPaint.setStrokeWidth(mTextLineStrokeWidth);
        mPaint.setTextSize(mTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.FILL);


        if (isRecording) {
            // At least two digits, so 5 minutes shows "05" and 125 minutes shows "125".
            textMinutes = String.format("%02d", minutes);
        } else {
            //when not recording, display "----"
            textMinutes = "----";
        }

        canvas.drawText(textMinutes, mRectF.centerX(), mTextBaseline, mPaint);
    }

    /**
     * A negative value switches to the dash label and keeps the old minutes and seconds. For 135,
     * minutes is 2 and seconds is 15, giving "02" and a 90 degree arc.
     */
    public void setTotalSeconds(int totalSeconds) {
        if (totalSeconds < 0) {
            //when value < 0, display "----" only
            isRecording = false;
        } else {
            isRecording = true;
            minutes = totalSeconds / 60;
            seconds = totalSeconds % 60;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only ACTION_UP calls the listener. Returning true for every action, including
        // ACTION_DOWN, keeps the gesture's later events coming to this view.
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
                mClickListener.onClick(this);
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Does not call super, so View's built-in click dispatch never gets this listener;
        // onTouchEvent calls it directly.
        mClickListener = listener;
    }
}
