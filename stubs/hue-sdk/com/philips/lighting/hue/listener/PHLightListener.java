/*
 * Stand-in for the Philips Hue Java SDK, which no registry serves (see README): only the members
 * that this app calls, speaking the Hue bridge REST API over HTTP to the access point's address.
 */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.List;
import java.util.Map;

public interface PHLightListener {
    void onStateUpdate(Map<String, String> changes, List<PHHueError> errors);

    void onReceivingLights(List<PHBridgeResource> lights);

    void onSuccess();

    void onReceivingLightDetails(PHLight light);

    void onError(int code, String message);

    void onSearchComplete();
}
