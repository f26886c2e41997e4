/*
 * Stand-in for the Philips Hue Java SDK, which no registry serves (see README): only the members
 * that this app calls, speaking the Hue bridge REST API over HTTP to the access point's address.
 */
package com.philips.lighting.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHAccessPoint;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PHBridge {
    private static final Gson gson = new Gson();

    private final PHAccessPoint accessPoint;
    private final PHBridgeResourcesCache resourceCache = new PHBridgeResourcesCache();

    public PHBridge(PHAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    public PHBridgeResourcesCache getResourceCache() {
        return resourceCache;
    }

    /** Reads GET /api/<user>/lights into the cache, in the order of the lights' ids. */
    public void readLights() throws IOException {
        List<PHLight> lights = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : userRequest("GET", "/lights", null).getAsJsonObject().entrySet()) {
            PHLight light = gson.fromJson(e.getValue(), PHLight.class);
            light.setIdentifier(e.getKey());
            lights.add(light);
        }
        resourceCache.lights = lights;
    }

    /**
     * Sends the state with PUT /api/<user>/lights/<id>/state, keeps it as the light's last known
     * state, then reports onStateUpdate and onSuccess, or onError, to the listener.
     */
    public void updateLightState(final PHLight light, final PHLightState state, final PHLightListener listener) {
        new Thread(() -> {
            Map<String, String> changes = new HashMap<>();
            try {
                for (JsonElement answer : userRequest("PUT", "/lights/" + light.getIdentifier() + "/state", gson.toJson(state)).getAsJsonArray()) {
                    for (Map.Entry<String, JsonElement> e : answer.getAsJsonObject().getAsJsonObject("success").entrySet()) {
                        changes.put(e.getKey(), e.getValue().toString());
                    }
                }
            } catch (BridgeError e) {
                listener.onError(e.type, e.getMessage());
                return;
            } catch (IOException e) {
                listener.onError(-1, e.toString());
                return;
            }
            PHLightState known = light.getLastKnownLightState();
            if (state.isOn() != null) known.setOn(state.isOn());
            if (state.getBrightness() != null) known.setBrightness(state.getBrightness());
            listener.onStateUpdate(changes, new ArrayList<>());
            listener.onSuccess();
        }).start();
    }

    private JsonElement userRequest(String method, String path, String body) throws IOException {
        return request(method, "http://" + accessPoint.getIpAddress() + "/api/" + accessPoint.getUsername() + path, body);
    }

    /** One call to the bridge; an answer that is a list of errors throws the first as a BridgeError. */
    public static JsonElement request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        JsonElement answer;
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            answer = new JsonParser().parse(in);
        }
        if (answer.isJsonArray()) {
            JsonArray list = answer.getAsJsonArray();
            if (list.size() > 0 && list.get(0).getAsJsonObject().has("error")) {
                JsonObject error = list.get(0).getAsJsonObject().getAsJsonObject("error");
                throw new BridgeError(error.get("type").getAsInt(), error.get("description").getAsString());
            }
        }
        return answer;
    }

    /** An error the bridge answered, with its type (1: unauthorized user). */
    public static class BridgeError extends IOException {
        public final int type;

        BridgeError(int type, String description) {
            super(description);
            this.type = type;
        }
    }
}
