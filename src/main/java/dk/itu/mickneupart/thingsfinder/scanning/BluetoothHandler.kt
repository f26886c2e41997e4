/*
 * Runs classic Bluetooth device discovery and reports the devices it saw in one broadcast.
 * getInstance keeps one shared handler, and register must run before initDiscovery so the
 * adapter's started, found and finished events reach onReceive. A started event clears the device
 * list, each found event appends a mac and signal result, and a finished event sends a
 * DISCOVERY_FINISHED intent carrying the list under BLUETOOTH_RESULTS. The companion isScanning
 * flag is shared by every caller and stops a second discovery from starting while one is running.
 * BluetoothResult is Parcelable so that the list can travel inside the intent.
 */
package dk.itu.mickneupart.thingsfinder.scanning

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import dk.itu.mickneupart.thingsfinder.authenticate.AuthenticationActivity

class BluetoothHandler(val btAdapter: BluetoothAdapter, val ctx: Context) : BroadcastReceiver() {
    /**
     * Filled only between a started and a finished event; this same list object is put into the
     * finished intent.
     */
    val devices: ArrayList<BluetoothResult> = ArrayList()
    val filter: IntentFilter = IntentFilter()

    companion object {
        var DISCOVERY_FINISHED: String = "dk.itu.mickneupart.thingsfinder.DISCOVERY_FINISHED"
            private set
        var BLUETOOTH_RESULTS: String = "dk.itu.mickneupart.thingsfinder.BLUETOOTH_RESULTS"
            private set

        @Volatile
        public var isScanning: Boolean = false

        private var instance: BluetoothHandler? = null

        // Only the first call's context is kept; the contexts passed on later calls are ignored.
        @Synchronized
        public fun getInstance(ctx: Context): BluetoothHandler {
            if (instance == null) {
                instance = BluetoothHandler(BluetoothAdapter.getDefaultAdapter(), ctx)
            }
            return instance!!
        }
    }

    init {
        with(filter) {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_FOUND)
        }
    }

    public fun register() {
        // Clears a flag that may still be set from an earlier run, which would otherwise make
        // initDiscovery skip starting a scan.
        isScanning = false
        ctx.registerReceiver(this, filter)
    }

    public fun unregister() {
        ctx.unregisterReceiver(this)
    }

    /**
     * Returns true when a scan is running or when Bluetooth is off and an empty result has already
     * been broadcast; returns false only when the adapter refuses to start discovery.
     */
    public fun initDiscovery(): Boolean {
        // With Bluetooth off, an empty result is reported right away
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled) {
            with (Intent().apply {
                action = DISCOVERY_FINISHED
                putExtra(BLUETOOTH_RESULTS, ArrayList<BluetoothResult>())
            }) {
                ctx?.sendBroadcast(this)
            }
            isScanning = false;
            return true
        } else if (!isScanning) {
            // startDiscovery returns false when discovery cannot start, which leaves the flag
            // false so a later call can try again.
            isScanning = btAdapter.startDiscovery()
        }
        return isScanning;
    }

    public fun isScanning(): Boolean {
        return BluetoothHandler.isScanning
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                Log.d(AuthenticationActivity.TAG, "Bluetooth discovery started")
                devices.clear()
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                Log.d(AuthenticationActivity.TAG, "Bluetooth discovery ended, found: ${devices.size}")
                with (Intent().apply {
                    action = DISCOVERY_FINISHED
                    putExtra(BLUETOOTH_RESULTS, devices)
                }) {
                    // The flag is cleared before the broadcast so that receivers reacting to it
                    // can start a new scan at once.
                    isScanning = false;
                    context?.sendBroadcast(this)
                }
            }
            BluetoothDevice.ACTION_FOUND -> {
                // Throws if the intent carries no device extra.
                val device: BluetoothDevice
                        = intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!

                // Short.MIN_VALUE is stored when the intent has no signal-strength extra.
                val rssi: Short = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)

                Log.d(AuthenticationActivity.TAG, "Bluetooth mac found: $device, $rssi")

                // For a BluetoothDevice, toString yields its hardware address.
                devices.add(BluetoothResult(device.toString(), rssi))
            }
        }
    }

    class BluetoothResult(val mac: String, val rssi: Short) : Parcelable {
        /**
         * Reads fields in the order writeToParcel writes them, a string and then an int. The
         * signal value is widened to an int for the parcel and narrowed back to a short here.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString()!!,
                parcel.readInt().toShort()
        ) {
        }

        override fun toString(): String {
            return "{ mac: $mac, rssi: $rssi }"
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(mac)
            parcel.writeInt(rssi.toInt())
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<BluetoothResult> {
            override fun createFromParcel(parcel: Parcel): BluetoothResult {
                return BluetoothResult(parcel)
            }

            override fun newArray(size: Int): Array<BluetoothResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
