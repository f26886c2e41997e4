/*
 * Stand-in for the Philips Hue Java SDK, which no registry serves (see README): only the members
 * that this app calls, speaking the Hue bridge REST API over HTTP to the access point's address.
 */
package com.philips.lighting.model;

import com.google.gson.annotations.SerializedName;

/** The state sent to and read from the bridge; a field left null is not sent. */
public class PHLightState {
    private Boolean on;
    @SerializedName("bri")
    private Integer brightness;

    public Boolean isOn() {
        return on;
    }

    public void setOn(Boolean on) {
        this.on = on;
    }

    public Integer getBrightness() {
        return brightness;
    }

    public void setBrightness(Integer brightness) {
        this.brightness = brightness;
    }
}
