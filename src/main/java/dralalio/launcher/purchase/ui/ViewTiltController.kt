/*
 * Tilts a view in 3D from two inputs: the game rotation vector sensor and finger drags over a
 * touch group. Sensor samples add each frame's angle change to angleX/angleY, drags set
 * offsetX/offsetY, and applyRotation maps their sums onto the view's rotationX/rotationY.
 * Releasing the finger, or holding the device still past a deadline, clears all of them and starts
 * two springs that pull the view back to zero. The settled flag blocks sensor input from that
 * reset until onAnimationEnd sees both springs stopped. start registers the sensor listener and
 * stop unregisters it and recycles the velocity tracker.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import weather.density
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sin

class ViewTiltController(context: Context, targetView: View, touchGroup: ViewGroup) :
    SensorEventListener,
    DynamicAnimation.OnAnimationEndListener {
    /**
     * Filled by getAngleChange with radian deltas between the current and previous rotation
     * matrices; index 1 drives rotationX and index 2 drives rotationY.
     */
    private val angleChange: FloatArray = FloatArray(3)
    private var angleX = 0f
    private var angleY = 0f
    /**
     * Rotation matrix of the last sample, compared against the next one; zero-filled on reset.
     */
    private val previousMatrix: FloatArray = FloatArray(9)
    private val rotationMatrix: FloatArray = FloatArray(9)
    private val springX: SpringAnimation
    /**
     * False while a finger is down, so a still device cannot trigger a spring-back during a drag.
     */
    private var active = false
    private var lastTimestamp: Long = 0
    private var maxFlingVelocity = 0f
    /**
     * Sensor timestamp in nanoseconds after which stillness triggers a reset; -1 means no deadline
     * is pending.
     */
    private var nextUpdateTime: Long = 0
    private var offsetX = 0f
    private var offsetY = 0f
    private var registered = false
    private var rotationSensor: Sensor? = null
    private lateinit var sensorManager: SensorManager
    /**
     * True from resetAndSpring until both springs have ended; sensor samples are ignored
     * meanwhile.
     */
    private var settled = false
    private val springY: SpringAnimation
    private val targetView: View
    private val touchGroup: ViewGroup
    private lateinit var velocityTracker: VelocityTracker

    init {
        var spring: SpringForce

        this.targetView = targetView
        this.touchGroup = touchGroup

        this.sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        this.rotationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        this.nextUpdateTime = -1
        this.active = true
        this.velocityTracker = VelocityTracker.obtain()

        // One force is shared by both springs, resting at 0 degrees; a damping ratio of 0.5 makes
        // the return overshoot before settling.
        spring = SpringForce(0f).apply {
            setDampingRatio(0.5f)
            setStiffness(200f)
        }

        springX = SpringAnimation(targetView, DynamicAnimation.ROTATION_X).apply {
            setSpring(spring)
            addEndListener(this@ViewTiltController)
            // The ±25 degree clamp lies outside applyRotation's ±18 degree output, so it only
            // limits overshoot from a fast fling.
            setMinValue(-25f)
            setMaxValue(25f)
        }

        springY = SpringAnimation(targetView, DynamicAnimation.ROTATION_Y).apply {
            setSpring(spring)
            addEndListener(this@ViewTiltController)
            setMinValue(-25f)
            setMaxValue(25f)
        }

        var startX = 0f
        var startY = 0f
        var startOffsetX = 0f
        var startOffsetY = 0f
        val density = density(context)
        this.maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()

        // Start points live in the closure so each move is measured from the last ACTION_DOWN;
        // returning true consumes every event.
        touchGroup.setOnTouchListener { _, event ->
            this.velocityTracker.addMovement(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    startOffsetX = this.offsetX
                    startOffsetY = this.offsetY
                    this.springX.cancel()
                    this.springY.cancel()
                    this.active = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Axes cross over: horizontal drag changes offsetY and vertical drag changes
                    // offsetX. Dragging 100 px right at density 2 gives dx = -0.25, so offsetY
                    // drops by 0.125 rad.
                    val dx = (event.x - startX) * -SENSITIVITY_FACTOR
                    val dy = (event.y - startY) * SENSITIVITY_FACTOR
                    this.offsetX = startOffsetX + (dy / density)
                    this.offsetY = startOffsetY + (dx / density)
                    applyRotation()
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // Velocity is in px/s, capped at the fling maximum; a 1000 px/s horizontal
                    // fling becomes a -12.5 start velocity.
                    this.velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity)
                    resetAndSpring(
                        this.velocityTracker.xVelocity * -SENSITIVITY_FACTOR * 5f,
                        this.velocityTracker.yVelocity * SENSITIVITY_FACTOR * 5f
                    )
                    this.active = true
                }
            }
            true
        }
    }

    private fun applyRotation() {
        // The summed angle is clamped to ±π/4, doubled and passed through sine, times 18 degrees;
        // 0.2 rad gives sin(0.4)·18 ≈ 7.0 degrees.
        this.targetView.setRotationX((sin(
            (this.angleX + this.offsetX).coerceIn(-0.7853982f, 0.7853982f) * 2.0
        ) * 0.1 * 180.0).toFloat())

        this.targetView.setRotationY((sin(
            (this.angleY + this.offsetY).coerceIn(-0.7853982f, 0.7853982f) * 2.0
        ) * 0.1 * 180.0).toFloat())
    }

    private fun resetAndSpring(velocityX: Float, velocityY: Float) {
        this.offsetY = 0f
        this.offsetX = this.offsetY
        this.angleY = 0f
        this.angleX = this.angleY
        previousMatrix.fill(0f)
        // Crossed to match the drag mapping: vertical velocity drives rotationX, horizontal drives
        // rotationY.
        this.springX.setStartVelocity(velocityY)
        this.springY.setStartVelocity(velocityX)
        this.springX.start()
        this.springY.start()
        this.nextUpdateTime = -1
        this.settled = true
    }

    override fun onAnimationEnd(
        animation: DynamicAnimation<out DynamicAnimation<*>>?,
        canceled: Boolean,
        value: Float,
        velocity: Float
    ) {
        // Each spring's end fires this callback, so settled clears only once neither is running.
        if (!this.springY.isRunning() && !this.springX.isRunning()) {
            this.settled = false
        }
    }

    fun stop() {
        if (!this.registered) {
            return
        }
        this.registered = false
        this.sensorManager.unregisterListener(this)
        this.velocityTracker.recycle()
    }

    fun start() {
        if (this.registered) {
            return
        }
        this.registered = true
        // 50000 µs is about 20 samples per second; without the sensor only touch tilts the view.
        this.rotationSensor?.let { this.sensorManager.registerListener(this, it, 50000) }
        this.velocityTracker = VelocityTracker.obtain()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (this.settled) {
            return
        }
        if (event == null || event.sensor.type != Sensor.TYPE_GAME_ROTATION_VECTOR) {
            return
        }
        SensorManager.getRotationMatrixFromVector(this.rotationMatrix, event.values)
        SensorManager.getAngleChange(this.angleChange, this.rotationMatrix, this.previousMatrix)
        this.rotationMatrix.copyInto(this.previousMatrix)
        // Angular speed since the previous sample; tiny values are treated as sensor noise
        val angularSpeed = hypot(this.angleChange[1].toDouble(), this.angleChange[2].toDouble()) / abs(
            event.timestamp - this.lastTimestamp
        )
        // A lastTimestamp of 0 means no baseline yet; the first sample only records its time and
        // applies no rotation.
        if (this.lastTimestamp == 0L) {
            if (!(this.angleChange[0] == 0f && this.angleChange[1] == 0f)) {
                this.lastTimestamp = event.timestamp
                return
            }
            return
        }
        this.lastTimestamp = event.timestamp
        // Speed is radians per nanosecond, so 2e-10 is about 0.2 rad/s; below it the device counts
        // as still and, once the deadline passes with no finger down, springs back.
        if (angularSpeed < 2e-10) {
            if (this.nextUpdateTime != -1L && this.nextUpdateTime < this.lastTimestamp && this.active) {
                resetAndSpring(0f, 0f)
                return
            }
            return
        }
        // Each moving sample pushes the stillness deadline 100 ms ahead.
        this.nextUpdateTime = this.lastTimestamp + 100000000
        this.angleX -= this.angleChange[1]
        this.angleY -= this.angleChange[2]
        applyRotation()
    }

    companion object {
        /**
         * Converts pixels of drag into radians of offset before the density division.
         */
        private const val SENSITIVITY_FACTOR = 0.0025f
    }
}
