/*
 * Declares the Retrofit HTTP calls for the scan server: upload a list of scans, read all scans,
 * and check health.
 */
package dk.itu.mickneupart.thingsfinder.scanning

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface IScanApi {
    @POST("/scans")
    fun postScans(@Body scan: ArrayList<ScanClient.Scan>): Call<ArrayList<ScanClient.Scan>>

    @GET("/health")
    fun getHealth(): Call<ScanClient.Health>

    @GET("/scans")
    fun getScans(): Call<ArrayList<ScanClient.Scan>>
}
