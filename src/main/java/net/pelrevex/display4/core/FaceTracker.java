/*
 * Tracks one detected item, shows its graphic on the overlay while it is tracked, and reports
 * newly seen items to the hosting Context. A new item only records its id on the graphic and
 * notifies the listener. The graphic joins the overlay on each update and leaves it when the item
 * goes missing or tracking ends.
 */
package net.pelrevex.display4.core;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracker that shows a face's graphic in the overlay while the face is tracked.
 */
public class FaceTracker extends Tracker {
    private GraphicOverlay overlay;
    private FaceGraphic graphic;

    private FaceListener listener;
    public interface FaceListener {
        void onFaceChanged(Barcode face);
    }

    /**
     * The context must implement FaceListener; any other context fails construction with a
     * RuntimeException.
     */
    FaceTracker(GraphicOverlay overlay, FaceGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;

        if (context instanceof FaceListener) {
            listener = (FaceListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void onDone() {
        overlay.removeGraphic(graphic);
    }

    @Override
    public void onMissing(Detector.Detections detections) {
        overlay.removeGraphic(graphic);
    }

    @Override
    public void onNewItem(int id, Object item) {
        Barcode face = (Barcode) item;
        onFaceIdentified(id, face);
    }

    public void onFaceIdentified(int id, Barcode face) {
        graphic.setFaceId(id);
        listener.onFaceChanged(face);
    }

    @Override
    public void onUpdate(Detector.Detections detections, Object item) {
        Barcode face = (Barcode) item;
        onFaceUpdated(detections, face);
    }

    public void onFaceUpdated(Detector.Detections detections, Barcode face) {
        // Adding on every update does no harm because the overlay keeps graphics in a set, and it
        // puts the graphic back after onMissing removed it.
        overlay.addGraphic(graphic);
        graphic.setFace(face);
    }
}
