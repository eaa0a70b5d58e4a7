/*
 * Draws a run of text as a colored rounded rectangle with recolored text on top, for use inside a
 * styled CharSequence. The layout first calls getSize to reserve the run's width, then calls draw,
 * which paints the background over that same width and the text at the baseline.
 */
package it.mivivia.app.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import it.mivivia.app.R;

public class RoundedBackgroundSpan extends ReplacementSpan {
    /**
     * Corner radius in pixels, used for both the x and the y radius.
     */
    private static int CORNER_RADIUS = 10;
    private int backgroundColor = 0;
    private int textColor = 0;


    public RoundedBackgroundSpan(Context context) {
        super();
        backgroundColor = context.getResources().getColor(R.color.colorPrimary);
        textColor = context.getResources().getColor(R.color.mdtp_white);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The rectangle covers the full line from top to bottom, and its width is the unrounded
        // version of what getSize reserved.
        RectF rect = new RectF(x, top, x + measureText(paint, text, start, end), bottom);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetrics) {
        // fontMetrics is not changed, so the line height stays as the surrounding text sets it.
        return Math.round(paint.measureText(text, start, end));
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }
}
