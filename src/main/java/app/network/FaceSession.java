/*
 * Holds one face's emotion session as EmotionAnalyzer builds it: an output id, the detected Face,
 * the emotion pair, a start time and a running duration. After construction only duration changes,
 * through setDuration, and only the id, face, emotion, start time and duration have getters.
 * equals, hashCode and toString cover all seven fields, including the active flag and the optional
 * photo.
 */
package app.network;

import android.graphics.Bitmap;

import com.google.mlkit.vision.face.Face;

import java.util.Objects;

import kotlin.Pair;

public final class FaceSession {
    private final int faceId; // Unique ID for tracking
    private final Face face; // ML Kit face object
    private Pair emotion; // Emotion code and caption
    /**
     * EmotionAnalyzer fills this from System.currentTimeMillis, so it is epoch milliseconds.
     */
    private long startTime; // Time when session started
    private long duration; // Duration in milliseconds
    private boolean isActive; // Whether the face is currently visible
    private Bitmap photo; // Captured face photo (optional)

    public FaceSession(int faceId, Face face, Pair emotion, long startTime, long duration, boolean isActive, Bitmap photo) {
        this.faceId = faceId;
        this.face = face;
        this.emotion = emotion;
        this.startTime = startTime;
        this.duration = duration;
        this.isActive = isActive;
        this.photo = photo;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final Pair getEmotion() {
        return this.emotion;
    }

    public final Face getFace() {
        return this.face;
    }

    public final int getFaceId() {
        return this.faceId;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    @Override
    public boolean equals(Object other) {
        // Field-by-field equality, so two copies of the same session stop being equal once either
        // one's duration is updated.
        if (this == other) {
            return true;
        } else if (!(other instanceof FaceSession)) {
            return false;
        } else {
            FaceSession session = (FaceSession) other;
            if (this.faceId != session.faceId) {
                return false;
            } else if (!Objects.equals(this.face, session.face)) {
                return false;
            } else if (!Objects.equals(this.emotion, session.emotion)) {
                return false;
            } else if (this.startTime != session.startTime) {
                return false;
            } else if (this.duration != session.duration) {
                return false;
            } else if (this.isActive != session.isActive) {
                return false;
            } else {
                return Objects.equals(this.photo, session.photo);
            }
        }
    }

    /**
     * Changes a field that equals and hashCode read, so a session stored in a hash-based set or
     * used as a map key would no longer be found after this call.
     */
    public final void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier of 31. face and emotion are dereferenced
        // directly, so both must be non-null here, while a null photo adds 0.
        int result = this.faceId;
        result = result * 31 + this.face.hashCode();
        result = result * 31 + this.emotion.hashCode();
        result = result * 31 + Long.hashCode(this.startTime);
        result = result * 31 + Long.hashCode(this.duration);
        result = result * 31 + Boolean.hashCode(this.isActive);
        return result * 31 + (this.photo == null ? 0 : this.photo.hashCode());
    }

    @Override
    public String toString() {
        int faceId = this.faceId;
        Face face = this.face;
        Pair emotion = this.emotion;
        long startTime = this.startTime;
        long duration = this.duration;
        boolean isActive = this.isActive;
        Bitmap photo = this.photo;
        // Embeds the Face's and the Bitmap's own toString output, so the result depends on those
        // classes.
        return "FaceSession(faceId=" + faceId + ", face=" + face + ", emotion=" + emotion + ", startTime=" + startTime + ", duration=" + duration + ", isActive=" + isActive + ", photo=" + photo + ")";
    }

}
