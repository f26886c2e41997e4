/*
 * Wraps one private SharedPreferences file that holds the bridge user name and a device id. The id
 * is generated on its first read and reused after that. getInstance keeps a single instance, built
 * on the application context.
 */
package dk.itu.mickneupart.thingsfinder.authenticate

import android.content.Context
import java.util.UUID

/**
 * The app's kept settings: the bridge user name and a device id made once.
 */
class HueSharedPreferences private constructor(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("HueSharedPrefs", Context.MODE_PRIVATE)

    companion object {
        private const val USERNAME = "username"
        private const val UUID_KEY = "uuid"
        private var instance: HueSharedPreferences? = null

        @Synchronized
        fun getInstance(ctx: Context): HueSharedPreferences {
            if (instance == null) {
                // Using applicationContext keeps the singleton from holding on to the activity
                // that first asked for it.
                instance = HueSharedPreferences(ctx.applicationContext)
            }
            return instance!!
        }
    }

    var username: String?
        get() = prefs.getString(USERNAME, null)
        set(value) = prefs.edit().putString(USERNAME, value).apply()

    val uuid: String
        /**
         * This is synchronized so that two first reads cannot each create and store a different
         * id.
         */
        @Synchronized get() = prefs.getString(UUID_KEY, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(UUID_KEY, it).apply() }
}
