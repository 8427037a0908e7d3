/*
 * Runs each CameraX frame through two ML Kit face detection passes and turns the results into
 * per-face emotion sessions. analyze first runs a lightweight pass, and only when that pass finds
 * a face does detectFaces run a second pass with landmarks, contours, classification and tracking.
 * The faces from that pass go to updateSessions. updateSessions classifies each face, keeps
 * sessions in static maps shared by every instance, and reports the sessions that began and ended
 * to the listener as (newlyDetected, timedOut). A failed or empty frame is handled as a frame with
 * no faces. getDifferencePercentage is a separate pixel comparison of two bitmaps.
 */
package app.network;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.Image;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import app.logging.Logger;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import net.pelrevex.display4.util.EmotionFaces;

public final class EmotionAnalyzer implements ImageAnalysis.Analyzer {

    /**
     * Despite the names, these hold options, not detectors. A new client is built from them for
     * every frame and closed when its task completes.
     */
    private final FaceDetectorOptions fastDetector;
    private final FaceDetectorOptions detailedDetector;
    private final Function2 listener;

    public static final int maxFaces = 8;

    public static final Companion Companion = new Companion();
    /**
     * Maps each output id to its open FaceSession. The map is static, so all analyzer instances
     * read and change the same sessions.
     */
    private static final Map sessionsById = new LinkedHashMap();
    /**
     * Maps the detector's tracking id, or a Face hash code when there is none, to a stable output
     * id. Example: the first face with tracking id 42 gets 1, and the next new face gets 2.
     */
    private static final Map trackingIds = new LinkedHashMap();
    /**
     * Only increases, so an id is not handed out again after its face leaves.
     */
    private static int nextTrackingId = 1;

    // === Constructor ===
    public EmotionAnalyzer(Function2 listener) {
        this.listener = listener;

        // Options for the fast first pass and the detailed second pass
        FaceDetectorOptions fastOptions = new FaceDetectorOptions.Builder()
                .setPerformanceMode(1)
                .setClassificationMode(1)
                .build();

        FaceDetectorOptions detailedOptions = new FaceDetectorOptions.Builder()
                .setPerformanceMode(1)
                .setContourMode(2)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(2)
                .setMinFaceSize(0.2F)
                .enableTracking()
                .build();

        this.fastDetector = fastOptions;
        this.detailedDetector = detailedOptions;
    }

    @Override
    public void analyze(ImageProxy imageProxy) {
        Image mediaImage = imageProxy.getImage();
        if (mediaImage != null) {
            int rotation = imageProxy.getImageInfo().getRotationDegrees();
            InputImage image = InputImage.fromMediaImage(mediaImage, rotation);

            // ==== Stage1: Fast detection ====
            FaceDetector initialDetector = FaceDetection.getClient(this.fastDetector);

            // Results arrive asynchronously, and analyze returns before either pass finishes.
            Task task = initialDetector.process(image);
            Function1 function = (given0) -> detectFaces(this, image, imageProxy, (List) given0);
            // On success the face list goes to detectFaces. On failure the frame is closed and
            // handled as empty. Either way, the client is closed once the task completes.
            task.addOnSuccessListener(result -> forwardImageResult(function, result))
                    .addOnFailureListener(e -> onDetectFailed(imageProxy, this, e))
                    .addOnCompleteListener(t -> initialDetector.close());
        }
    }

    // Percentage of pixels that differ between the two bitmaps (100 if they cannot be compared)
    public final float getDifferencePercentage(Bitmap img1, Bitmap bmp2) {
        // A null first bitmap counts as fully different. A null second bitmap throws inside the
        // try and also yields 100, as do a size mismatch and any other exception.
        if (img1 == null) {
            return (float) 100;
        } else {
            try {
                if (img1.getWidth() == bmp2.getWidth() && img1.getHeight() == bmp2.getHeight()) {
                    int width = img1.getWidth();
                    int height = img1.getHeight();
                    int totalPixels = width * height;
                    int differingPixels = 0;

                    // Reads one pixel at a time with getPixel, so the cost grows with width times
                    // height.
                    for (int x = 0; x < width; ++x) {
                        for (int y = 0; y < height; ++y) {
                            int color1 = img1.getPixel(x, y);
                            int color2 = bmp2.getPixel(x, y);

                            // With threshold 10, a channel difference of 9 still counts as similar
                            // and a difference of 10 does not.
                            if (!colorsSimilar(color1, color2, 10)) {
                                ++differingPixels;
                            }
                        }
                    }
                    // Float division. Example: two 100 x 100 bitmaps with 250 differing pixels
                    // give 250 / 10000 * 100 = 2.5.
                    return (float) differingPixels / totalPixels * 100;
                } else {
                    return (float) 100;
                }
            } catch (Exception e) {
                return (float) 100;
            }
        }
    }

    // === Helper Functions ===

