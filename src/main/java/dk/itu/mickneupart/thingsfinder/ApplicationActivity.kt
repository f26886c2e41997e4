/*
 * Shows the lights of the already selected Hue bridge in a list and lets the user toggle one by
 * tapping its row; each toggle also starts a scan. onCreate creates the SDK, registers
 * phNotificationlistener and builds the first adapter from the bridge's resource cache. Later
 * cache updates rebuild the adapter on the UI thread, keeping the scroll position. A tap flips the
 * light's on state, starts ScanCollectorService with the tracker's timestamps and sends the new
 * state, and phListener then refreshes the list. The bridge heartbeat is turned on in onStart and
 * onResume and off in onPause and onDestroy, and onDestroy also disconnects and unregisters the
 * listener.
 */
package dk.itu.mickneupart.thingsfinder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.philips.lighting.hue.listener.PHLightListener
import com.philips.lighting.hue.sdk.PHAccessPoint
import com.philips.lighting.hue.sdk.PHHueSDK
import com.philips.lighting.hue.sdk.PHSDKListener
import com.philips.lighting.model.PHBridge
import com.philips.lighting.model.PHBridgeResource
import com.philips.lighting.model.PHHueError
import com.philips.lighting.model.PHHueParsingError
import com.philips.lighting.model.PHLight
import com.philips.lighting.model.PHLightState

import dk.itu.mickneupart.thingsfinder.authenticate.AuthenticationActivity
import dk.itu.mickneupart.thingsfinder.scanning.InteractionTracker
import dk.itu.mickneupart.thingsfinder.scanning.ScanCollectorService

import org.jetbrains.anko.runOnUiThread

class ApplicationActivity : AppCompatActivity() {

    private lateinit var lightsAdapter: PHLightListAdapter
    /**
     * Click listeners index into this list by row position, so it must stay the same list the
     * current adapter shows; createLightsAdapter replaces both together.
     */
    private lateinit var lights: List<PHLight>
    lateinit var phHueSDK: PHHueSDK
    private lateinit var recyclerviewDevice: RecyclerView
    private var wifiManager: WifiManager? = null    // init in onCreate()

    /**
     * Request codes that tell the callbacks apart; only REQUEST_LOCATION_SETTINGS is checked, in
     * onActivityResult.
     */
    val MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0
    val MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 1
    val REQUEST_LOCATION_SETTINGS = 2

    /**
     * Set in onCreate; its start time is reset in onCreate and onResume and read on every tap in
     * updatePHLight.
     */
    lateinit var interactionTracker: InteractionTracker

    /**
     * Listens for bridge events.
     * It rebuilds the recycler view showing lights when the bridge cache is updated
     */
    private val phNotificationlistener = object : PHSDKListener {
        override fun onBridgeConnected(bridge: PHBridge?, username: String?) {

        }

        override fun onParsingErrors(errors: List<PHHueParsingError>?) {

        }

        override fun onAccessPointsFound(accessPoints: List<PHAccessPoint>?) {

        }

        override fun onConnectionLost(accessPoint: PHAccessPoint?) {

        }

        override fun onAuthenticationRequired(accessPoint: PHAccessPoint?) {

        }

        override fun onError(code: Int, message: String?) {

        }

        override fun onConnectionResumed(bridge: PHBridge?) {

        }

        // The bridge is force-unwrapped, so a null bridge here throws before the list is touched.
        override fun onCacheUpdated(cacheIds: List<Int>?, bridge: PHBridge?) {
            phHueSDK.selectedBridge = bridge!! // select the updated bridge
            // Views may only change on the UI thread, so the rebuild is posted there.
            applicationContext.runOnUiThread {
                // get current state
                val llm = recyclerviewDevice.layoutManager as LinearLayoutManager
                // Swapping adapters would lose the list's scroll position, so the layout manager
                // state is saved before the swap and restored after it.
                val state = llm.onSaveInstanceState()
                // createLightsAdapter also replaces lights and lightsAdapter, so later taps and
                // onSuccess use the new cache contents.
                recyclerviewDevice.swapAdapter(createLightsAdapter(phHueSDK.selectedBridge.resourceCache.allLights), true)
                llm.onRestoreInstanceState(state) // restore current state
            }

        }
    }

    val phListener: PHLightListener = object : PHLightListener {
        override fun onStateUpdate(changes: Map<String, String>, errors: List<PHHueError>) {
            Log.d(AuthenticationActivity.TAG, "Light has updated " + changes)
        }

        override fun onReceivingLights(lights: List<PHBridgeResource>?) {
            println("hello")
        }

        // Runs after a successful updateLightState from updatePHLight and redraws every row, since
        // the adapter is not told which light changed.
        override fun onSuccess() {
            applicationContext.runOnUiThread { lightsAdapter.notifyDataSetChanged() }
        }

        override fun onReceivingLightDetails(light: PHLight) {

        }

        override fun onError(code: Int, message: String) {

        }

        override fun onSearchComplete() {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application)

        // Each permission is requested only if not yet granted; onCreate does not wait for the
        // answer and carries on.
        if (ContextCompat.checkSelfPermission(baseContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)
        }

        if (ContextCompat.checkSelfPermission(baseContext, android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.BLUETOOTH_ADMIN), MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN)
        }

