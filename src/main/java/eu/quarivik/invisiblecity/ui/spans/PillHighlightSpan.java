/*
 * Draws only a rounded pill centered horizontally in the line, sized from the measured text width,
 * with no rectangle joining either margin.
 */
package eu.quarivik.invisiblecity.ui.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

public class PillHighlightSpan implements LineBackgroundSpan {

    private RectF pillBounds;
    private int color;

    public PillHighlightSpan(int color) {
        this.color = color;
        this.pillBounds = new RectF();
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
        int textWidth = Math.round(p.measureText(text, start, end));
        int paintColor = p.getColor();
        // The half-width is width/2 plus width/1.5, and all padding doubles when end is 1. Width
        // 30, right 300, end 5 gives x from 115 to 185 and y from top-15 to bottom+15.
        pillBounds.set((right - ((end == 1) ? 2 : 1) * textWidth) / 2 - ((((end == 1) ? 2 : 1) * textWidth) / 1.5f), top - ((end == 1) ? 2 : 1) * textWidth / 2, (right + ((end == 1) ? 2 : 1) * textWidth) / 2 + ((((end == 1) ? 2 : 1) * textWidth) / 1.5f), bottom + (textWidth * (((end == 1) ? 2 : 1)) / 2));
        p.setColor(color);
        c.drawRoundRect(pillBounds, 1000, 1000, p);
        // Restores the caller's paint color for the text.
        p.setColor(paintColor);
    }
}
