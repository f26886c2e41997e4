/*
 * Lists Wi-Fi scan results in a RecyclerView, one row per ScanResult, showing the network name,
 * BSSID and signal level. The rows have no listeners, so the list is display only.
 */
package dk.itu.mickneupart.thingsfinder

import android.net.wifi.ScanResult
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

@Deprecated("No longer in use")
class ScanResultAdapter(val items: List<ScanResult>): RecyclerView.Adapter<ScanResultAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_scanresults, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Views are looked up once per holder, so bind only has to set text.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val bssid = itemView.findViewById<TextView>(R.id.scanresult_bssid)
        val rssi = itemView.findViewById<TextView>(R.id.scanresult_rssi)
        val name = itemView.findViewById<TextView>(R.id.scanresult_name)

        fun bind(item: ScanResult){
            name.text = item.SSID
            bssid.text = item.BSSID
            // level is the received signal strength in dBm, shown as text.
            rssi.text = item.level.toString()
        }
    }
}
