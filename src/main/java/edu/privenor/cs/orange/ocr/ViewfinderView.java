/*
 * Paints the scan overlay from the camera manager's framing rectangle and the ViewfinderResult
 * held in result. onDraw shades the screen around the rectangle, scales each word box from the
 * result's image size into the rectangle, and outlines the rectangle last so it lies on top.
 */
package edu.privenor.cs.orange.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import scanner.ocr.android.capture.core.ViewfinderResult;
import scanner.ocr.android.capture.core.camera.CaptureCameraManager;

/**
 * Shades the preview outside the framing rectangle, outlines it, and draws the last reading's word
 * boxes inside it.
 */
public final class ViewfinderView extends View {
    public CaptureCameraManager cameraManager;
    public ViewfinderResult result;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CaptureCameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Until the camera manager is set and has a framing rectangle, nothing is drawn over the
        // preview.
        if (cameraManager == null || cameraManager.getFramingRect() == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // The four bands cover the canvas outside the rectangle: one above it, one on each side
        // across its rows, and one below it.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        // Without a result, or with no word boxes, only the shading and the outline are drawn.
        if (result != null && result.wordBoxes != null) {
            // Boxes are in pixels of an image of bitmapDimensions. For example, a 900 px wide
            // rectangle over a 450 px wide image gives scaleX 2, so a box with left 10 is drawn 20
            // px right of frame.left.
            float scaleX = frame.width() / (float) result.bitmapDimensions.x;
            float scaleY = frame.height() / (float) result.bitmapDimensions.y;
            paint.setColor(0xFF00CCFF);
            for (Rect box : result.wordBoxes) {
                canvas.drawRect(frame.left + box.left * scaleX, frame.top + box.top * scaleY,
                        frame.left + box.right * scaleX, frame.top + box.bottom * scaleY, paint);
            }
        }
        // Style is still STROKE here, so the rectangle is outlined over the shading and boxes, not
        // filled.
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(frame, paint);
    }
}
