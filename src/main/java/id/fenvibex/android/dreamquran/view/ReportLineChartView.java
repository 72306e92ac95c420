/*
 * Draws simple line charts: callers reset, add lines with their colors and set labels, then call
 * reload to redraw. onDraw finds the longest series and the largest value, splits the width into
 * that many equal slots with each point centered in its slot, and maps values linearly between a
 * top margin and a baseline above the labels. Labels take the first line's color, or gray when
 * there are no lines.
 */
package id.fenvibex.android.dreamquran.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart without axes: each line's points spread evenly across the width, scaled to the
 * largest value of all lines, with the labels under the points.
 */
public class ReportLineChartView extends View {
    /**
     * lines and colors are parallel lists; addLine keeps their indexes in step, and onDraw reads
     * colors.get(l) for line l.
     */
    private final List<float[]> lines = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private String[] labels = new String[0];
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ReportLineChartView(Context context) {
        this(context, null);
    }

    public ReportLineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReportLineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Clears the data only; nothing is redrawn until reload.
     */
    public void reset() {
        lines.clear();
        colors.clear();
        labels = new String[0];
    }

    public void setLineLabels(String[] labels) {
        this.labels = labels;
    }

    public void addLine(float[] values, int color) {
        lines.add(values);
        colors.add(color);
    }

    public void reload() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent; height defaults to 180dp unless the spec fixes or caps it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) dp(180), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = labels.length;
        // Starting at 1 keeps the divisor positive, so all-zero data draws on the baseline instead
        // of dividing by zero, and only values above 1 raise the scale.
        float max = 1;
        for (float[] values : lines) {
            count = Math.max(count, values.length);
            for (float v : values) {
                max = Math.max(max, v);
            }
        }
        if (count == 0) {
            return;
        }
        // Example: 300px of content and 7 points give a step of about 42.9px, so the first point
        // sits about 21.4px right of the left padding.
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float top = getPaddingTop() + dp(8);
        float textHeight = textPaint.getTextSize();
        // bottom leaves room for one line of text plus 16dp under the plot; the labels themselves
        // are drawn 4dp above the bottom padding.
        float bottom = getHeight() - getPaddingBottom() - textHeight - dp(16);
        textPaint.setColor(colors.isEmpty() ? 0xff808080 : colors.get(0));
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) {
                canvas.drawText(labels[i], x(i, step), getHeight() - getPaddingBottom() - dp(4), textPaint);
            }
        }
        for (int l = 0; l < lines.size(); l++) {
            float[] values = lines.get(l);
            linePaint.setColor(colors.get(l));
            path.reset();
            for (int i = 0; i < values.length; i++) {
                // The value max lands on top and 0 lands on bottom; with max 10, bottom 150 and
                // top 10, a value of 5 gives y = 150 - 140 * 5 / 10 = 80.
                float y = bottom - (bottom - top) * values[i] / max;
                if (i == 0) {
                    path.moveTo(x(i, step), y);
                } else {
                    path.lineTo(x(i, step), y);
                }
                // The STROKE style draws these as hollow rings in the line's color.
                canvas.drawCircle(x(i, step), y, dp(3), linePaint);
            }
            canvas.drawPath(path, linePaint);
        }
    }

    /**
     * Adding 0.5 centers each point in its slot, so the first and last points are not cut at the
     * edges.
     */
    private float x(int index, float step) {
        return getPaddingLeft() + step * (index + 0.5f);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
