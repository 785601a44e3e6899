/*
 * Draws a stroked circular arc that starts at the top of the view and sweeps clockwise by the
 * stored progress value, read as degrees. Stroke width, color and inset come from XML attributes
 * in the constructor. The paint is configured when the view is attached, and the arc's rectangle
 * is rebuilt on every size change, so onDraw only draws. Setters change fields or the paint, and
 * only resetCount requests a redraw itself.
 */
package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.talvetro.hiledou.lib.R;

/**
 * A circular arc that shows a progress value.
 */
public class ProgressWheel extends View {
    private static final int DEFAULT_INDENT = 5;

    private int barWidth = 20;

    private int indent = 5;

    private int barColor = 6530060;

    private Paint barPaint = new Paint();

    private RectF circleBounds = new RectF();

    private int progress = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styled attribute array goes straight to parseAttributes, which reads it and then
        // recycles it.
        parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paint setup happens on attach rather than in the constructor, so a color given to
        // setBarColor before attachment is picked up.
        setupPaints();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The arc rectangle follows each new size; until the first size change it is empty and
        // nothing visible is drawn.
        setupBounds(w, h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        Drawable background = getBackground();
        // When a background exists, its minimum size replaces the size offered by the parent
        // before resolving.
        if (background != null) {
            width = background.getMinimumWidth();
            height = background.getMinimumHeight();
        }

        int widthWithHorizontalPadding = resolveSize(width, widthMeasureSpec);
        int heightWithVerticalPadding = resolveSize(width, heightMeasureSpec);

        setMeasuredDimension(widthWithHorizontalPadding, heightWithVerticalPadding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A start angle of -90 puts the arc's start at the top. With useCenter false only the
        // stroke is drawn, so progress 90 gives a quarter ring from the top to the right side.
        canvas.drawArc(circleBounds, -90, progress, false, barPaint);
    }

    /**
     * Set the properties of the paints we're using to draw the progress wheel
     */
    private void setupPaints() {
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
    }

    /**
     * Set the bounds of the component
     */
    private void setupBounds(int layout_width, int layout_height) {

        if (circleBounds != null) {
            // Each edge is inset by indent: a 200 by 200 view with indent 5 gets the rectangle 5,5
            // to 195,195, and the stroke is centered on that outline.
            circleBounds.set(indent, indent, layout_width - indent, layout_height - indent);
        }
    }

    /**
     * Parse the attributes passed to the view from the XML
     * 
     * @param a the attributes to parse
     */
    private void parseAttributes(TypedArray a) {
        // Attributes are read by index, and the current field values serve as defaults.
        // getDimension returns pixels, which the cast truncates.
        barWidth = (int) a.getDimension(3, barWidth);

        barColor = a.getColor(0, barColor);

        indent = a.getInt(5, DEFAULT_INDENT);

        // Recycling must follow the last read, since the array may be reused afterwards.
        a.recycle();
    }

    protected void resetCount() {
        progress = 0;
        // Unlike setProgress, this requests a redraw, so the empty arc shows at once.
        invalidate();
    }

    /**
     * Set the progress to a specific value
     */
    protected void setProgress(int i) {
        // Only stores the value; the arc changes on screen at the next redraw.
        progress = i;
    }

    protected void setBarColor(int barColor) {
        // Affects the paint only when setupPaints runs again, which happens on attach;
        // changeBarPaintColor changes the paint directly instead.
        this.barColor = barColor;
    }

    protected void changeBarPaintColor(int color) {
        this.barPaint.setColor(color);
    }
}
