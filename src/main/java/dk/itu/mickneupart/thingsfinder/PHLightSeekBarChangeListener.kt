/*
 * When a seek bar drag ends, sends the new brightness to the light in the row's holder and
 * switches the light on, using the currently selected Hue bridge. It then starts a scan for that
 * light with timing taken from the interaction tracker, and logs the result. Only
 * onStopTrackingTouch does anything, so each drag produces one update rather than one per progress
 * step.
 */
package dk.itu.mickneupart.thingsfinder

import android.content.Context
import android.util.Log
import android.widget.SeekBar

import com.philips.lighting.hue.listener.PHLightListener
import com.philips.lighting.hue.sdk.PHHueSDK
import com.philips.lighting.model.PHLight
import com.philips.lighting.model.PHLightState

import dk.itu.mickneupart.thingsfinder.authenticate.AuthenticationActivity
import dk.itu.mickneupart.thingsfinder.scanning.InteractionTracker
import dk.itu.mickneupart.thingsfinder.scanning.ScanCollectorService

class PHLightSeekBarChangeListener
(val ctx: Context, val vh: PHLightListAdapter.ViewHolder, val phListener: PHLightListener)
    : SeekBar.OnSeekBarChangeListener {

    // Shared SDK instance; selectedBridge is read again on each update, not cached.
    private val phHueSDK: PHHueSDK = PHHueSDK.getInstance()

    private val interactionTracker: InteractionTracker = InteractionTracker.getInstance(ctx)


    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // NO-OP
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // NO-OP
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Uses progress as it stands when the finger lifts; the non-null assertion throws if the
        // framework passes null.
        updatePHLight(vh.device, seekBar!!.progress)
        interactionTracker.let {
            // setLastInteractionFromUnix is called while building the arguments, so each finished
            // drag updates the tracker's last interaction.
            ScanCollectorService.startScanning(ctx, vh.device, it.activityStart, it.setLastInteractionFromUnix())
        }
        Log.i(AuthenticationActivity.TAG, "${vh.device}, ${seekBar.progress}")
    }

    private fun updatePHLight(light: PHLight, brightness: Int){
        val bridge = phHueSDK.selectedBridge
        val lightState = PHLightState()
        // Forced on, so dragging the bar of a light that is off also turns it on.
        lightState.isOn = true
        lightState.brightness = brightness
        // phListener receives the bridge's callbacks for this request.
        bridge.updateLightState(light, lightState, phListener)
    }

    private fun normalize(number: Int): Int{
        return (number.toFloat() / 100.0 * 254.0).toInt()
    }
}
