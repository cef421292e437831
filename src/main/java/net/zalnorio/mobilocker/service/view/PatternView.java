package net.zalnorio.mobilocker.service.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The lock screen's pattern grid (size x size cells). A pattern is the cells touched in one
 * stroke; as a string it is their indexes (row * size + column) joined by "-".
 */
public class PatternView extends View {

    public enum DisplayMode {Correct, Wrong}

    public static class Cell {
        public final int row;
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternCleared();

        void onPatternDetected(List<Cell> pattern);
    }

    private final List<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable clearRunnable = this::clearPattern;
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private int size = 3;
    private boolean tactileFeedback;
    private boolean stealth;
    private boolean errorStealth;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** The cells are drawn as plain circles; a bitmap resource is not used. */
    public void setSelectedBitmap(int resId) {
    }

    public void setSize(int size) {
        this.size = size;
        clearPattern();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setInStealthMode(boolean stealth) {
        this.stealth = stealth;
        invalidate();
    }

    public void setInErrorStealthMode(boolean errorStealth) {
        this.errorStealth = errorStealth;
    }

    public void onShow() {
        clearPattern();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public String getPatternString() {
        StringBuilder builder = new StringBuilder();
        for (Cell cell : pattern) {
            if (builder.length() > 0) builder.append('-');
            builder.append(cell.row * size + cell.column);
        }
        return builder.toString();
    }

    public void clearPattern() {
        removeCallbacks(clearRunnable);
        pattern.clear();
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null) listener.onPatternCleared();
    }

    public void clearPattern(long delayMillis) {
        removeCallbacks(clearRunnable);
        postDelayed(clearRunnable, delayMillis);
    }

    public void cancelClearDelay() {
        removeCallbacks(clearRunnable);
    }

    private Cell cellAt(float x, float y) {
        int column = (int) (x * size / Math.max(getWidth(), 1));
        int row = (int) (y * size / Math.max(getHeight(), 1));
        if (row < 0 || column < 0 || row >= size || column >= size) return null;
        for (Cell cell : pattern) {
            if (cell.row == row && cell.column == column) return null;
        }
        return new Cell(row, column);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (listener != null) listener.onPatternStart();
                // fall through: the first touch may already hit a cell
            case MotionEvent.ACTION_MOVE:
                Cell cell = cellAt(event.getX(), event.getY());
                if (cell != null) {
                    pattern.add(cell);
                    if (tactileFeedback) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    if (listener != null) listener.onPatternCellAdded(pattern);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty() && listener != null) listener.onPatternDetected(pattern);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / (float) size, cellH = getHeight() / (float) size;
        float radius = Math.min(cellW, cellH) / 6;
        boolean hide = stealth || (errorStealth && displayMode == DisplayMode.Wrong);
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                boolean selected = false;
                for (Cell cell : pattern) {
                    selected |= cell.row == row && cell.column == column;
                }
                paint.setColor(selected && !hide
                        ? (displayMode == DisplayMode.Wrong ? Color.RED : Color.GREEN) : Color.LTGRAY);
                canvas.drawCircle(cellW * (column + 0.5f), cellH * (row + 0.5f), radius, paint);
            }
        }
    }
}
