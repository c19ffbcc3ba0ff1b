/*
 * Caps or bounds integer and float layout values with coerce calls.
 */
package weather

/**
 * Small clamping helpers for layout values.
 */
object MathUtils {
    /**
     * The lower bound is applied last, so when min exceeds max the result is min: clamp(5, 10, 3)
     * gives 10.
     */
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceAtMost(max).coerceAtLeast(min)

    /**
     * A fade or strip length that fits in [available]: never longer than it and never negative.
     */
    fun clampLength(length: Int, available: Int): Int = length.coerceAtMost(available).coerceAtLeast(0)
}

/**
 * [value], capped at [max].
 */
fun clamp(value: Float, max: Float): Float = value.coerceAtMost(max)

/**
 * [value], capped at [max].
 */
fun clamp(value: Int, max: Int): Int = value.coerceAtMost(max)
