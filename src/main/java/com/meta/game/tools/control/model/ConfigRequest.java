/*
 * Request built by the caller and passed to MetaGameTools.getConfig. It carries config keys, a
 * device id, optional longitude and latitude as strings, extra header pairs and a debug flag.
 * Setters and addExtra return this so calls can be chained. The device id and the header map are
 * final, so after construction only the map's contents can change.
 */
package com.meta.game.tools.control.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigRequest implements Serializable {
    private List<String> keys;
    // meta设备id
    private final String deviceId;
    private String longitude;
    private String latitude;
    /**
     * Starts empty and grows only through addExtra. getExtraHeaders returns this same live map,
     * not a copy.
     */
    private final Map<String, String> extraHeaders;
    private boolean isDebugLogging;

    public ConfigRequest(List<String> keys,String deviceId) {
        this.keys = new ArrayList<>();
        this.extraHeaders = new HashMap<>();
        this.isDebugLogging = false;
        // keys ends up as the caller's list, or null if null was passed, and setKeys can replace
        // it later.
        this.keys = keys;
        this.deviceId = deviceId;
    }

    /**
     * A repeated key replaces the earlier value, as HashMap.put does.
     */
    public ConfigRequest addExtra(String key,String value) {
        this.extraHeaders.put(key, value);
        return this;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public Map<String, String> getExtraHeaders() {
        return this.extraHeaders;
    }

    public List<String> getKeys() {
        return this.keys;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public boolean isDebug() {
        return this.isDebugLogging;
    }

    public ConfigRequest setDebug(boolean debug) {
        this.isDebugLogging = debug;
        return this;
    }

    public ConfigRequest setKeys(List<String> keys) {
        this.keys = keys;
        return this;
    }

    public ConfigRequest setLatitude(String latitude) {
        this.latitude = latitude;
        return this;
    }

    public ConfigRequest setLongitude(String longitude) {
        this.longitude = longitude;
        return this;
    }
}
