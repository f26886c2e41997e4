/*
 * Stand-in for the Philips Hue Java SDK, which no registry serves (see README): only the members
 * that this app calls, speaking the Hue bridge REST API over HTTP to the access point's address.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

public interface PHSDKListener {
    void onBridgeConnected(PHBridge bridge, String username);

    void onParsingErrors(List<PHHueParsingError> errors);

    void onAccessPointsFound(List<PHAccessPoint> accessPoints);

    void onConnectionLost(PHAccessPoint accessPoint);

    void onAuthenticationRequired(PHAccessPoint accessPoint);

    void onError(int code, String message);

    void onConnectionResumed(PHBridge bridge);

    void onCacheUpdated(List<Integer> cacheIds, PHBridge bridge);
}
