// A small working replacement for the unavailable com.andrognito.patternlockview library: only the
// members this app calls.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots inside the padding, each dot centred in its third of the width and height. A
 * drag through the dots becomes the pattern: a dot is hit within 40% of its cell, and a dot jumped
 * over in a straight line is added on the way. Lifting the finger reports the pattern, which stays
 * drawn (in the colour of the view mode) until clearPattern or the next touch.
 */
public class PatternLockView extends View {

    /**
     * CORRECT is the normal state, WRONG shows a rejected pattern, AUTO_DRAW a pattern drawn for
     * the user; each has its own colour.
     */
    public enum PatternViewMode { CORRECT, AUTO_DRAW, WRONG }

    /**
     * One grid position; there is a single instance per position, from of().
     */
    public static final class Dot {
        private static final Dot[][] DOTS = new Dot[SIZE][SIZE];

        static {
            for (int row = 0; row < SIZE; row++) {
                for (int column = 0; column < SIZE; column++) {
                    DOTS[row][column] = new Dot(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * A row or column outside 0 to 2 throws ArrayIndexOutOfBoundsException in this stub, while
         * the library checks the range and throws IllegalArgumentException.
         */
        public static Dot of(int row, int column) {
            return DOTS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /** row * 3 + column, 0 to 8. */
        public int getId() {
            return row * SIZE + column;
        }
    }

    private static final int SIZE = 3;
    private static final int COLOR_NORMAL = 0xFFBDBDBD;
    private static final int COLOR_CORRECT = 0xFF00C853;
    private static final int COLOR_AUTO_DRAW = 0xFF2196F3;
    private static final int COLOR_WRONG = 0xFFF44336;

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final ArrayList<Dot> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternViewMode viewMode = PatternViewMode.CORRECT;
    private boolean inputEnabled = true;
    private boolean drawing;
    private float touchX;
    private float touchY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        // The attributes only reach View here; the library reads its dot count, colours and sizes
        // from them, while this stub always keeps 3 dots and fixed colours.
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public PatternViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(PatternViewMode viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    /** While disabled, touches are ignored and the drawn pattern stays as it is. */
    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    /** Removes the pattern, goes back to CORRECT and tells the listeners onCleared. */
    public void clearPattern() {
        pattern.clear();
        drawing = false;
        viewMode = PatternViewMode.CORRECT;
        invalidate();
        for (PatternLockViewListener listener : listeners) listener.onCleared();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square where a side is not fixed; an unspecified side follows the other one.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.UNSPECIFIED) width = height;
        if (heightMode == MeasureSpec.UNSPECIFIED) height = width;
        int side = Math.min(width, height);
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? width : side,
                heightMode == MeasureSpec.EXACTLY ? height : side);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture replaces whatever pattern is still shown.
                pattern.clear();
                viewMode = PatternViewMode.CORRECT;
                drawing = true;
                hitAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    hitAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                hitAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!pattern.isEmpty()) {
                    List<Dot> result = new ArrayList<>(pattern);
                    for (PatternLockViewListener listener : listeners) listener.onComplete(result);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void hitAt(float x, float y) {
        touchX = x;
        touchY = y;
        int column = (int) Math.floor((x - getPaddingLeft()) / cellWidth());
        int row = (int) Math.floor((y - getPaddingTop()) / cellHeight());
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) return;
        float hitRadius = Math.min(cellWidth(), cellHeight()) * 0.4f;
        if (Math.hypot(x - centerX(column), y - centerY(row)) > hitRadius) return;
        Dot dot = Dot.of(row, column);
        if (pattern.contains(dot)) return;
        if (!pattern.isEmpty()) {
            // Jumping over a dot in a straight line (e.g. 0 to 2, or 0 to 8) takes it along.
            Dot last = pattern.get(pattern.size() - 1);
            int dRow = row - last.getRow();
            int dColumn = column - last.getColumn();
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                Dot middle = Dot.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
                if (!pattern.contains(middle)) addDot(middle);
            }
        }
        addDot(dot);
    }

    private void addDot(Dot dot) {
        pattern.add(dot);
        if (pattern.size() == 1) {
            for (PatternLockViewListener listener : listeners) listener.onStarted();
        }
        List<Dot> progress = new ArrayList<>(pattern);
        for (PatternLockViewListener listener : listeners) listener.onProgress(progress);
    }

    private int modeColor() {
        switch (viewMode) {
            case WRONG:
                return COLOR_WRONG;
            case AUTO_DRAW:
                return COLOR_AUTO_DRAW;
            default:
                return COLOR_CORRECT;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(cellWidth(), cellHeight());
        if (cell <= 0) return;
        int color = modeColor();

        pathPaint.setColor(color);
        pathPaint.setStrokeWidth(cell * 0.06f);
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1);
            Dot to = pattern.get(i);
            canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
                    centerX(to.getColumn()), centerY(to.getRow()), pathPaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), touchX, touchY, pathPaint);
        }

        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean selected = pattern.contains(Dot.of(row, column));
                dotPaint.setColor(selected ? color : COLOR_NORMAL);
                canvas.drawCircle(centerX(column), centerY(row), cell * (selected ? 0.12f : 0.08f), dotPaint);
            }
        }
    }
}
