/*
 * Shows Hue lights in a RecyclerView, one row per light, with a switch labelled with its name and
 * on state and a seek bar at its brightness. Listeners are attached once, when a row is created,
 * while binding only refreshes the holder's light. A recycled row's controls therefore always act
 * on the light it was most recently bound to.
 */
package dk.itu.mickneupart.thingsfinder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch

import com.philips.lighting.hue.listener.PHLightListener
import com.philips.lighting.model.PHLight

class PHLightListAdapter(val items: List<PHLight>, val onClickListener: View.OnClickListener, val seekBarChangeListener: Class<PHLightSeekBarChangeListener>, val phLightListener: PHLightListener) : RecyclerView.Adapter<PHLightListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_device, parent, false)
        val vh = ViewHolder(view)
        // Every switch shares this one listener, so the listener itself must work out which row
        // was clicked.
        view.findViewById<Switch>(R.id.lightSwitch)
                .setOnClickListener(onClickListener)
        view.findViewById<SeekBar>(R.id.seekBar)
                .setOnSeekBarChangeListener(PHLightSeekBarChangeListener(parent.context.applicationContext, vh, phLightListener))
        return vh
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val switch = itemView.findViewById<Switch>(R.id.lightSwitch)
        val seekBar = itemView.findViewById<SeekBar>(R.id.seekBar)
        /**
         * Set only in bind; reading it before the first bind throws.
         */
        lateinit var device: PHLight

        fun bind(item: PHLight){
            device = item
            switch.text = item.name
            switch.isChecked = item.lastKnownLightState.isOn
            // The light's brightness value is copied straight into progress, with no scaling.
            seekBar.progress = item.lastKnownLightState.brightness
        }
    }
}
