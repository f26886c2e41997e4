/*
 * Stand-in for the Philips Hue Java SDK, which no registry serves (see README): only the members
 * that this app calls, speaking the Hue bridge REST API over HTTP to the access point's address.
 */
package com.philips.lighting.model;

import com.google.gson.annotations.SerializedName;

/** A light as the bridge lists it: {"name": ..., "state": {"on": ..., "bri": ...}}. */
public class PHLight extends PHBridgeResource {
    @SerializedName("state")
    private PHLightState lastKnownLightState;

    public PHLightState getLastKnownLightState() {
        return lastKnownLightState;
    }
}
