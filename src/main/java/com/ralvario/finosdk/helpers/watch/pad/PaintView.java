/*
 * Provides a finger-drawing surface that stores strokes in an off-screen bitmap whose size is
 * fixed by the constructor. Touch moves build a single Path out of quadratic curves. onDraw paints
 * the bitmap and then the path on top. When the finger lifts, the path is drawn into the bitmap,
 * and getPaintBitmap returns that bitmap. Only clear resets the path, so it holds every stroke
 * since the last clear, and an empty path means nothing has been drawn.
 */
package com.ralvario.finosdk.helpers.watch.pad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

public class PaintView extends View {
    private int height;
    private Path path;
    private Paint paint;
    private Canvas canvas;
    private Bitmap bitmap;
    private float lastX;
    private float lastY;
    private int width;

    public PaintView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);

        path = new Path();
        // The bitmap uses the size passed to the constructor, not the view's laid-out size. It is
        // filled white, so the exported image has a white background.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                path.moveTo(lastX, lastY);
                break;
            // The previous point is the control point and the midpoint to the new point is the end
            // point, so each move adds a smooth curve.
            case MotionEvent.ACTION_MOVE:
                // With the last point (10,10) and a new point (20,30), the curve uses (10,10) as
                // its control point and ends at (15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // The final segment runs from the last midpoint to the last real touch point. Then
                // the whole path, with every earlier stroke, is drawn into the bitmap.
                path.lineTo(lastX, lastY);
                canvas.drawPath(path, paint);
                break;

        }
        invalidate();
        // Returning true consumes the down event, so the view goes on to receive the move and up
        // events of the same gesture.
        return true;
    }

    public Bitmap getPaintBitmap() {
        return bitmap;
    }

    public Path getPath() {
        return path;
    }

    public void clear() {
        if (canvas != null) {
            path.reset();
            // Clearing to transparent and then filling white leaves the bitmap white, as after
            // initPaint. The redraw that invalidate requests happens after this method returns, so
            // it shows the white result.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            invalidate();
            canvas.drawColor(Color.WHITE);
        }
    }
}
