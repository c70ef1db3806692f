/*
 * Draws a ring chart of coloured slices, each taking its value's share of 360 degrees of the
 * total. Callers add slices with addValue and remove them with reset or removeValue, and every
 * change calls invalidate so onDraw repaints. onDraw first paints a full ring in emptyColor when
 * it is nonzero, then lays the slices one after another from the start angle that getOffset
 * rotates. The ring's outer and inner edges come from two squares centred in the view, the inner
 * one shrunk by thickness.
 */
package com.lanrolor.voxcomobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DonutChartView extends View {

    private List<ColoredVector> vectors = new ArrayList<>();
    private boolean centerValues = false;

    /**
     * 0 means no background ring; any nonzero colour is painted as a full ring under the slices.
     */
    private int emptyColor = 0;

    private float offset = 0;
    /**
     * Fraction of the outer diameter taken by the ring; .35 leaves an inner hole 65% of that
     * diameter.
     */
    private float thickness = .35f;

    private Paint paint;
    private Path path;

    public DonutChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double startingAngle = 0;

        if (emptyColor != 0) {
            drawSlice(canvas, startingAngle, 360, emptyColor);
        }

        // Each slice starts where the previous one ended.
        for (ColoredVector cv : vectors)
            startingAngle = drawSlice(canvas, startingAngle, cv);
    }

    public void setOffset(float offset) {
        this.offset = offset;
        invalidate();
    }

    public void setEmptyColor(int color) {
        this.emptyColor = color;
        invalidate();
    }

    private void setThickness(float thickness) {
        this.thickness = thickness;
        invalidate();
    }

    public void setCenterValues(boolean centerValues) {
        this.centerValues = centerValues;
        invalidate();
    }

    private double drawSlice(Canvas canvas, double offset, ColoredVector vector) {
        // For example a value of 1 out of a total of 4 gives 90 degrees.
        double portion = vector.value / getTotal() * 360;
        return drawSlice(canvas, offset, portion, vector.color);
    }

    private double drawSlice(Canvas canvas, double offset, double portion, int color) {
        //range protection
        portion = Math.min(portion, 360 - offset);
        if (portion <= 0) {
            return offset;
        }
        if (portion == 360) {
            //if a single slice is a complete circle, arcTo doesn't draw anything.
            //so, just draw two slices that make a full circle instead :)
            offset = drawSlice(canvas, offset, 180, color);
            // Stepping back 2 degrees and drawing 184 overlaps both seams of the two halves; the
            // returned end is 180 - 2 + 184 = 362.
            offset -= 2;
            portion = 184;
        }

        paint.setColor(color);

        path.reset();
        // The outer arc runs forward and the inner arc backward, and closing the path joins them
        // into one ring segment.
        path.arcTo(getOuterCircle(), (float) (offset + getOffset()), (float) portion, false);
        path.arcTo(getInnerCircle(), (float) (offset + portion + getOffset()), (float) -portion, false);
        path.close();

        canvas.drawPath(path, paint);
        return offset + portion;
    }

    /**
     * For example with centerValues on, offset 0 and a first value of 1 out of a total of 4, the
     * chart turns by 45 degrees.
     */
    private double getOffset() {
        //if the view is meant to center the values, and it has at least one value, then adjust the offset
        if (centerValues && vectors.size() != 0) {
            //align cutoff with middle of first
            return offset + (vectors.get(0).value / getTotal() * 180);
        } else {
            return offset;
        }
    }

    private RectF getOuterCircle() {
        // The smaller side sets the diameter and the square is centred; a 200 by 100 view gives a
        // 100 square starting at left 50.
        float diameter = Math.min(getWidth(), getHeight());
        float left = (getWidth() - diameter) / 2.0f;
        float top = (getHeight() - diameter) / 2.0f;
        return new RectF(left, top, left + diameter, top + diameter);
    }

    private RectF getInnerCircle() {
        // With thickness .35 and a 100 outer diameter the inner circle is 65 wide, leaving a ring
        // 17.5 thick on each side.
        float diameter = Math.min(getWidth(), getHeight()) * (1 - thickness);
        float left = (getWidth() - diameter) / 2.0f;
        float top = (getHeight() - diameter) / 2.0f;
        return new RectF(left, top, left + diameter, top + diameter);
    }

    public ColoredVector addValue(double value, int color) {
        // Non-positive values are not stored and give null, so every stored slice has a positive
        // size.
        if (value <= 0) {
            return null;
        }
        ColoredVector cv = new ColoredVector(value, color);
        vectors.add(cv);
        invalidate();
        return cv;
    }

    public void reset() {
        vectors.clear();
        invalidate();
    }

    public void removeValue(ColoredVector vector) {
        vectors.remove(vector);
        invalidate();
    }

    public List<ColoredVector> getValues() {
        return vectors;
    }

    public double getAverage() {
        // With no values this divides 0.0 by 0 and returns NaN.
        return getTotal() / vectors.size();
    }

    public double getTotal() {
        double total = 0;
        for (ColoredVector vector : vectors) {
            total += vector.value;
        }
        return total;
    }

    public class ColoredVector {

        public double value;
        public int color;

        public ColoredVector(double value, int color) {
            this.value = value;
            this.color = color;
        }
    }
}
