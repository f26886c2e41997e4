/*
 * Stand-in for the Philips Hue Java SDK, which no registry serves (see README): only the members
 * that this app calls, speaking the Hue bridge REST API over HTTP to the access point's address.
 */
package com.philips.lighting.hue.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.philips.lighting.model.PHBridge;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The one SDK of the process. Bridge calls run on their own threads and report to the listeners
 * registered with the notification manager.
 */
public class PHHueSDK {
    private static PHHueSDK instance;

    private final PHNotificationManager notificationManager = new PHNotificationManager();
    private final Map<PHBridge, ScheduledExecutorService> heartbeats = new ConcurrentHashMap<>();
    private volatile PHBridge selectedBridge;

    public static synchronized PHHueSDK create() {
        if (instance == null) {
            instance = new PHHueSDK();
        }
        return instance;
    }

    public static PHHueSDK getInstance() {
        return create();
    }

    public PHNotificationManager getNotificationManager() {
        return notificationManager;
    }

    public PHBridge getSelectedBridge() {
        return selectedBridge;
    }

    public void setSelectedBridge(PHBridge bridge) {
        selectedBridge = bridge;
    }

    /**
     * Reads the bridge's lights as the access point's user: onBridgeConnected when the bridge
     * knows the user, onAuthenticationRequired when it answers "unauthorized user" (type 1).
     */
    public void connect(final PHAccessPoint accessPoint) {
        new Thread(() -> {
            PHBridge bridge = new PHBridge(accessPoint);
            try {
                bridge.readLights();
                for (PHSDKListener l : notificationManager.listeners) l.onBridgeConnected(bridge, accessPoint.getUsername());
            } catch (PHBridge.BridgeError e) {
                if (e.type == 1) {
                    for (PHSDKListener l : notificationManager.listeners) l.onAuthenticationRequired(accessPoint);
                } else {
                    reportError(e.type, e.getMessage());
                }
            } catch (IOException e) {
                reportError(-1, e.toString());
            }
        }).start();
    }

    /** Asks the bridge for a new user name (its link button pressed) and connects with it. */
    public void startPushlinkAuthentication(final PHAccessPoint accessPoint) {
        new Thread(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("devicetype", "thingsfinder#android");
                JsonElement answer = PHBridge.request("POST", "http://" + accessPoint.getIpAddress() + "/api", body.toString());
                accessPoint.setUsername(answer.getAsJsonArray().get(0).getAsJsonObject()
                        .getAsJsonObject("success").get("username").getAsString());
                connect(accessPoint);
            } catch (PHBridge.BridgeError e) {
                reportError(e.type, e.getMessage());
            } catch (IOException e) {
                reportError(-1, e.toString());
            }
        }).start();
    }

    /** Polls the bridge's lights every interval ms, the first time at once, and reports onCacheUpdated. */
    public void enableHeartbeat(final PHBridge bridge, long interval) {
        disableHeartbeat(bridge);
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        heartbeats.put(bridge, timer);
        timer.scheduleAtFixedRate(() -> {
            try {
                bridge.readLights();
                for (PHSDKListener l : notificationManager.listeners) l.onCacheUpdated(Collections.singletonList(1), bridge);
            } catch (PHBridge.BridgeError e) {
                reportError(e.type, e.getMessage());
            } catch (IOException e) {
                reportError(-1, e.toString());
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
    }

    public void disableHeartbeat(PHBridge bridge) {
        ScheduledExecutorService timer = heartbeats.remove(bridge);
        if (timer != null) timer.shutdownNow();
    }

    public boolean isHeartbeatEnabled(PHBridge bridge) {
        return heartbeats.containsKey(bridge);
    }

    public void disconnect(PHBridge bridge) {
        disableHeartbeat(bridge);
    }

    private void reportError(int code, String message) {
        for (PHSDKListener l : notificationManager.listeners) l.onError(code, message);
    }
}
