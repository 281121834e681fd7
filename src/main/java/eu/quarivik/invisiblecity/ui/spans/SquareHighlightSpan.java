/*
 * Fills the whole line width with a plain rectangle in one color, extended above and below the
 * line by half the measured text width.
 */
package eu.quarivik.invisiblecity.ui.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

public class SquareHighlightSpan implements LineBackgroundSpan {

    private RectF bounds;
    private int color;

    public SquareHighlightSpan(int color) {
        this.color = color;
        this.bounds = new RectF();
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
        int textWidth = Math.round(p.measureText(text, start, end));
        int paintColor = p.getColor();
        // Padding doubles when end is 1: width 10 gives 10 above and below instead of 5.
        bounds.set(left, top - (((end == 1) ? 2 : 1) * textWidth) / 2, right, bottom + (((end == 1) ? 2 : 1) * textWidth) / 2);
        p.setColor(color);
        // Corner radii of 0 keep the corners square.
        c.drawRoundRect(bounds, 0, 0, p);
        p.setColor(paintColor);
    }
}
