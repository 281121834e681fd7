/*
 * Renders round count markers in two ways: as a live View whose onDraw paints a pin-shaped badge
 * with a percentage label, and as off-screen bitmaps that createProgressBitmap and
 * createBadgeBitmap build from a saved and a not-saved count. Both bitmap builders paint a white
 * disc, then coloured arcs split by the saved share, then the total centred in black. The size
 * fields are shared state: the bitmap builders and onMeasure each overwrite radius, diameter,
 * height, strokeWidth and textSize, and onDraw reads whichever values were written last.
 */
package eu.quarivik.invisiblecity.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ConvertUtils;

import eu.quarivik.invisiblecity.R;

/**
 * Draws A custom view with red-green circle and percentage text inside it
 **/
public class CircularCompletionView extends View {

    /**
     * Reused by every onDraw call; the bitmap builders shadow it with their own local Paint.
     */
    private Paint paint = new Paint();
    /**
     * The defaults radius 100 and diameter 200 stay consistent until onMeasure or a bitmap builder
     * replaces them; onDraw reads height as the y coordinate of the pin's tip.
     */
    private int completionPercentage = 0, radius = 100, strokeWidth = 0, textSize = 0, diameter = 2 * 100, height = 0;

    public CircularCompletionView(Context context) {
        super(context);

        FrameLayout fL = (FrameLayout)((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_icon, null);


    }

    public CircularCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a marker bitmap whose size grows with the total count, showing the
     * saved/not-saved split as two arcs and the total in the middle.
     */
    public Bitmap createProgressBitmap(int savedCount, int notSavedCount) {
        // The total picks a size tier. For example, 30 items fall in the below-50 tier, which
        // gives a 12dp inner diameter and a bitmap about 48dp wide and 1.5 × 12dp + 54dp = 72dp
        // tall.
        int count = savedCount + notSavedCount;
        int mDiameter = 0;
        // The first tier repeats these defaults, so every branch sets all four values.
        strokeWidth = ConvertUtils.dp2px(3);
        int strokeCircle = ConvertUtils.dp2px(1);
        int padding = ConvertUtils.dp2px(3);

        if (count < 10) {
            mDiameter = ConvertUtils.dp2px(6);
            strokeWidth = ConvertUtils.dp2px(3);
            strokeCircle = ConvertUtils.dp2px(1);
            padding = ConvertUtils.dp2px(3);
        } else if (count < 50) {
            mDiameter = ConvertUtils.dp2px(12);
            strokeWidth = ConvertUtils.dp2px(3);
            strokeCircle = ConvertUtils.dp2px(1);
            padding = ConvertUtils.dp2px(3);
        } else if (count < 100) {
            mDiameter = ConvertUtils.dp2px(18);
            strokeWidth = ConvertUtils.dp2px(4);
            strokeCircle = ConvertUtils.dp2px(1);
            padding = ConvertUtils.dp2px(4);
        } else if (count < 250) {
            mDiameter = ConvertUtils.dp2px(24);
            strokeWidth = ConvertUtils.dp2px(4);
            strokeCircle = ConvertUtils.dp2px(1);
            padding = ConvertUtils.dp2px(4);
        } else if (count < 500) {
            mDiameter = ConvertUtils.dp2px(36);
            strokeWidth = ConvertUtils.dp2px(4);
            strokeCircle = ConvertUtils.dp2px(1);
            padding = ConvertUtils.dp2px(4);
        } else {
            mDiameter = ConvertUtils.dp2px(42);
            strokeWidth = ConvertUtils.dp2px(5);
            strokeCircle = ConvertUtils.dp2px(1);
            padding = ConvertUtils.dp2px(5);
        }

        // The arc stroke is centred on the oval, so with the 3dp stroke half of it reaches 1.5dp
        // outward, well inside this 4dp inset from the edge.
        float topSpace = padding + strokeCircle;
        float border = 1.5f * mDiameter;
        // The chained assignments also store the width in diameter and the height in height, so a
        // later onDraw picks up this marker's size.
        int rightMargin = diameter = mDiameter + ConvertUtils.dp2px(36);
        int bottomMargin = height = (int)border + ConvertUtils.dp2px(54) ;
        textSize = ConvertUtils.dp2px(12);
        // The radius is half the width, so the disc and arcs sit in the top square of the taller
        // bitmap.
        radius = (rightMargin) / 2;

        Bitmap bitmap = Bitmap.createBitmap(rightMargin, bottomMargin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        float density = getResources().getDisplayMetrics().density;

        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        // The disc is inset by one density unit, that is 1dp in pixels.
        canvas.drawCircle(radius, radius, radius - density, paint);

        paint.setStrokeWidth(strokeWidth);
        RectF oval = new RectF();
        paint.setStyle(Paint.Style.STROKE);
        oval.set(topSpace , topSpace, rightMargin - topSpace, rightMargin - topSpace);

        // When both counts are zero the total equals savedCount, so the full purple ring is drawn
        // and the division below never sees a zero total.
        if (count == savedCount) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
            canvas.drawArc(oval, 270f, 360, false, paint);
        } else if (count == notSavedCount) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
            canvas.drawArc(oval, 270f, 360, false, paint);
        } else {
            // Integer maths truncates the share before scaling it to 320°. For 3 saved of 10: 30 ×
            // 320 / 100 = 96°, so purple runs 280°–376°, and green starts 20° later at 396° (36°)
            // and sweeps 224° to 620° (260°). This leaves two 20° gaps, one centred on the top at
            // 270°.
            int angle = ((savedCount * 100) / count) * 320 / 100;
            paint.setColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
            canvas.drawArc(oval, 280f, angle, false, paint);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
            canvas.drawArc(oval, 280f + angle + 20, 320 - angle, false, paint);
        }



        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.solid_black));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);

        // Totals of 1000 or more are capped as "999+".
        String displayCount = count >= 1000 ? "999+" : count+"";

        // Adding half the text size to the centre lowers the baseline, so the glyphs sit roughly
        // centred vertically.
        canvas.drawText(displayCount , radius, radius + (paint.getTextSize() / 2), paint);

        return bitmap;
    }



    /**
     * Builds a fixed-size pin-shaped badge bitmap with the saved/not-saved arcs
     * and the total count.
     */
    public Bitmap createBadgeBitmap(int savedCount, int notSavedCount) {
        int count = savedCount + notSavedCount;
        // The size does not depend on the count: 36dp wide and 54dp tall, and the chained
        // assignments store both in the shared fields.
        int mDiameter = diameter = ConvertUtils.dp2px(36);
        height = ConvertUtils.dp2px(54);
        strokeWidth = ConvertUtils.dp2px(3);
        int strokeCircle = ConvertUtils.dp2px(1);
        int padding = ConvertUtils.dp2px(3);
        float topSpace = padding + strokeCircle;

        int rightMargin = mDiameter;
        textSize = ConvertUtils.dp2px(10);
        radius = rightMargin / 2;

        Bitmap bitmap = Bitmap.createBitmap(rightMargin, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        int rightMarginHalf = rightMargin / 2;
        int radiusR = rightMarginHalf;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        Path path = new Path();
        // This draws the pin's tail. A line runs along the circle's horizontal midline from x = 10
        // pixels to the right edge. Two quadratic curves with control point (centre x, 36dp) then
        // run down to the tip at the bottom centre and back. The shape is filled white.
        path.moveTo(10, radiusR);
        path.lineTo(rightMargin, radiusR);
        path.quadTo(radiusR, mDiameter, radiusR, height);
        path.quadTo(radiusR, mDiameter, 10, radiusR);
        path.close();
        canvas.drawPath(path, paint);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        // The disc is drawn after the tail so it covers the tail's upper part; it is inset 1dp.
        canvas.drawCircle(radius, radius, radius - ConvertUtils.dp2px(1), paint);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL);
        RectF oval = new RectF();
        paint.setStyle(Paint.Style.STROKE);
        oval.set(topSpace, topSpace, mDiameter - topSpace, mDiameter - topSpace);

        // Same split as createProgressBitmap, including the zero-total case, which falls into the
        // full purple ring.
        if (count == savedCount) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
            canvas.drawArc(oval, 270f, 360, false, paint);
        } else if (count == notSavedCount) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
            canvas.drawArc(oval, 270f, 360, false, paint);
        } else {
            int angle = ((savedCount * 100) / count) * 320 / 100;
            paint.setColor(ContextCompat.getColor(getContext(), R.color.saved_purple));
            canvas.drawArc(oval, 280f, angle, false, paint);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.not_saved_green));
            canvas.drawArc(oval, 280f + angle + 20, 320 - angle, false, paint);
        }



        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.solid_black));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);

        // The smaller badge caps lower: totals from 100 upward show "99+".
        String displayCount = count >= 100 ? "99+" : count + "";

        canvas.drawText(displayCount, radius, radius + (paint.getTextSize() / 2), paint);

        return bitmap;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Reads the shared radius, diameter, height, strokeWidth and textSize from the last
        // onMeasure or bitmap builder.
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);




        float density = getResources().getDisplayMetrics().density *  1;

        paint.setColor(Color.parseColor("#000000"));
        // A black disc at full radius; the white disc drawn later with a 1dp inset leaves it
        // showing as a thin rim.
        canvas.drawCircle(radius, radius, radius, paint);


        paint.setStrokeWidth(density * 2);
        int mDiameter = diameter;
        // borderW is (diameter − 10) / 2. For example, diameter 200 gives 95, so the pin path runs
        // across y = 95 and its tip lands at (95, height).
        int borderW = (mDiameter - 10) / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#000000"));

        // The path is stroked black at 2dp first and then filled white with the same shape, so
        // only the outer half of the outline stays black.
        Path path = new Path();
        path.moveTo(10, borderW);
        path.lineTo(mDiameter - 10, borderW);
        path.quadTo(borderW, mDiameter, borderW, height);
        path.quadTo(borderW, mDiameter, 10, borderW);
        path.close();
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#ffffff"));


        Path path2 = new Path();
        path2.moveTo(10, borderW);
        path2.lineTo(mDiameter - 10, borderW);
        path2.quadTo(borderW, mDiameter, borderW, height);
        path2.quadTo(borderW, mDiameter, 10, borderW);
        path2.close();
        canvas.drawPath(path2, paint);

        paint.setColor(Color.parseColor("#ffffff"));
        canvas.drawCircle(radius, radius, radius - density, paint);

        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL);
        RectF rectF = new RectF();
        paint.setStyle(Paint.Style.STROKE);
        // The arcs are inset 6dp (1dp + 5dp) from the view edge.
        float spaceForThickStroke = density + (5 * density);
        rectF.set(spaceForThickStroke, spaceForThickStroke, diameter - spaceForThickStroke, diameter - spaceForThickStroke);


        // The sweeps are fixed: green 108° clockwise from the top, and red 72° starting at the
        // bottom (270° + 180° = 90°). In onDraw, completionPercentage only sets the label.
        paint.setColor(Color.parseColor("#04B404"));
        canvas.drawArc(rectF, 270f, 108, false, paint);

        paint.setColor(Color.parseColor("#ff0000"));
        canvas.drawArc(rectF, 270f + 180, 72, false, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.parseColor("#282828"));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);
        canvas.drawText("" + completionPercentage + "%", radius, radius + (paint.getTextSize() / 2), paint);
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both sizes are taken from the specs whatever their mode and then forced to EXACTLY, so
        // the view takes exactly what the parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = this.height = MeasureSpec.getSize(heightMeasureSpec);

        // Each measure resets the stroke width to 5dp and the text size to 12dp, replacing values
        // set through setStrokeSize or setTextSize.
        strokeWidth = (int) (5 * getResources().getDisplayMetrics().density);
        textSize = (int) (12 * getResources().getDisplayMetrics().density);

        // The diameter follows the width only; the height is kept separately for the pin's tip.
        diameter = width;
        radius = diameter / 2;

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }


    /**
     * Stores the label value and invalidates so onDraw repaints. Any int is accepted and shown
     * with a trailing %.
     */
    public void setCompletionPercentage(int percentage) {
        completionPercentage = percentage;
        invalidate();
    }


    /**
     * The value is in pixels and triggers a repaint, but the next onMeasure overwrites it.
     */
    public void setStrokeSize(int strokeSize) {
        strokeWidth = strokeSize;
        invalidate();
    }

    /**
     * Also in pixels, and replaced on the next onMeasure like the stroke width.
     */
    public void setTextSize(int size) {
        textSize = size;
        invalidate();
    }




}
