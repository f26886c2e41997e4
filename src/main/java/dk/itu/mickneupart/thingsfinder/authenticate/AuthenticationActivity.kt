/*
 * Starts the bridge connection as soon as the activity is created, then lets the Hue SDK's
 * callbacks decide what happens next. onCreate builds an access point from the bridge_address
 * string and the user name kept in HueSharedPreferences, registers the listener and calls connect.
 * When the bridge asks for authentication, the listener starts push-link. Once connected, the
 * listener stores the user name, makes the bridge the SDK's selected bridge and opens
 * ApplicationActivity, finishing this activity. onDestroy unregisters the listener, so that no
 * further callbacks reach it.
 */
package dk.itu.mickneupart.thingsfinder.authenticate

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.philips.lighting.hue.sdk.PHAccessPoint
import com.philips.lighting.hue.sdk.PHHueSDK
import com.philips.lighting.hue.sdk.PHSDKListener
import com.philips.lighting.model.PHBridge
import com.philips.lighting.model.PHHueParsingError

import dk.itu.mickneupart.thingsfinder.ApplicationActivity
import dk.itu.mickneupart.thingsfinder.R

/**
 * Launcher: connects to the bridge at the address setting with the kept user name, push-links
 * when the bridge asks for authentication, then selects the bridge and opens ApplicationActivity.
 */
class AuthenticationActivity : AppCompatActivity() {

    companion object {
        /**
         * Log tag shared beyond this class: the scan tests find the upload's failure message under
         * it.
         */
        const val TAG = "ThingsFinder"
    }

    private lateinit var phHueSDK: PHHueSDK
    private lateinit var prefs: HueSharedPreferences

    /**
     * startActivity and finish go through runOnUiThread, so they run on the main thread whichever
     * thread the SDK calls back on.
     */
    private val listener = object : PHSDKListener {
        override fun onBridgeConnected(bridge: PHBridge?, username: String?) {
            Log.i(TAG, "Connected to the bridge as $username")
            // The next onCreate passes this name back as the access point's user name.
            prefs.username = username
            phHueSDK.selectedBridge = bridge
            runOnUiThread {
                startActivity(Intent(this@AuthenticationActivity, ApplicationActivity::class.java))
                finish()
            }
        }

        override fun onAuthenticationRequired(accessPoint: PHAccessPoint?) {
            Log.i(TAG, "The bridge asks for authentication: push-link")
            phHueSDK.startPushlinkAuthentication(accessPoint)
        }

        override fun onError(code: Int, message: String?) {
            // Errors are only logged: the activity stays open and nothing retries the connection
            // here.
            Log.w(TAG, "Bridge error $code: $message")
        }

        // The remaining callbacks are required by the interface and do nothing.
        override fun onParsingErrors(errors: List<PHHueParsingError>?) {}
        override fun onAccessPointsFound(accessPoints: List<PHAccessPoint>?) {}
        override fun onConnectionLost(accessPoint: PHAccessPoint?) {}
        override fun onConnectionResumed(bridge: PHBridge?) {}
        override fun onCacheUpdated(cacheIds: List<Int>?, bridge: PHBridge?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both lateinit fields are set before the listener is registered and before connect,
        // because any callback reads them and would throw if they were unset.
        prefs = HueSharedPreferences.getInstance(this)
        phHueSDK = PHHueSDK.create()
        phHueSDK.notificationManager.registerSDKListener(listener)

        val accessPoint = PHAccessPoint()
        accessPoint.ipAddress = getString(R.string.bridge_address)
        // This is null on the first run, when no name is kept; an unknown name leads the bridge to
        // ask for push-link.
        accessPoint.username = prefs.username
        Log.i(TAG, "Connecting to the bridge at ${accessPoint.ipAddress}")
        phHueSDK.connect(accessPoint)
    }

    override fun onDestroy() {
        phHueSDK.notificationManager.unregisterSDKListener(listener)
        super.onDestroy()
    }
}