        wifiManager = baseContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Get the PHHueSDK, and register the PHSDKListener to get callbacks for bridge events
        phHueSDK = PHHueSDK.create()
        // Registered before the cache is read so later cache updates reach the list; onDestroy
        // unregisters it.
        phHueSDK.notificationManager.registerSDKListener(phNotificationlistener)

        //Start tracking of activity start time
        interactionTracker = InteractionTracker.getInstance(applicationContext)
        interactionTracker.setActivitiStartFromUnix()

        // Dereferences selectedBridge directly, so a bridge must already be selected when this
        // activity starts.
        lights = phHueSDK.selectedBridge.resourceCache.allLights

        recyclerviewDevice = findViewById(R.id.recycler_device)
        recyclerviewDevice.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val listener = View.OnClickListener { v ->
            val pos = recyclerviewDevice.getChildLayoutPosition(v.parent as View)
            updatePHLight(lights[pos]) // update on click
        }
        lightsAdapter = PHLightListAdapter(lights, listener, PHLightSeekBarChangeListener::class.java, phListener)
        recyclerviewDevice.adapter = lightsAdapter
    }

    /**
     * Builds an adapter like the one made in onCreate, storing the list and adapter in the fields
     * so the click listener and phListener use them.
     */
    fun createLightsAdapter(ls: List<PHLight>): PHLightListAdapter {
        lights = ls // update current lights
        val listener = View.OnClickListener { v ->
            val pos = recyclerviewDevice.getChildLayoutPosition(v.parent as View)
            updatePHLight(lights[pos]) // update on click
        }
        lightsAdapter = PHLightListAdapter(lights, listener, PHLightSeekBarChangeListener::class.java, phListener)
        return lightsAdapter
    }

    override fun onStart() {
        super.onStart()
        // On a normal start both onStart and onResume enable the heartbeat with an interval of
        // 10000.
        phHueSDK.enableHeartbeat(phHueSDK.selectedBridge, 10000)
    }

    override fun onResume() {
        super.onResume()
        interactionTracker.setActivitiStartFromUnix()
        // The heartbeat that onPause stops is turned back on, also after a pause without a stop.
        phHueSDK.enableHeartbeat(phHueSDK.selectedBridge, 10000)
        // enable location services
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY))
        // Asks the check to also cover the Bluetooth low energy setting, besides location at
        // balanced power accuracy.
        builder.setNeedBle(true)

        val client: SettingsClient = LocationServices.getSettingsClient(this)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        // Runs when the settings check finishes; getResult throws ApiException when a setting is
        // not met.
        task.addOnCompleteListener({
            try {
                val response: LocationSettingsResponse? = task.getResult(ApiException::class.java)
                // All location settings are satisfied. The client can initialize location
                // requests here.
            } catch (exception: ApiException) {
                // Only RESOLUTION_REQUIRED gets a dialog; any other status code is dropped with no
                // action.
                when (exception.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        // Cast to a resolvable exception.
                        val resolvable = exception as ResolvableApiException
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        resolvable.startResolutionForResult(
                                this@ApplicationActivity,
                                REQUEST_LOCATION_SETTINGS)
                    } catch (e: IntentSender.SendIntentException) {
                        // Ignore the error.
                    } catch (e: ClassCastException) {
                        // Ignore, should be an impossible error.
                    }
                }
            }
        }
        )
    }

    override fun onActivityResult(
            requestCode: Int, resultCode: Int, data: Intent?) {
        // Receives the outcome of the settings dialog started in onResume and only prints whether
        // the user turned the settings on.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                println("ENABLED")
            } else {
                println("DISABLED")
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // The safe call skips the heartbeat step when no bridge is selected.
        phHueSDK.selectedBridge?.let {
            // Heartbeat stops while the activity is paused; onResume turns it back on.
            if (phHueSDK.isHeartbeatEnabled(it)) {
                phHueSDK.disableHeartbeat(it)
            }
        }
    }

    /**
     * Heartbeat is stopped and the bridge disconnected before the listener is removed and the
     * superclass is told of destruction.
     */
    override fun onDestroy() {
        phHueSDK.selectedBridge?.let {
            if (phHueSDK.isHeartbeatEnabled(it)) {
                phHueSDK.disableHeartbeat(it)
            }
            phHueSDK.disconnect(it)
        }
        phHueSDK.notificationManager.unregisterSDKListener(phNotificationlistener)
        super.onDestroy()
    }

    /**
     * toggle the light, start scanning and update the bridge state
     */
    private fun updatePHLight(light: PHLight) {
        // The new state copies brightness and flips the on flag, so a light that is on at
        // brightness 200 gets a state of off at brightness 200.
        val lightState = PHLightState()
        lightState.setOn(!light.lastKnownLightState.isOn)
        lightState.brightness = light.lastKnownLightState.brightness
        // The scan gets the activity start time and the value setLastInteractionFromUnix returns,
        // evaluated at the tap, before the bridge update is sent.
        ScanCollectorService.startScanning(
                applicationContext, light, interactionTracker.activityStart, interactionTracker.setLastInteractionFromUnix()
        )
        // The bridge reports back through phListener, whose onSuccess refreshes the list.
        phHueSDK.selectedBridge.updateLightState(light, lightState, phListener)
    }

}
