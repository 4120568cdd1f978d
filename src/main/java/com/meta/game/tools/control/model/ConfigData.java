/*
 * Serializable payload of a config response: a list of permission strings and a list of ResultInfo
 * entries. Both start empty, so the getters return non-null lists until a setter stores null.
 */
package com.meta.game.tools.control.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfigData implements Serializable {

    private List<String> permissions = new ArrayList<>();

    private List<ResultInfo> results = new ArrayList<>();

    public List<String> getPermissions() {
        return this.permissions;
    }

    public List<ResultInfo> getResults() {
        return this.results;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setResults(List<ResultInfo> results) {
        this.results = results;
    }
}
