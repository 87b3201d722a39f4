/*
 * Tracks the device accelerometer. startMotionUpdate registers this object as listener on the
 * first accelerometer; onSensorChanged then overwrites the three axis values and their timestamp
 * on each event; stopMotionUpdate unregisters it. Callers read the latest values through the
 * public getters, which stay 0 and null before the first event.
 */
package jp.co.galmemex.bizsd.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.Date

/**
 * 加速度センサー取得
 *
 */
internal class LegacySensorUtil(ctx: Context): SensorEventListener {
    /**
     * センサーマネージャ
     */
    private val sensorManager: SensorManager

    /**
     * 加速度最終更新日
     *
     * return 加速度最終更新日
     */
    var accDate: Date? = null
        private set
    /**
     * x：加速度
     *
     * return X軸加速度
     */
    var accX: Float = 0.toFloat()
        private set
    /**
     * y：加速度
     *
     * return Y軸加速度
     */
    var accY: Float = 0.toFloat()
        private set
    /**
     * z：加速度
     *
     * return Z軸加速度
     */
    var accZ: Float = 0.toFloat()
        private set
    /**
     * モーション監視状態 true:有効,false:無効
     */
    var isMotionUpdate: Boolean = false
        private set

    init {
        this.sensorManager = ctx.getSystemService(SensorManager::class.java)
    }

    /**
     * 加速度の監視を開始する。
     *
     * @param delay 取得間隔(ミリ秒)
     * @return 開始できたらtrue
     */
    fun startMotionUpdate( delay : Int) : Boolean {

        val sensors = sensorManager.getSensorList( Sensor.TYPE_ACCELEROMETER )
        // A null or empty sensor list returns false without registering or changing
        // isMotionUpdate.
        if( sensors?.isEmpty() != false ) return false
        // The delay is given in milliseconds but the framework expects microseconds, so 20 ms
        // becomes 20000.
        sensorManager.registerListener(
            this, sensors[0],
            delay * 1000
        )

        this.isMotionUpdate = true
        return true
    }

    /**
     * モーションを停止する。
     *
     * @return 常にtrue
     */
    fun stopMotionUpdate(): Boolean {

        this.sensorManager.unregisterListener( this )
        isMotionUpdate = false
        return true
    }

    override fun onSensorChanged(event: SensorEvent) {
        when( event.sensor.type ){
            Sensor.TYPE_ACCELEROMETER -> {
                // Dividing by -9.81 gives the reading in units of g with the sign inverted; a
                // device lying flat that reports about 9.81 on Z gives accZ near -1.
                this.accX = event.values[0] / -9.81f // X軸の加速度
                this.accY = event.values[1] / -9.81f // Y軸の加速度
                this.accZ = event.values[2] / -9.81f // Z軸の加速度
                accDate = Date(System.currentTimeMillis())
            }
            else -> {}
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }
}
