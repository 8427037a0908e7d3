/*
 * Draws one detected Barcode on a GraphicOverlay as a coloured outline, labelled with its raw
 * value. setFace stores the latest detection and schedules a redraw. draw maps the detection's
 * image-space bounding box to view coordinates through the overlay's translate helpers.
 */
package net.pelrevex.display4.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Graphic instance for rendering a face's bounding box and label within an associated
 * graphic overlay view.
 */
public class FaceGraphic extends GraphicOverlay.Graphic {
    private int faceId;

    private static final int[] COLORS = new int[]{
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    /**
     * Shared by all instances and advanced before use, so the first graphic gets CYAN (index
     * (0+1)%3 = 1), then GREEN, then BLUE, repeating.
     */
    private static int colorIndex = 0;

    private Paint boxPaint;
    private Paint textPaint;

    /**
     * Written by setFace and read by draw; volatile makes a value written on one thread visible to
     * a draw on another.
     */
    private volatile Barcode face;

    FaceGraphic(GraphicOverlay overlay) {
        super(overlay);

        int selectedColor = COLORS[colorIndex = (colorIndex + 1) % COLORS.length];

        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    void setFace(Barcode face) {
        this.face = face;
        invalidate();
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    @Override
    public void draw(Canvas canvas) {
        // Reads the field once so a concurrent setFace cannot swap the object between the null
        // check and its use.
        Barcode face = this.face;
        if (face == null) {
            return;
        }

        // Draws a box around the face.
        RectF box = new RectF(face.getBoundingBox());

        box.left = translateX(box.left);
        box.top = translateY(box.top);
        box.right = translateX(box.right);
        box.bottom = translateY(box.bottom);

        canvas.drawRect(box, this.boxPaint);
        // The label sits at the box's bottom-left corner after translation.
        canvas.drawText(face.rawValue, box.left, box.bottom, this.textPaint);
    }
}
