/*
 * Stand-in for Anko (org.jetbrains.anko), which no registry serves (see README): only the members
 * that this app calls, doing their work on Android's own classes.
 */
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper

/** Runs f on the main thread: at once when called there, else posted to the main looper. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
