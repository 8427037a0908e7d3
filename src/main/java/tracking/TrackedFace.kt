package tracking

import com.google.mlkit.vision.face.Face

/**
 * One face seen by FaceDetectionHelperAnalyzer under one emotion: its data id, the detector's face,
 * the emotion (id, caption), when the session started and how long it has lasted (ms).
 */
data class TrackedFace(
    val dataId: Int,
    val face: Face,
    val emotion: Pair<Int, String>,
    val startTime: Long,
    var duration: Long = 0L
)
