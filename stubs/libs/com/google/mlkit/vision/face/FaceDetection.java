/*
 * Stand-in for ML Kit's FaceDetection (face detection is not served by the package registry).
 * There is no model here: a run puts faces in front of the camera with setFacesInView, and every
 * detector reports them for each frame it is given, as each detector's options let it see them
 * (see Face), through a completed Task whose listeners run on the main thread as ML Kit's do.
 */
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class FaceDetection {
    private static volatile List<Face> facesInView = new ArrayList<>();

    private FaceDetection() {
    }

    /** The faces the stand-in camera sees from now on (none by default). */
    public static void setFacesInView(List<Face> faces) {
        facesInView = new ArrayList<>(faces);
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return image -> {
            List<Face> seen = new ArrayList<>();
            for (Face face : facesInView) {
                seen.add(face.seenWith(options));
            }
            return Tasks.forResult(seen);
        };
    }
}
