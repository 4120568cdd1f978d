/*
 * Serializable config entry keyed by a string, holding a list of EventInfo, a string-to-string
 * params map and an int isHit. The list and map start empty, so getters return non-null until a
 * setter replaces them.
 */
package com.meta.game.tools.control.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultInfo implements Serializable {

    private List<EventInfo> cds = new ArrayList<>();

    private String key;

    /**
     * setParams replaces the whole map reference rather than merging entries into the existing
     * map.
     */
    private Map<String, String> params = new HashMap<>();

    private int isHit;

    public List<EventInfo> getCds() {
        return this.cds;
    }

    public int getIsHit() {
        return this.isHit;
    }

    public String getKey() {
        return this.key;
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public void setCds(List<EventInfo> cds) {
        this.cds = cds;
    }

    public void setIsHit(int isHit) {
        this.isHit = isHit;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
