package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's data row: a primary key and named values. A base-data reference is
 * a value that is itself a DynamicObject.
 */
public class DynamicObject {

    private final Object pkValue;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public Object getPkValue() {
        return pkValue;
    }
}
