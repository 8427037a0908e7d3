/*
 * Receives the outcome of a CameraX image save for one file and only logs it under the "CAMERA"
 * tag: the file's path on success, the exception message on failure. The progress, postview and
 * capture-started hooks defer to the interface defaults.
 */
package net.pelrevex.display4.activities;

import android.graphics.Bitmap;

import androidx.camera.core.ImageCaptureException;

import androidx.camera.core.ImageCapture;

import java.io.File;

import timber.log.Timber;

class ImageCaptureCallback implements ImageCapture.OnImageSavedCallback {
    final MediaPlayerActivity activity;
    final File file;

    ImageCaptureCallback(MediaPlayerActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onCaptureProcessProgressed(int progress) {
        ImageCapture.OnImageSavedCallback.super.onCaptureProcessProgressed(progress);
    }

    @Override
    public void onPostviewBitmapAvailable(Bitmap bitmap) {
        ImageCapture.OnImageSavedCallback.super.onPostviewBitmapAvailable(bitmap);
    }

    @Override
    public void onCaptureStarted() {
        ImageCapture.OnImageSavedCallback.super.onCaptureStarted();
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults results) {
        // The logged path comes from the file given to the constructor, not from the results
        // argument.
        Timber.tag("CAMERA").d("Image saved at: %s", this.file.getAbsolutePath());
    }

    @Override
    public void onError(ImageCaptureException imageCaptureException) {
        Timber.tag("CAMERA").e("Image capture failed: %s", imageCaptureException.getMessage());
    }
}
