/*
 * Checks that convertToMap parses the entity's JSON text into a map of values.
 */
package com.meta.android.mpg.shared.data.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class EventDataEntityTest {

    @Test
    public void convertToMapReadsTheJsonData() {
        EventDataEntity entity = new EventDataEntity(7L, "{\"level\":3,\"name\":\"boss\",\"tags\":[\"a\",\"b\"]}", 1000L);

        Map<String, Object> map = entity.convertToMap();

        // The number 3 is expected back as the double 3.0, not as an int.
        assertEquals(3.0, map.get("level"));
        assertEquals("boss", map.get("name"));
        assertEquals(Arrays.asList("a", "b"), map.get("tags"));
    }
}
