/*
 * Holds one recorded event as an id, a raw data string and a timestamp, all set once in the
 * constructor with no setters. convertToMap turns the data string into a map on each call, so the
 * JSON is parsed again every time.
 */
package com.meta.android.mpg.shared.data.model;

import com.meta.android.mpg.mix.json.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.Map;

public class EventDataEntity implements Serializable {

    private long eventId;
    private String data;

    private long timestamp;

    public EventDataEntity(long eventId, String data, long timestamp) {
        this.eventId = eventId;
        this.data = data;
        this.timestamp = timestamp;
    }

    public Map<String, Object> convertToMap() {
        // The anonymous TypeToken subclass keeps the generic Map<String, Object> type at runtime
        // for Gson, which a plain Map.class would lose. What JsonParser returns for a null or
        // malformed data string is up to JsonParser.
        return JsonParser.fromJson(this.data,new TypeToken<Map<String, Object>>() {
        }.getType());
    }


    public String getData() {
        return this.data;
    }

    public long getEventId() {
        return this.eventId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String toString() {
        return "EventDataEntity{" +
                "eventId='" + this.eventId + '\'' +
                ", data='" + this.data + '\'' +
                ", timestamp=" + this.timestamp +
                '}';
    }
}
