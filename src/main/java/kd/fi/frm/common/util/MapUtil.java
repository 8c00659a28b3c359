/*
 * Map helpers. str2SetMap parses a JSON object of arrays, such as {"1.bd_material":["0","5"]},
 * into a mutable map of mutable sets whose elements are always Strings, so numbers such as 5 come
 * back as "5". A single value instead of an array gives a one-element set, and a null value an
 * empty set. Null or blank text gives an empty map.
 */
package kd.fi.frm.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Map工具
 */
public class MapUtil {

    /**
     * Private, so the class only offers static methods.
     */
    private MapUtil() {
    }

    public static Map<String, Set<Object>> str2SetMap(String str) {
        Map<String, Set<Object>> result = new HashMap<>(8);
        if (str == null || str.trim().isEmpty()) {
            return result;
        }
        Map<?, ?> jsonMap = SerializationUtils.fromJsonString(str, Map.class);
        for (Map.Entry<?, ?> entry : jsonMap.entrySet()) {
            Set<Object> values = new HashSet<>(8);
            Object value = entry.getValue();
            if (value instanceof Collection) {
                for (Object element : (Collection<?>) value) {
                    values.add(String.valueOf(element));
                }
            } else if (value != null) {
                values.add(String.valueOf(value));
            }
            result.put(String.valueOf(entry.getKey()), values);
        }
        return result;
    }
}
