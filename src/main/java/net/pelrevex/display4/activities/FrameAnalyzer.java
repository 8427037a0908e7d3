package net.pelrevex.display4.activities;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

/**
 * Hands each camera frame to MediaPlayerActivity.analyzeFrame with the activity and callback fixed
 * at construction.
 */
public final class FrameAnalyzer implements ImageAnalysis.Analyzer {
    public final MediaPlayerActivity activity;
    public final MediaPlayerActivity.FaceSessionListener resultCallback;

    public FrameAnalyzer(MediaPlayerActivity activity, MediaPlayerActivity.FaceSessionListener resultCallback) {
        this.activity = activity;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void analyze(ImageProxy image) {
        // The image is not closed here: analyzeFrame or the face analyzer closes it, as CameraX
        // delivers no new frame until the ImageProxy is closed.
        MediaPlayerActivity.analyzeFrame(this.activity, this.resultCallback, image);
    }
}
