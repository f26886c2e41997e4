/*
 * Keeps the most recent reading from each of five sensor types: acceleration, gyroscope, magnetic
 * field, linear acceleration and light. The instance listens to the sensors itself, and the
 * readings are stored in public fields that other code reads. getInstance shares one instance
 * across the process. register must be called before any values arrive, and unregister stops every
 * sensor at once.
 */
package dk.itu.mickneupart.thingsfinder.scanning

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class SensorHandler (val sensorManager: SensorManager) : SensorEventListener {
    /**
     * Any of these can be null when the device lacks that sensor, and register skips those.
     */
    private val mLight: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
    private val mGyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val mMag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val mAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val mLinearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)

    /**
     * Each array holds only the latest event's values, not a history. It stays empty until the
     * first event of that type arrives.
     */
    var accelerometerList = arrayOf<Float>()
    var gyroscopeList = arrayOf<Float>()
    var magneticList = arrayOf<Float>()
    var linearAccelerometerList = arrayOf<Float>()
    var lightList  = arrayOf<Float>()

    fun register() {
        if (mAcceleration != null) {
            sensorManager.registerListener(this, mAcceleration, SensorManager.SENSOR_DELAY_NORMAL)
        }

        if (mGyro != null) {
            sensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_NORMAL)
        }

        if (mMag != null) {
            sensorManager.registerListener(this, mMag, SensorManager.SENSOR_DELAY_NORMAL)
        }

        if (mLinearAcceleration != null) {
            sensorManager.registerListener(this, mLinearAcceleration, SensorManager.SENSOR_DELAY_NORMAL)
        }

        if (mLight != null) {
            sensorManager.registerListener(this, mLight, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun unregister() {
        sensorManager.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * A null event would throw here.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        // keep the latest reading of each sensor type
        val type  = event!!.sensor.type
        when (type) {
            // toTypedArray makes a new boxed copy, so later events never change an array a reader
            // already holds.
            Sensor.TYPE_ACCELEROMETER -> accelerometerList = event.values.toTypedArray()
            Sensor.TYPE_MAGNETIC_FIELD -> magneticList = event.values.toTypedArray()
            Sensor.TYPE_GYROSCOPE -> gyroscopeList = event.values.toTypedArray()
            Sensor.TYPE_LINEAR_ACCELERATION -> linearAccelerometerList = event.values.toTypedArray()
            Sensor.TYPE_LIGHT -> lightList = event.values.toTypedArray()
        }
    }

    companion object {
        private var instance: SensorHandler? = null

        /**
         * Synchronized so that threads calling at the same time cannot create two instances. Only
         * the first caller's context is used, and later contexts are ignored.
         */
        @Synchronized
        fun getInstance(ctx: Context): SensorHandler {
            if (instance == null) {
                val sensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
                instance = SensorHandler(sensorManager)
            }
            return instance!!
        }

    }
}
