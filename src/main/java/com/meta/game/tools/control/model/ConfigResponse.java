/*
 * Config result with a status code, a message and a ConfigData payload, all filled through
 * setters.
 */
package com.meta.game.tools.control.model;

import java.io.Serializable;

public class ConfigResponse implements Serializable {

    private int code;

    private ConfigData data;

    private String message;

    public int getCode() {
        return this.code;
    }

    public ConfigData getData() {
        return this.data;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isOk() {
        // Only the exact code 200 counts as success. A response whose code was never set keeps the
        // int default 0 and is not ok.
        return this.code == 200;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(ConfigData data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
