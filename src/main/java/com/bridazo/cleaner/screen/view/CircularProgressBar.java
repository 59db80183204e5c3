package com.bridazo.cleaner.screen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring: a faint track of the full circle and, over it, an arc from the top clockwise covering
 * progress percent (0-100), both progressWidth pixels wide in progressColor.
 */
public class CircularProgressBar extends View {
    private static final int DEFAULT_COLOR = Color.WHITE;
    private static final int DEFAULT_WIDTH = 10;
    // Alpha of the track relative to the progress colour.
    private static final int TRACK_ALPHA = 0x33;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so that onDraw allocates nothing.
     */
    private final RectF oval = new RectF();

    private int progress = 0;
    private int progressColor = DEFAULT_COLOR;
    private int progressWidth = DEFAULT_WIDTH;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        // Only the arc gets round ends; the track is a closed circle and has no ends.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        updatePaints();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside 0-100 are clamped, so a reading above 100 (e.g. a temperature) draws a full
     * ring.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        updatePaints();
        invalidate();
    }

    public int getProgressWidth() {
        return progressWidth;
    }

    /**
     * Width of the ring in pixels.
     */
    public void setProgressWidth(int progressWidth) {
        // Negative widths become 0, so the radius never exceeds half the square.
        this.progressWidth = Math.max(0, progressWidth);
        updatePaints();
        invalidate();
    }

    private void updatePaints() {
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(progressWidth);
        // The track keeps the RGB of progressColor but takes TRACK_ALPHA in place of its alpha, so
        // it looks the same faint shade whatever alpha the progress colour has.
        trackPaint.setColor(Color.argb(TRACK_ALPHA, Color.red(progressColor),
                Color.green(progressColor), Color.blue(progressColor)));
        trackPaint.setStrokeWidth(progressWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // The largest centred square, inset by half the stroke so the ring stays inside the view.
        float size = Math.min(right - left, bottom - top);
        if (size <= 0) {
            return;
        }
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        // Half the square minus half the stroke: a 100 px square with width 10 gives radius 45, so
        // the stroke's outer edge reaches 50, the square's edge.
        float radius = (size - progressWidth) / 2f;
        // A stroke as wide as the square or wider leaves no ring to draw.
        if (radius <= 0) {
            return;
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(oval, trackPaint);
        // At 0 only the track is drawn.
        if (progress > 0) {
            // -90 degrees is twelve o'clock, and the sweep is proportional: 25 sweeps 90 degrees
            // clockwise.
            canvas.drawArc(oval, -90f, 360f * progress / 100f, false, progressPaint);
        }
    }
}
