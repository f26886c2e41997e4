/*
 * A started service with no binding that runs a ScanCollector for each start request on one
 * background thread. Callers use startScanning, which packs a light's name, its on/off state and
 * two timestamps into intent extras. onCreate must finish first: it creates the handler thread
 * that onStartCommand posts to, and it registers the shared sensor and Bluetooth handlers. Each
 * start request is copied into a Message, and requests are handled one at a time in arrival order.
 * onDestroy unregisters the handlers and ends the thread.
 */
package dk.itu.mickneupart.thingsfinder.scanning

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log

import com.philips.lighting.model.PHLight

import dk.itu.mickneupart.thingsfinder.authenticate.AuthenticationActivity

class ScanCollectorService : Service() {

    private lateinit var mServiceHandler: ServiceHandler
    private lateinit var mServiceLooper: Looper
    lateinit var sensorHandler: SensorHandler
    lateinit var btHandler: BluetoothHandler

    companion object {
        val ACTIVITY_START = "dk.itu.mickneupart.thingsfinder.extra.ACTIVITY_START"
        val INTERACTION_START = "dk.itu.mickneupart.thingsfinder.extra.INTERACTION_START"
        val TARGET = "dk.itu.mickneupart.thingsfinder.extra.TARGET"
        val TARGET_STATUS = "dk.itu.mickneupart.thingsfinder.extra.TARGET_STATUS"

        /**
         * The light's on state is sent as 1 or 0. Each call sends another start request to the
         * running service instead of creating a new one.
         */
        fun startScanning(ctx: Context, light: PHLight, activityStart: Long, interactionStart: Long) {
            val i = Intent(ctx, ScanCollectorService::class.java)
            i.putExtra(TARGET, light.name)
            i.putExtra(TARGET_STATUS, if (light.lastKnownLightState.isOn) 1 else 0)
            i.putExtra(INTERACTION_START, interactionStart)
            i.putExtra(ACTIVITY_START, activityStart)
            ctx.startService(i)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The handler has to exist before any start request arrives, because onStartCommand sends to
     * it right away.
     */
    override fun onCreate() {
        // get and register sensor handler
        sensorHandler = SensorHandler.getInstance(baseContext)
        btHandler = BluetoothHandler.getInstance(baseContext)

        val thread = HandlerThread(
                "ScanCollectorService",
                Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.looper
        mServiceHandler = ServiceHandler(mServiceLooper)

        // Registration lasts for the life of the service. SensorHandler is a process-wide
        // singleton, so registering and unregistering it affects every user of that instance.
        sensorHandler.register()
        btHandler.register()
    }

    /**
     * Missing extras default to null or 0. The values are copied into a Bundle so that the
     * background thread does not depend on the Intent.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val newTarget = intent.getStringExtra(TARGET)
        val targetStatus = intent.getIntExtra(TARGET_STATUS, 0)
        val interactionStart = intent.getLongExtra(INTERACTION_START, 0)
        val activityStart = intent.getLongExtra(ACTIVITY_START, 0)

        val bun = Bundle()
        bun.putString(TARGET, newTarget)
        bun.putInt(TARGET_STATUS, targetStatus)
        bun.putLong(INTERACTION_START, interactionStart)
        bun.putLong(ACTIVITY_START, activityStart)

        val msg = mServiceHandler.obtainMessage()
        msg.arg1 = startId
        msg.data = bun

        mServiceHandler.sendMessage(msg)

        // If the system kills the service, it is not recreated unless start requests are still
        // pending.
        return START_NOT_STICKY
    }

    /**
     * Handler that receives messages from the thread
     */
    private inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            Log.d(AuthenticationActivity.TAG, "$msg.")

            val data = msg.data
            // The activity start is passed before the interaction start, which is the reverse of
            // the parameter order in startScanning.
            ScanCollector(baseContext,
                    data.getString(TARGET),
                    data.getInt(TARGET_STATUS),
                    data.getLong(ACTIVITY_START),
                    data.getLong(INTERACTION_START)
            )
        }
    }

    override fun onDestroy() {
        // unregister trackers
        sensorHandler.unregister()
        btHandler.unregister()
        // Quitting the looper drops any messages still queued and ends the background thread.
        mServiceLooper.quit()

        super.onDestroy()
    }
}
