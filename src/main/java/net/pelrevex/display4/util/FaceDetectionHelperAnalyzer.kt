/*
 * Runs ML Kit face detection on CameraX frames in two passes: a fast presence check, then a
 * landmark, classification and tracking pass that runs only when the first pass finds a face. The
 * detailed faces go to forwardFaces, which gives each ML Kit tracking id a sequential id,
 * classifies an emotion with detectEmotion and keeps per-id state in companion maps shared by
 * every instance. The listener gets the faces whose emotion segment started and those whose
 * segment ended in that frame. computeDifferencePercent is a separate bitmap comparison that
 * reports the share of pixels that differ.
 */
package net.pelrevex.display4.util

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import timber.log.Timber
import tracking.TrackedFace
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The listener receives (new segments, ended segments) from inside the detector callbacks.
 */
class FaceDetectionHelperAnalyzer(
    private val listener: (List<TrackedFace>, List<TrackedFace>) -> Unit
) : ImageAnalysis.Analyzer {

    // Options for the quick presence check; one client is reused for every frame
    private val faceDetectorOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
        .build()

    // Options for the detailed pass (landmarks, classification, tracking)
    private val landmarkDetectorOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        .setMinFaceSize(0.2f)
        .enableTracking()
        .build()

    private val faceDetector = FaceDetection.getClient(faceDetectorOptions)
    private val landmarkDetector = FaceDetection.getClient(landmarkDetectorOptions)

    companion object {
        const val MAX_FACES = 8

        // Keyed by the sequential id and holds the current emotion segment for each face. It lives
        // in the companion, so its state outlasts any single analyzer instance.
        private val activeTrackedFaces = mutableMapOf<Int, TrackedFace>()
        // Maps an ML Kit tracking id (or fallback hash) to the sequential id used as the key
        // above.
        private val android2dataFaceMap = mutableMapOf<Int, Int>()
        // Grows by one for each newly seen tracking id and is never reset.
        private var idCounter = 1

        @JvmStatic
        fun detectEmotion(face: Face): Pair<Int, String> {
            // A missing probability counts as 0, so a face without classification data ends up
            // Neutral.
            val smiling = face.smilingProbability ?: 0f
            val leftEye = face.leftEyeOpenProbability ?: 0f
            val rightEye = face.rightEyeOpenProbability ?: 0f

            // Branch order matters. Smiling 0.8 gives Happy whatever the eyes show. Smiling 0.3
            // with one eye at 0.9 and a wide mouth gives Surprised. Smiling 0.6 in the same case
            // gives Neutral because of the 0.5 check.
            val (emotion, label) = when {
                smiling > 0.7f -> {
                    EmotionFaces.HAPPY to "Happy \ud83d\ude0a"
                }
                leftEye > 0.75f || rightEye > 0.75f -> {

                    val mouthIsOpen = isSmiling( face.allLandmarks, face.boundingBox.width())
                    if (mouthIsOpen && smiling < 0.5f) {

                        EmotionFaces.SURPRISED to "Surprised \ud83d\ude2e"
                    } else {

                        EmotionFaces.NEUTRAL to "Neutral \ud83d\ude10"
                    }

                }
                else                   -> {
                    EmotionFaces.NEUTRAL to "Neutral \ud83d\ude10"
                }
            }

            // Only the id is compared in forwardFaces, and the label is carried along for display.
            return emotion.id to label
        }

        // True when the mouth is wider than 28% of the face width
        private fun isSmiling(landmarks: List<FaceLandmark>, faceW: Int): Boolean {
            val mouthLeft = landmarks.find { it.landmarkType == FaceLandmark.MOUTH_LEFT }?.position
            val mouthRight = landmarks.find { it.landmarkType == FaceLandmark.MOUTH_RIGHT }?.position
            if (mouthLeft == null || mouthRight == null) {
                return false
            }
            val deltaX = mouthRight.x - mouthLeft.x
            val deltaY = mouthRight.y - mouthLeft.y
            // Example: corners 60 px apart on a 200 px wide box give 60 > 56, so the result is
            // true.
            val distance = sqrt(deltaX.pow(2) + deltaY.pow(2))
            val mouthW = distance
            val open = mouthW > faceW * 0.28f
            Timber.tag("CAMERA").d("Mouth width value: %s", mouthW)
            Timber.tag("CAMERA").d("Face width value: %s", faceW)
            Timber.tag("CAMERA").d("Return value: %s", open)
            return open
        }
    }

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        // A frame without an image is closed at once and the listener is not called.
        val mediaImage = imageProxy.image ?: return imageProxy.close()

        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

        // Both detector calls are asynchronous, so the proxy is closed in the callbacks. CameraX
        // does not deliver the next frame until the proxy is closed.
        faceDetector.process(image)
            .addOnSuccessListener { faces ->
                if (faces.isNotEmpty()) {
                    // The same InputImage is reused for the detailed pass.
                    landmarkDetector.process(image)
                        .addOnSuccessListener { detailedFaces ->
                            forwardFaces(detailedFaces)
                            imageProxy.close()
                        }
                        .addOnCompleteListener {
                            // Also closes the proxy when the detailed pass fails. In that case
                            // forwardFaces is not called for this frame.
                            imageProxy.close()
                        }
                } else {
                    imageProxy.close()
                    // Forwarding an empty list ends every active segment.
                    forwardFaces(emptyList())
                }
            }
            .addOnFailureListener {
                imageProxy.close()
                forwardFaces(emptyList())
            }
    }

    fun computeDifferencePercent(bmp1: Bitmap?, bmp2: Bitmap): Float {
        // A null first bitmap or a size mismatch counts as fully different. Example: 250 differing
        // pixels in a 100x100 pair give 2.5.
        if (bmp1 == null) return 100f
        return try {
            if (bmp1.width != bmp2.width || bmp1.height != bmp2.height) {
                return 100f
            }
            var diffCount = 0
            val totalPixels = bmp1.width * bmp1.height

            for (x in 0 until bmp1.width) {
                for (y in 0 until bmp1.height) {
                    val pixel1 = bmp1.getPixel(x, y)
                    val pixel2 = bmp2.getPixel(x, y)

                    if (!isSimilarColor(pixel1, pixel2)) {
                        diffCount++
                    }
                }
            }

            (diffCount.toFloat() / totalPixels) * 100
        } catch (e: Exception) {
            100f
        }
    }
    /**
     * Each RGB channel must differ by less than the threshold, and alpha is ignored. Red 100
     * against 109 passes, while 100 against 110 fails.
     */
    private fun isSimilarColor(color1: Int, color2: Int, threshold: Int = 10): Boolean {
        val r1 = Color.red(color1)
        val g1 = Color.green(color1)
        val b1 = Color.blue(color1)
        val r2 = Color.red(color2)
        val g2 = Color.green(color2)
        val b2 = Color.blue(color2)

        val diffR = abs(r1 - r2)
        val diffG = abs(g1 - g2)
        val diffB = abs(b1 - b2)
        return diffR < threshold && diffG < threshold && diffB < threshold
    }

    private fun forwardFaces(faces: List<Face>) {
        val now = System.currentTimeMillis()
        val detectedDataIds = mutableSetOf<Int>()
        val newFaces = mutableListOf<TrackedFace>()
        val removedFaces = mutableListOf<TrackedFace>()


        faces.forEach { faceData ->
            val trackId = faceData.trackingId ?: faceData.hashCode()

            if (!android2dataFaceMap.containsKey(trackId)) {
                android2dataFaceMap[trackId] = idCounter++
            }
            val dataId = android2dataFaceMap[trackId]!!
            detectedDataIds.add(dataId)

            val emo = detectEmotion(faceData)


            // A first sighting opens a segment that starts now and is reported as new.
            if (!activeTrackedFaces.containsKey(dataId)) {
                val faceObj = TrackedFace(dataId, faceData, emo, now)
                activeTrackedFaces[dataId] = faceObj
                newFaces.add(faceObj)

            } else {
                val currentFace = activeTrackedFaces[dataId]!!
                val timeInBetween = now - currentFace.startTime

                // An emotion change ends the old segment with its elapsed duration and opens a new
                // one under the same id. Example: a segment started at 1000 and seen at 4000 ends
                // with duration 3000.
                if (currentFace.emotion.first != emo.first) {
                    currentFace.duration = timeInBetween
                    removedFaces.add(currentFace)

                    val faceObj = TrackedFace(dataId, faceData, emo, now)
                    activeTrackedFaces[dataId] = faceObj
                    newFaces.add(faceObj)
                } else {
                    // With the same emotion, only the running duration is updated and nothing is
                    // reported.
                    currentFace.duration = timeInBetween
                }
            }
        }

        // Ids active before but absent from this frame are ended and dropped from both maps. A
        // tracking id that comes back later gets a new sequential id.
        val toRemove = activeTrackedFaces.keys - detectedDataIds
        toRemove.forEach { dataId ->
            activeTrackedFaces[dataId]?.let {
                removedFaces.add(it)
                activeTrackedFaces.remove(dataId)
                android2dataFaceMap.values.remove(dataId)
            }
        }

        // Called for every forwarded frame, even when both lists are empty.
        listener(newFaces, removedFaces)
    }
}
