package app.plugin.tracking;

import java.util.LinkedHashMap;

/**
 * LinkedHashMap keeps insertion order, so params appear in the logged line in the order they were
 * put.
 */
public class EventData {

    /**
     * Event parameters, kept in the order they were put.
     */
    public static class EventParams extends LinkedHashMap<String, String> {
    }
}
