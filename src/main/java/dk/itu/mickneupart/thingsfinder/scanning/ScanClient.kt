/*
 * Builds one shared Retrofit client for a scan server and defines the data sent to and received
 * from it. getInstance creates the client on first use and returns the same one afterwards, with
 * OkHttp logging every request and response body. Scan holds a device's Wi-Fi, Bluetooth and
 * sensor readings together with a target and timing fields. Gson maps it to JSON through its field
 * annotations, and Android Parcel carries it between components. Health holds a single flag parsed
 * from the server's JSON.
 */
package dk.itu.mickneupart.thingsfinder.scanning

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ScanClient {

    companion object {
        /**
         * Null until the first getInstance call, then kept for the life of the process.
         */
        private var retrofit: Retrofit? = null
        @Synchronized fun getInstance(): Retrofit {
            if (retrofit == null) {
                val logging = HttpLoggingInterceptor()
                // BODY level logs headers and full bodies of every call, large scan payloads
                // included.
                logging.level = HttpLoggingInterceptor.Level.BODY
                val httpClient : OkHttpClient = OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .build()

                // The Gson converter uses the @SerializedName keys of Scan and Health to read and
                // write JSON.
                retrofit =  Retrofit.Builder()
                    .baseUrl("http://scanserver.example:8080")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build()

            }
            // Cannot be null here, because the branch above assigns it while the lock is held.
            return retrofit!!
        }
    }

    /**
     * The JSON key for bssid is "mac", not "bssid". id has no annotation, so Gson uses its
     * property name "id".
     */
    class Scan(
        val id: Int ,
            @SerializedName("deviceId") val deviceId: String ,
            @SerializedName("ssid") val ssid: String? = "unknown",
            @SerializedName("mac") val bssid: String? = "unknown" ,
            @SerializedName("frequency") val frequency: Int? = -1 ,
            @SerializedName("rssi") val rssi: Int? = -1 ,
            @SerializedName("lightsTotal") val lightsTotal: Int? = -1 ,
            @SerializedName("wifiList") val wifiList: List<ScanCollector.ScanWifiInfo> = arrayListOf<ScanCollector.ScanWifiInfo>() ,
            @SerializedName("btList") val btList: List<BluetoothHandler.BluetoothResult> = arrayListOf() ,
            @SerializedName("light") val light: FloatArray = floatArrayOf() ,
            @SerializedName("gyroscope") val gyroscope: FloatArray = floatArrayOf() ,
            @SerializedName("magnetic") val magnetic: FloatArray = floatArrayOf() ,
            @SerializedName("acceleration") val acceleration: FloatArray = floatArrayOf() ,
            @SerializedName("linearAcceleration") val linearAcceleration: FloatArray = floatArrayOf() ,
            @SerializedName("target") val target: String ,
            @SerializedName("targetStatus") val targetStatus: Int? = -1 ,
            @SerializedName("activityStart") val activityStart: Long? = -1 ,
            @SerializedName("interactionStart") val interactionStart: Long? = -1 ,
            @SerializedName("datetime") val datetime: String? = null,
    ) : Parcelable {

        // Reads the fields in the same order writeToParcel writes them
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.createTypedArrayList(ScanCollector.ScanWifiInfo.CREATOR)!!,
            parcel.createTypedArrayList(BluetoothHandler.BluetoothResult.CREATOR)!!,
            parcel.createFloatArray()!!,
            parcel.createFloatArray()!!,
            parcel.createFloatArray()!!,
            parcel.createFloatArray()!!,
            parcel.createFloatArray()!!,
            parcel.readString()!!,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readString()
        )

        /**
         * The parcel constructor reads fields in exactly this order, so adding or moving a write
         * without the matching read shifts every later field. writeValue is used for the nullable
         * Int and Long fields so that a null survives the round trip.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeString(deviceId)
            parcel.writeString(ssid)
            parcel.writeString(bssid)
            parcel.writeValue(frequency)
            parcel.writeValue(rssi)
            parcel.writeValue(lightsTotal)
            // Each list is read back with createTypedArrayList and the element type's CREATOR, so
            // the element classes must be Parcelable.
            parcel.writeTypedList(wifiList)
            parcel.writeTypedList(btList)
            parcel.writeFloatArray(light)
            parcel.writeFloatArray(gyroscope)
            parcel.writeFloatArray(magnetic)
            parcel.writeFloatArray(acceleration)
            parcel.writeFloatArray(linearAcceleration)
            parcel.writeString(target)
            parcel.writeValue(targetStatus)
            parcel.writeValue(activityStart)
            parcel.writeValue(interactionStart)
            parcel.writeString(datetime)
        }

        /**
         * Zero declares that the parcel holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR gives Scan the static CREATOR field that Android looks up
         * to rebuild Parcelables.
         */
        companion object CREATOR : Parcelable.Creator<Scan> {
            override fun createFromParcel(parcel: Parcel): Scan {
                return Scan(parcel)
            }

            override fun newArray(size: Int): Array<Scan?> {
                return arrayOfNulls(size)
            }

            /**
             * Some column names differ from the JSON keys, for example "target_status" for
             * targetStatus and "bssid" for the key "mac".
             */
            val TABLE_NAME = "scanning_results"
            val COLUMN_ID = "id"
            val COLUMN_DEVICEID = "deviceId"
            val COLUMN_SSID = "ssid"
            val COLUMN_BSSID = "bssid"
            val COLUMN_FREQ = "frequency"
            val COLUMN_RSSI = "rssi"
            val COLUMN_WIFILIST = "wifiList"
            val COLUMN_BTLIST = "btList"
            val COLUMN_SENSORLIST = "sensorList"
            val COLUMN_TARGET = "target"
            val COLUMN_TARGET_STATUS = "target_status"
            val COLUMN_DATETIME = "datetime"
        }
    }

    /**
     * The server's "mongooseConnected" key is read into dbConnected.
     */
    data class Health(@SerializedName("mongooseConnected") val dbConnected: Boolean)
    }
