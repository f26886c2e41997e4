/*
 * Keeps two wall-clock timestamps in milliseconds in one shared instance: when an activity started
 * and when the user last interacted. It derives the gap between them and the time elapsed since
 * the last interaction.
 */
package dk.itu.mickneupart.thingsfinder.scanning

import android.content.Context

class InteractionTracker(val ctx: Context) {
    companion object {
        private var instance: InteractionTracker? = null

        @Synchronized
        public fun getInstance(ctx: Context): InteractionTracker {
            if (instance == null) {
                instance = InteractionTracker(ctx)
            }
            return instance!!
        }
    }
    var lastInteraction: Long = -1L
    var activityStart: Long = -1L;

    public fun setLastInteractionFromUnix(): Long {
        lastInteraction = System.currentTimeMillis()
        return lastInteraction;
    }

    public fun setActivitiStartFromUnix(): Long {
        activityStart = System.currentTimeMillis()
        return activityStart;
    }

    /**
     * For example, a start of 1000 and a last interaction of 4500 give 3500; until both setters
     * have run, the -1 defaults enter the result.
     */
    public fun getTimeDelta(): Long {
        return lastInteraction - activityStart
    }

    public fun getTimeSinceLastInteraction(): Long {
        return System.currentTimeMillis() - lastInteraction
    }
}
