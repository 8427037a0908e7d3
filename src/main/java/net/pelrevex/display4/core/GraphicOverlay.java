/*
 * View that draws a set of Graphic objects, scaling their coordinates from the source image size
 * to the canvas size. Callers add and remove graphics and set image info under a shared lock, each
 * followed by postInvalidate. onDraw recomputes the scale factors and draws every graphic while
 * holding the same lock. Graphics read the scale and mirror state through their overlay reference.
 */
package net.pelrevex.display4.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards graphics and the image info; postInvalidate is called only after the lock is
     * released.
     */
    private final Object lock = new Object();
    private int imageWidth;
    private int imageHeight;
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;
    private int facing = 0;
    /**
     * A set, so adding a graphic already present changes nothing and removing an absent one is a
     * no-op.
     */
    private Set<Graphic> graphics = new HashSet<>();

    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public void invalidate() {
            this.overlay.postInvalidate();
        }

        public float scaleX(float horizontal) {
            return this.overlay.widthScaleFactor * horizontal;
        }

        public float scaleY(float vertical) {
            return this.overlay.heightScaleFactor * vertical;
        }

        // Mirrors the x coordinate when facing is 1
        public float translateX(float x) {
            // Example: a 640-wide image on a 1280-wide canvas and view gives a factor of 2.0, so
            // x=100 maps to 200, or to 1280-200=1080 when facing is 1.
            return this.overlay.facing == 1 ? this.overlay.getWidth() - this.scaleX(x) : this.scaleX(x);
        }

        public float translateY(float y) {
            return this.scaleY(y);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (this.lock) {
            this.graphics.clear();
        }
        postInvalidate();
    }

    public void addGraphic(Graphic graphic) {
        synchronized (this.lock) {
            this.graphics.add(graphic);
        }
        postInvalidate();
    }

    public void removeGraphic(Graphic graphic) {
        synchronized (this.lock) {
            this.graphics.remove(graphic);
        }
        postInvalidate();
    }

    public List<T> getGraphics() {
        synchronized (this.lock) {
            // Returns a copy, so callers can iterate it without the lock while the set changes.
            return new Vector(this.graphics);
        }
    }

    public float getWidthScaleFactor() {
        return this.widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return this.heightScaleFactor;
    }

    public void setImageInfo(int imageWidth, int imageHeight, int facing) {
        synchronized (this.lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this.lock) {
            // Until setImageInfo supplies non-zero sizes the factors keep their previous values,
            // starting at 1.0, so coordinates pass through unscaled.
            if (this.imageWidth != 0 && this.imageHeight != 0) {
                this.widthScaleFactor = (float) canvas.getWidth() / (float) this.imageWidth;
                this.heightScaleFactor = (float) canvas.getHeight() / (float) this.imageHeight;
            }
            for (Graphic graphic : this.graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
