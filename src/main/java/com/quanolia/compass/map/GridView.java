/*
 * Draws a square grid whose cell is one fifth of the view width. A cross bitmap is scaled into the
 * central cell. Lines are stepped outward from the edges of that cell until they pass the view's
 * borders. The bitmap and paint are created together on the first draw with a usable size.
 */
package com.quanolia.compass.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.anasun.compass.R;

public class GridView extends View {

    private Paint gridPaint;
    private Bitmap crossBitmap;
    /**
     * Reused on each draw to hold the central cell so onDraw allocates no Rect.
     */
    private final Rect bounds = new Rect();

    public GridView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        // Nothing is drawn until layout gives the view a positive size.
        if (width <= 0 || height <= 0) return;

        int cell = width / 5;

        // The paint is created in the same branch, so it is non-null whenever the bitmap is.
        if (crossBitmap == null) {
            Resources resources = this.getContext().getResources();
            crossBitmap = BitmapFactory.decodeResource(resources, R.drawable.cross);
            gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(Color.parseColor("#0a0a0a"));
            gridPaint.setStrokeWidth(2);
        }

        // For example, a 500 by 800 view gives cell 100, offsets 200 and 350, and a centre cell at
        // (200, 350) to (300, 450).
        int horizontalOffset = (width - cell) / 2;
        int verticalOffset = (height - cell) / 2;

        bounds.set(horizontalOffset, verticalOffset, horizontalOffset + cell, verticalOffset + cell);
        // A null source rect scales the whole bitmap into the centre cell.
        canvas.drawBitmap(crossBitmap, null, bounds, null);
        // With the example sizes, vertical lines fall at 200, 100 and 0 here and at 200 to 500
        // below. The offset line is drawn by both loops.
        for (int x = horizontalOffset; x >= 0; x -= cell) {
            canvas.drawLine(x, 0, x, height, gridPaint);
        }

        for (int x = horizontalOffset; x <= width; x += cell) {
            canvas.drawLine(x, 0, x, height, gridPaint);
        }

        for (int y = verticalOffset; y >= 0; y -= cell) {
            canvas.drawLine(0, y, width, y, gridPaint);
        }

        for (int y = verticalOffset; y <= height; y += cell) {
            canvas.drawLine(0, y, width, y, gridPaint);
        }
    }
}
