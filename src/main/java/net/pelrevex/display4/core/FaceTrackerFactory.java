/*
 * MultiProcessor factory that, for each new detected item, builds a fresh FaceGraphic and
 * FaceTracker sharing one overlay and context, so every tracked item has its own graphic.
 */
package net.pelrevex.display4.core;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Factory for creating a tracker and associated graphic for a new face.
 */
public class FaceTrackerFactory implements MultiProcessor.Factory {
    private GraphicOverlay overlay;
    private Context context;

    public FaceTrackerFactory(GraphicOverlay overlay, Context context) {
        this.overlay = overlay;
        this.context = context;
    }

    @Override
    public Tracker create(Object item) {
        Barcode person = (Barcode) item;
        return createTracker(person);
    }

    public Tracker createTracker(Barcode person) {
        FaceGraphic graphic = new FaceGraphic(overlay);
        // Throws a RuntimeException from the FaceTracker constructor if the stored context does
        // not implement FaceListener.
        return new FaceTracker(overlay, graphic, context);
    }
}
