package collections;

import common.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    /** A map of the given entries, in their order. */
    @SafeVarargs
    public static <K, V> Map<K, V> of(KeyValue<K, V>... entries) {
        Map<K, V> map = new LinkedHashMap<>(entries.length);
        for (KeyValue<K, V> entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
