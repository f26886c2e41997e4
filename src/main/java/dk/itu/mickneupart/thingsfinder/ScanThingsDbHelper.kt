/*
 * Gives every Context a database property that returns the shared MyDatabaseOpenHelper.
 */
package dk.itu.mickneupart.thingsfinder

import android.content.Context

val Context.database: MyDatabaseOpenHelper
    get() = MyDatabaseOpenHelper.getInstance(applicationContext)
