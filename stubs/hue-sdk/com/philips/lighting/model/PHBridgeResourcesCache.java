/*
 * Stand-in for the Philips Hue Java SDK, which no registry serves (see README): only the members
 * that this app calls, speaking the Hue bridge REST API over HTTP to the access point's address.
 */
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.List;

/** The lights as the bridge last listed them, replaced whole on each read. */
public class PHBridgeResourcesCache {
    volatile List<PHLight> lights = new ArrayList<>();

    public List<PHLight> getAllLights() {
        return new ArrayList<>(lights);
    }
}
