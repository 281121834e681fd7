/*
 * Paints a line background as a rounded pill centered in the line, plus a rectangle from the left
 * edge, in one color, so the highlight joins the left margin.
 */
package eu.quarivik.invisiblecity.ui.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

public class HighlightSpan implements LineBackgroundSpan {

    private RectF pillBounds;
    private RectF tailBounds;
    private int color;

    public HighlightSpan(int color) {
        this.color = color;
        this.pillBounds = new RectF();
        this.tailBounds = new RectF();
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
        // The measured width sets the padding, doubled when end is 1. Example: width 20, right
        // 200, end 3 gives a pill from x 76.7 to 123.3 and y top-10 to bottom+10, and a rectangle
        // from left to left+33.3.
        int textWidth = Math.round(p.measureText(text, start, end));
        int paintColor = p.getColor();
        p.setColor(color);
        pillBounds.set((right - ((end == 1) ? 2 : 1) * textWidth) / 2 - ((((end == 1) ? 2 : 1) * textWidth) / 1.5f), top - ((end == 1) ? 2 : 1) * textWidth / 2, (right + ((end == 1) ? 2 : 1) * textWidth) / 2 + ((((end == 1) ? 2 : 1) * textWidth) / 1.5f), bottom + (((end == 1) ? 2 : 1) * textWidth) / 2);
        // Radius 1000 exceeds any line height, so the pill's ends are fully round.
        c.drawRoundRect(pillBounds, 1000, 1000, p);
        tailBounds.set(left, top - (((end == 1) ? 2 : 1) * textWidth) / 2, left + ((end == 1) ? 2 : 1) * textWidth + (((end == 1) ? 2 : 1) * textWidth) / 1.5f, bottom + ((((end == 1) ? 2 : 1)) * textWidth) / 2);
        c.drawRect(tailBounds, p);
        // Restored so the text drawn after the background keeps its own color.
        p.setColor(paintColor);
    }
}
