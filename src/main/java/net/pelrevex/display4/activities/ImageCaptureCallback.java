package net.pelrevex.display4.activities;

import android.graphics.Bitmap;

import androidx.camera.core.ImageCaptureException;

import cameracore.ImageCapture;
import cameracore.ImageSavedCallbackDefaults;

import java.io.File;

import logging.Logger;

class ImageCaptureCallback implements ImageCapture.OnImageSavedCallback {
    final MediaPlayerActivity activity;
    final File file;

    ImageCaptureCallback(MediaPlayerActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onCaptureProcessProgressed(int progress) {
        ImageSavedCallbackDefaults.onCaptureProcessProgressed(this, progress);
    }

    @Override
    public void onPostviewBitmapAvailable(Bitmap bitmap) {
        ImageSavedCallbackDefaults.onPostviewBitmapAvailable(this, bitmap);
    }

    @Override
    public void onCaptureStarted() {
        ImageSavedCallbackDefaults.onCaptureStarted(this);
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults results) {
        Logger.tag("CAMERA").debug("Image saved at: %s", this.file.getAbsolutePath());
    }

    @Override
    public void onError(ImageCaptureException imageCaptureException) {
        Logger.tag("CAMERA").error("Image capture failed: %s", imageCaptureException.getMessage());
    }
}
