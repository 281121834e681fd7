/*
 * Draws the same centered pill as the left-hand highlight, but anchors its rectangle at the right
 * edge, so the highlight joins the right margin; the paint's color is swapped only for these two
 * draws.
 */
package eu.quarivik.invisiblecity.ui.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

public class MirroredHighlightSpan implements LineBackgroundSpan {

    private RectF pillBounds;
    private RectF tailBounds;
    private int color;

    public MirroredHighlightSpan(int color) {
        this.color = color;
        this.pillBounds = new RectF();
        this.tailBounds = new RectF();
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
        int textWidth = Math.round(p.measureText(text, start, end));
        int paintColor = p.getColor();
        p.setColor(color);
        pillBounds.set((right - ((end == 1) ? 2 : 1) * textWidth) / 2 - ((((end == 1) ? 2 : 1) * textWidth) / 1.5f), top - (((end == 1) ? 2 : 1) * textWidth) / 2,
                (((((end == 1) ? 2 : 1) * textWidth) + right)) / 2 + (((((end == 1) ? 2 : 1) * textWidth)) / 1.5f), bottom + (((end == 1) ? 2 : 1) * textWidth) / 2);
        c.drawRoundRect(pillBounds, 1000, 1000, p);
        // The rectangle runs leftward from right by the padded width: with width 20 and end not 1,
        // it spans right-33.3 to right, and y from top-10 to bottom+10.
        tailBounds.set(right - (((end == 1) ? 2 : 1) * textWidth) - (((end == 1) ? 2 : 1) * textWidth) / 1.5f, top - (((end == 1) ? 2 : 1) * textWidth) / 2,
                right, bottom + (((end == 1) ? 2 : 1) * textWidth) / 2);
        c.drawRect(tailBounds, p);
        // Puts back the caller's color so the line's text is not drawn in the highlight color.
        p.setColor(paintColor);
    }
}
