/*
 * Keeps one shared SQLite helper for a database named "ThingsFinder" at version 1, which holds a
 * single scans table whose column names come from Scan's constants. getInstance builds the helper
 * once from the application context, and every caller then shares it. onCreate builds the table,
 * and onUpgrade drops and rebuilds it, so a version change discards all stored rows. insertThing
 * writes one row describing a light, but it goes through the companion's instance, not through the
 * object it is called on.
 */
package dk.itu.mickneupart.thingsfinder

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.philips.lighting.model.PHLight

import dk.itu.mickneupart.thingsfinder.scanning.ScanClient.Scan

import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.SqlType
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insert

@Deprecated("Now using REST instead")
class MyDatabaseOpenHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "ThingsFinder", null, 1) {

    companion object {
        /**
         * Null until the first getInstance call, and never cleared afterwards.
         */
        private var instance: MyDatabaseOpenHelper? = null

        /**
         * Synchronized so two threads calling at the same time cannot both see null and each
         * construct a helper.
         */
        @Synchronized
        fun getInstance(ctx: Context): MyDatabaseOpenHelper {
            if (instance == null) {
                // Stores the application context, so the singleton does not keep an Activity alive
                // past its lifetime.
                instance = MyDatabaseOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Called only when the database file does not exist yet; the true argument makes creation skip
     * a table that already exists.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(Scan.TABLE_NAME, true,
                Scan.COLUMN_ID to SqlType.create("INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE"),
                Scan.COLUMN_DEVICEID to TEXT,
                Scan.COLUMN_SSID to TEXT,
                Scan.COLUMN_BSSID to TEXT,
                Scan.COLUMN_FREQ to INTEGER,
                Scan.COLUMN_RSSI to INTEGER,
                Scan.COLUMN_WIFILIST to TEXT,
                Scan.COLUMN_BTLIST to TEXT,
                Scan.COLUMN_SENSORLIST to TEXT,
                Scan.COLUMN_TARGET to TEXT,
                Scan.COLUMN_TARGET_STATUS to INTEGER,
                Scan.COLUMN_DATETIME to TEXT)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The drop must come first: createTable with the if-not-exists flag would otherwise keep
        // the old table and its old columns.
        db.dropTable(Scan.TABLE_NAME, true)
        db.createTable(Scan.TABLE_NAME, true,
                Scan.COLUMN_ID to SqlType.create("INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE"),
                Scan.COLUMN_DEVICEID to TEXT,
                Scan.COLUMN_SSID to TEXT,
                Scan.COLUMN_BSSID to TEXT,
                Scan.COLUMN_FREQ to INTEGER,
                Scan.COLUMN_RSSI to INTEGER,
                Scan.COLUMN_WIFILIST to TEXT,
                Scan.COLUMN_BTLIST to TEXT,
                Scan.COLUMN_SENSORLIST to TEXT,
                Scan.COLUMN_TARGET to TEXT,
                Scan.COLUMN_TARGET_STATUS to INTEGER,
                Scan.COLUMN_DATETIME to TEXT)
    }

    /**
     * Returns the new row id from insert, or null if getInstance has never set instance; the
     * insert runs inside Anko's use block on that shared helper.
     */
    fun insertThing(t: PHLight): Long?{
        return instance?.use {
            // Only TARGET and TARGET_STATUS carry light data, namely the light's name and whether
            // its last known state was on.
            insert(Scan.TABLE_NAME,
                    Scan.COLUMN_SSID to "",
                    Scan.COLUMN_DEVICEID to "",
                    Scan.COLUMN_BSSID to "",
                    Scan.COLUMN_FREQ to "",
                    Scan.COLUMN_RSSI to "",
                    Scan.COLUMN_WIFILIST to "",
                    Scan.COLUMN_BTLIST to "",
                    Scan.COLUMN_SENSORLIST to "",
                    Scan.COLUMN_TARGET to t.name,
                    Scan.COLUMN_TARGET_STATUS to t.lastKnownLightState.isOn,
                    Scan.COLUMN_DATETIME to "")
        }
    }
}
