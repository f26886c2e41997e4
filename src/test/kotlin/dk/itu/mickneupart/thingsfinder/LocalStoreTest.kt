/*
 * Checks the app's SQLite helper and the Wi-Fi result adapter, with no server involved. Lights are
 * made by parsing bridge-style JSON with Gson, and insertThing writes them to scanning_results.
 * The tests read the table back through use, which opens the database and closes it after the
 * block. The adapter test binds each ScanResult to a fresh holder and reads its three text views.
 */
package dk.itu.mickneupart.thingsfinder

import android.database.DatabaseUtils
import android.widget.FrameLayout
import com.google.gson.Gson
import com.philips.lighting.model.PHLight
import dk.itu.mickneupart.thingsfinder.TestHost.app
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowScanResult

/** Jobs 9 and 10: the deprecated local store and Wi-Fi result rows. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {

    /**
     * Each test gets a fresh database helper, since the singleton would otherwise still point at a
     * previous test's application.
     */
    @Before
    fun setUp() = TestHost.resetSingletons()

    /** A light as the bridge lists it. */
    private fun light(name: String, on: Boolean): PHLight =
            Gson().fromJson("""{"name":"$name","state":{"on":$on,"bri":1}}""", PHLight::class.java)

    @Test
    fun insertThingStoresTheLightsNameAndOnStateAndReturnsTheRowId() {
        app.database.insertThing(light("Hallway", false))
        val id = app.database.insertThing(light("Kitchen", true))
        val row = app.database.use {
            // Only the second insert's id is queried, which shows the returned id belongs to that
            // row: Kitchen, on, reads back as Kitchen 1.
            rawQuery("SELECT target, target_status FROM scanning_results WHERE id = ?", arrayOf(id.toString())).use {
                it.moveToFirst()
                "${it.getString(0)} ${it.getInt(1)}"
            }
        }
        assertEquals("Kitchen 1", row)
    }

    @Test
    fun anUpgradeLeavesTheTableEmpty() {
        app.database.insertThing(light("Hallway", true))
        val rows = app.database.use {
            // onUpgrade is called by hand from version 1 to 2 inside use. queryNumEntries would
            // fail without the table, so the table must exist again and be empty.
            app.database.onUpgrade(this, 1, 2)
            DatabaseUtils.queryNumEntries(this, "scanning_results")
        }
        assertEquals(0L, rows)
    }

    @Test
    fun scanResultRowsShowTheSsidBssidAndLevelOfEachResult() {
        val adapter = ScanResultAdapter(listOf(ShadowScanResult.newInstance("home", "aa:bb", "[WPA2]", -50, 2412),
                ShadowScanResult.newInstance("work", "cc:dd", "", -70, 5180)))
        val rows = (0 until adapter.itemCount).map {
            val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
            adapter.onBindViewHolder(holder, it)
            "${holder.name.text} ${holder.bssid.text} ${holder.rssi.text}"
        }
        assertEquals(listOf("home aa:bb -50", "work cc:dd -70"), rows)
    }
}
