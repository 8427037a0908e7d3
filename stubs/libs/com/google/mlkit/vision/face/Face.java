/*
 * Stand-in for ML Kit's Face (not served by the package registry): a face a run puts in front of
 * the stand-in camera, and what the stand-in detector reports of it. As with ML Kit, the tracking
 * id is reported only when tracking is enabled, the landmarks only with LANDMARK_MODE_ALL and the
 * smile and eye-open probabilities only with CLASSIFICATION_MODE_ALL.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

public class Face {
    private final Rect boundingBox;
    private final Integer trackingId;
    private final Float smilingProbability;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final List<FaceLandmark> landmarks;

    public Face(Rect boundingBox, Integer trackingId, Float smilingProbability, Float leftEyeOpenProbability,
                Float rightEyeOpenProbability, List<FaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        this.smilingProbability = smilingProbability;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.landmarks = landmarks == null ? Collections.emptyList() : landmarks;
    }

    /** What a detector with these options reports of this face. */
    Face seenWith(FaceDetectorOptions options) {
        boolean classify = options.getClassificationMode() == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
        return new Face(boundingBox, options.isTrackingEnabled() ? trackingId : null,
                classify ? smilingProbability : null, classify ? leftEyeOpenProbability : null,
                classify ? rightEyeOpenProbability : null,
                options.getLandmarkMode() == FaceDetectorOptions.LANDMARK_MODE_ALL ? landmarks : null);
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Integer getTrackingId() {
        return trackingId;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public List<FaceLandmark> getAllLandmarks() {
        return landmarks;
    }
}
