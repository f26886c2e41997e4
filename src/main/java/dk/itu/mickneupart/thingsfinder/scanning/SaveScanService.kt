/*
 * Uploads one scan to the server in the background. startActionSaveScan puts the Parcelable scan
 * into an explicit intent and starts this IntentService, whose worker reads the scan back and
 * posts it as a one-element list through the Retrofit client from ScanClient. The call is
 * enqueued, so onHandleIntent returns before any response arrives; success and failure are only
 * logged.
 */
package dk.itu.mickneupart.thingsfinder.scanning

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log
import dk.itu.mickneupart.thingsfinder.authenticate.AuthenticationActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveScanService : IntentService("SaveScanService") {
    companion object {
        private var SCAN: String = "dk.itu.mickneupart.thingsfinder.extra.SCAN"
        private var ACTION_SAVE_SCAN: String = "dk.itu.mickneupart.thingsfinder.action.SAVE_SCAN"

        fun startActionSaveScan(context: Context, scan: ScanClient.Scan) {
            val intent: Intent = Intent().apply {
                setClass(context, SaveScanService::class.java)
                action = ACTION_SAVE_SCAN
                putExtra(SCAN, scan)
            }
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // Throws if the service is started without an intent or without the scan extra.
        val scan: ScanClient.Scan? = intent!!.getParcelableExtra(SCAN)
        val httpClient = ScanClient.getInstance().create(IScanApi::class.java)
        val call = httpClient.postScans(arrayListOf(scan!!))
        call.enqueue(object : Callback<ArrayList<ScanClient.Scan>> {
            override fun onFailure(call: Call<ArrayList<ScanClient.Scan>>?, t: Throwable?) {
                // Cancels the failed call before logging the error; nothing is retried.
                call!!.cancel()
                Log.w(AuthenticationActivity.TAG, "Post unsuccessful: $t")
            }

            override fun onResponse(call: Call<ArrayList<ScanClient.Scan>>?,
                                    response: Response<ArrayList<ScanClient.Scan>>?) {
                Log.i(AuthenticationActivity.TAG, "Response: ${response!!.body().toString()}")
            }

        })
    }

}
