/*
 * Serializable pair of an event string and a long cd value. The event starts as "" rather than
 * null, but setEvent can still store null.
 */
package com.meta.game.tools.control.model;

import java.io.Serializable;

public class EventInfo implements Serializable {
    private long cd;
    private String event;

    public EventInfo() {
        this.event = "";
    }

    public long getCd() {
        return this.cd;
    }

    public String getEvent() {
        return this.event;
    }

    public void setCd(long cd) {
        this.cd = cd;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
