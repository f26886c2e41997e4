/*
 * Stand-in for the Philips Hue Java SDK, which no registry serves (see README): only the members
 * that this app calls, speaking the Hue bridge REST API over HTTP to the access point's address.
 */
package com.philips.lighting.hue.sdk;

/** A bridge's address (host, or host:port) and the user name it knows this app by. */
public class PHAccessPoint {
    private String ipAddress;
    private String username;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
