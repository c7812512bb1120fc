package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's data cache: rows are held in memory per entity, put in by
 * {@link #put}, and loaded by "=" and "in" filters. A reference value compares by its pk.
 */
public class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> ROWS = new HashMap<>();

    public static void put(String entityName, DynamicObject row) {
        ROWS.computeIfAbsent(entityName, k -> new LinkedHashMap<>()).put(row.getPkValue(), row);
    }

    /**
     * This stub ignores selectProperties and returns whole rows, and it throws on any compare
     * other than "=" and "in". The platform's loadFromCache loads only the selected properties and
     * accepts its other compares.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : ROWS.getOrDefault(entityName, Collections.emptyMap()).values()) {
            if (Arrays.stream(filters).allMatch(filter -> matches(row, filter))) {
                result.put(row.getPkValue(), row);
            }
        }
        return result;
    }

    private static boolean matches(DynamicObject row, QFilter filter) {
        Object value = row.get(filter.getProperty());
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        Object expected = filter.getValue();
        if ("=".equals(filter.getCP())) {
            return Objects.equals(value, expected);
        }
        if ("in".equals(filter.getCP())) {
            Collection<?> values = expected instanceof Object[] ? Arrays.asList((Object[]) expected) : (Collection<?>) expected;
            return values.contains(value);
        }
        throw new UnsupportedOperationException("compare not supported here: " + filter.getCP());
    }
}