    // True when every RGB channel differs by less than the threshold
    private final boolean colorsSimilar(int color1, int color2, int threshold) {
        // Alpha is not compared, so pixels that differ only in transparency count as similar.
        int r1 = Color.red(color1);
        int g1 = Color.green(color1);
        int b1 = Color.blue(color1);
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);
        return Math.abs(r1 - r2) < threshold && Math.abs(g1 - g2) < threshold && Math.abs(b1 - b2) < threshold;
    }

    // === Session Management ===
    private final void updateSessions(List faces) {
        // Every face in this frame uses one timestamp, so the durations and new start times set in
        // a batch share the same clock value.
        long currentTime = System.currentTimeMillis();
        Set currentFaceIds = new LinkedHashSet();
        List newlyDetected = new ArrayList();
        List timedOut = new ArrayList();
        Iterator iterator = faces.iterator();

        while (iterator.hasNext()) {
            Face candidate = (Face) iterator.next();
            Integer trackingId = candidate.getTrackingId();
            int trackId;
            // A face without a tracking id falls back to the Face object's hash code as its key.
            if (trackingId != null) {
                trackId = trackingId;
            } else {
                trackId = candidate.hashCode();
            }

            // The first sighting of a key allocates the next output id.
            if (!trackingIds.containsKey(trackId)) {
                trackingIds.put(trackId, nextTrackingId++);
            }
            int id = ((Number) trackingIds.get(trackId)).intValue();

            currentFaceIds.add(id);
            Pair emotion = Companion.classify(candidate);

            FaceSession session;

            // An unseen id starts a session with duration 0 and reports it as newly detected.
            if (!sessionsById.containsKey(id)) {
                session = new FaceSession(id, candidate, emotion, currentTime, 0, true, null);
                sessionsById.put(id, session);
                newlyDetected.add(session);
            } else {
                session = (FaceSession) sessionsById.get(id);
                long elapsed = currentTime - session.getStartTime();

                // Sessions compare only the emotion code, the Pair's first element, not the
                // caption.
                int previousEmotion = ((Number) session.getEmotion().getFirst()).intValue();
                int currentEmotion = ((Number) emotion.getFirst()).intValue();

                if (previousEmotion != currentEmotion) {
                    // Emotion changed: close the old session and start a new one
                    session.setDuration(elapsed);
                    // The ended session keeps its final duration, and its replacement under the
                    // same id starts at currentTime.
                    timedOut.add(session);

                    session = new FaceSession(id, candidate, emotion, currentTime, 0, true, null);
                    sessionsById.put(id, session);
                    newlyDetected.add(session);
                } else {
                    // With the same emotion the session stays open and its duration becomes the
                    // time since it started. Example: a session started at 1000 ms and a frame at
                    // 4500 ms give a duration of 3500.
                    session.setDuration(elapsed);
                }
            }
        }

        // Sessions whose faces were not detected in this frame
        Set staleIds = new LinkedHashSet(sessionsById.keySet());
        // Any session whose id was not seen in this frame ends. With an empty face list, that is
        // every open session.
        staleIds.removeAll(currentFaceIds);
        Iterator staleIterator = staleIds.iterator();

        while (staleIterator.hasNext()) {
            int id = ((Number) staleIterator.next()).intValue();
            FaceSession session = (FaceSession) sessionsById.get(id);
            if (session != null) {
                timedOut.add(session);
                sessionsById.remove(id);
                // Drops the key-to-id mapping whose value is this id, so a returning face gets a
                // fresh id.
                trackingIds.values().remove(id);
            }
        }
        // Called on every processed frame, even when both lists are empty.
        this.listener.invoke(newlyDetected, timedOut);
    }

    /**
     * Callback for the first pass. With no faces, it closes the frame and ends all open sessions
     * without running the second pass. Otherwise it processes the same InputImage again with the
     * detailed options.
     */
    private static final Unit detectFaces(EmotionAnalyzer analyzer, InputImage image, ImageProxy imageProxy, List list) {
        if (list.isEmpty()) {
            imageProxy.close();
            analyzer.updateSessions(new ArrayList());
        } else {
            // ==== Stage2: Detailed detection ====
            FaceDetector detections = FaceDetection.getClient(analyzer.detailedDetector);
            Task task = detections.process(image);
            Function1 function = (given0) -> storeFacesAndClose(analyzer, imageProxy, (List) given0);
            // Success updates the sessions before the frame is closed. Cancellation only closes
            // the frame and leaves the sessions untouched. Failure closes the frame and ends all
            // sessions.
            task.addOnSuccessListener(result -> forwardResult(function, result))
                    .addOnCanceledListener(() -> closeImage(imageProxy))
                    .addOnFailureListener(e -> onDetectFailed(imageProxy, analyzer, e))
                    .addOnCompleteListener(t -> detections.close());
        }

        return Unit.INSTANCE;
    }

    /**
     * Static entry point to the same classification that updateSessions uses.
     */
    public static final Pair classifyEmotion(Face face) {
        return Companion.classify(face);
    }

    public static final class Companion {

        /**
         * Returns Pair(EmotionFaces id, caption), and a missing probability counts as 0. A smile
         * above 0.7 gives HAPPY. SURPRISED needs an eye open above 0.75, a wide mouth and a smile
         * below 0.5. Everything else is NEUTRAL. Example: smile 0.6, left eye 0.9 and a wide mouth
         * still give NEUTRAL, because 0.6 is not below 0.5.
         */
        public final Pair classify(Face face) {
            float smile = 0.0F;
            Float smilingProbability = face.getSmilingProbability();
            if (smilingProbability != null) {
                smile = smilingProbability;
            }

            float leftEyeOpen = 0.0F;
            Float leftEyeProbability = face.getLeftEyeOpenProbability();
            if (leftEyeProbability != null) {
                leftEyeOpen = leftEyeProbability;
            }

            float rightEyeOpen = 0.0F;
            Float rightEyeProbability = face.getRightEyeOpenProbability();
            if (rightEyeProbability != null) {
                rightEyeOpen = rightEyeProbability;
            }

            Pair pair;
            EmotionFaces emotion;
            String caption;
            if (!((double) smile > 0.7)) {
                // Either eye is enough. With both eyes at or below 0.75, the landmark check is
                // skipped.
                if ((double) leftEyeOpen > 0.75 || (double) rightEyeOpen > 0.75) {
                    List landmarks = face.getAllLandmarks();

                    if (this.isSurprised(landmarks, face.getBoundingBox().width()) && (double) smile < 0.5) {
                        emotion = EmotionFaces.SURPRISED;
                        caption = "Surprised \ud83d\ude2e";
                    } else {
                        emotion = EmotionFaces.NEUTRAL;
                        caption = "Neutral \ud83d\ude10";
                    }
                } else {
                    emotion = EmotionFaces.NEUTRAL;
                    caption = "Neutral \ud83d\ude10";
                }
            } else {
                emotion = EmotionFaces.HAPPY;
                caption = "Happy \ud83d\ude0a";
            }

            pair = TuplesKt.to(emotion, caption);
            // Only the enum's id is kept in the returned pair, not the EmotionFaces value itself.
            int num = ((EmotionFaces) pair.getFirst()).getId();

            return new Pair(num, pair.getSecond());
        }

        /**
         * Compares the straight-line distance between the two mouth landmarks with the face box
         * width. If either landmark is missing, the result is false.
         */
        private final boolean isSurprised(List list, int faceWidth) {
            // Positions of the two mouth landmarks (types 5 and 11)
            PointF left = null;
            for (Object item : list) {
                if (((FaceLandmark) item).getLandmarkType() == 5) {
                    left = ((FaceLandmark) item).getPosition();
                    break;
                }
            }

            PointF right = null;
            for (Object item : list) {
                if (((FaceLandmark) item).getLandmarkType() == 11) {
                    right = ((FaceLandmark) item).getPosition();
                    break;
                }
            }

            if (left != null && right != null) {
                double dx = right.x - left.x;
                double exponent = 2;
                float mouthWidth = (float) Math.sqrt((float) Math.pow(dx, exponent) + (float) Math.pow(right.y - left.y, exponent));

                boolean isSurprised = false;
                // Strictly greater than 28% of the face width. Example: a face width of 200 px
                // gives a threshold of 56, so a 60 px mouth counts as surprised and a 56 px mouth
                // does not.
                if (mouthWidth > faceWidth * 0.28F) {
                    isSurprised = true;
                }

                // Logs the measured widths and the decision under the CAMERA tag for every face
                // that has both landmarks.
                Logger.Companion logger = Logger.Companion;
                logger.tag("CAMERA").log("Mouth width value: %s", mouthWidth);
                logger.tag("CAMERA").log("Face width value: %s", faceWidth);
                logger.tag("CAMERA").log("Return value: %s", isSurprised);

                return isSurprised;
            }

            return false;
        }

        // Prevents manual instantiation
        private Companion() {
        }
    }

    /**
     * Sessions are updated before the frame is closed, so the frame stays held until the listener
     * returns.
     */
    private static final Unit storeFacesAndClose(EmotionAnalyzer analyzer, ImageProxy imageProxy, List list) {
        analyzer.updateSessions(list);
        imageProxy.close();

        return Unit.INSTANCE;
    }

    private static final void forwardResult(Function1 function, Object result) {
        function.invoke(result);
    }

    private static final void closeImage(ImageProxy image) {
        image.close();
    }

    private static final void forwardImageResult(Function1 function, Object result) {
        function.invoke(result);
    }

    /**
     * A failed detection is treated like a frame with no faces: every open session ends and is
     * reported as timed out.
     */
    private static final void onDetectFailed(ImageProxy imageProxy, EmotionAnalyzer analyzer, Exception it) {
        imageProxy.close();
        analyzer.updateSessions(new ArrayList());
    }

}
