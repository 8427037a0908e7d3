package net.pelrevex.display4.util

/** The emotions the face analyzers tell apart; the id is what the face records store. */
enum class EmotionFaces(val id: Int) {
    HAPPY(1),
    SURPRISED(2),
    NEUTRAL(3)
}
