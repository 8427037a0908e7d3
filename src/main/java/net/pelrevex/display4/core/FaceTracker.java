package net.pelrevex.display4.core;

import android.content.Context;

import detection.Face;
import tracking.Detector;
import tracking.Tracker;

/**
 * Tracker that shows a face's graphic in the overlay while the face is tracked.
 */
public class FaceTracker extends Tracker {
    private GraphicOverlay overlay;
    private FaceGraphic graphic;

    private FaceListener listener;
    public interface FaceListener {
        void onFaceChanged(Face face);
    }

    /**
     * context must implement FaceListener, otherwise the constructor throws a RuntimeException.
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
        // The graphic leaves the overlay when the face is missing or done. The next onUpdate adds
        // it back.
        overlay.removeGraphic(graphic);
    }

    @Override
    public void onMissing(Detector.Detections detections) {
        overlay.removeGraphic(graphic);
    }

    @Override
    public void onNewItem(int id, Object item) {
        Face face = (Face) item;
        onFaceIdentified(id, face);
    }

    /**
     * This only records the id and notifies the listener. The graphic is not shown until the first
     * onUpdate.
     */
    public void onFaceIdentified(int id, Face face) {
        graphic.setFaceId(id);
        listener.onFaceChanged(face);
    }

    @Override
    public void onUpdate(Detector.Detections detections, Object item) {
        Face face = (Face) item;
        onFaceUpdated(detections, face);
    }

    public void onFaceUpdated(Detector.Detections detections, Face face) {
        // Adding on every update is harmless because the overlay keeps its graphics in a set.
        overlay.addGraphic(graphic);
        graphic.setFace(face);
    }
}
