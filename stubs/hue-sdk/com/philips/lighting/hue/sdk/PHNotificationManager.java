/*
 * Stand-in for the Philips Hue Java SDK, which no registry serves (see README): only the members
 * that this app calls, speaking the Hue bridge REST API over HTTP to the access point's address.
 */
package com.philips.lighting.hue.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PHNotificationManager {
    final List<PHSDKListener> listeners = new CopyOnWriteArrayList<>();

    public void registerSDKListener(PHSDKListener listener) {
        listeners.add(listener);
    }

    public void unregisterSDKListener(PHSDKListener listener) {
        listeners.remove(listener);
    }
}
