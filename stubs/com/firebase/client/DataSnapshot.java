// Stand-in for the Firebase legacy Android client (com.firebase.client): an immutable copy of the
// data at a location, taken when the event was raised.
package com.firebase.client;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object data;   // Map (never empty), String, Long, Double, Boolean or null

    DataSnapshot(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return data != null;
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    public DataSnapshot child(String path) {
        Object node = data;
        String k = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            k = part;
        }
        return new DataSnapshot(k, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    // HashMap<String, Object> for an object, a List when its keys are exactly 0..n-1, else the
    // Long, Double, Boolean or String; null when there is no data.
    public Object getValue() {
        return plain(data);
    }

    public <T> T getValue(Class<T> type) {
        return Backend.MAPPER.convertValue(getValue(), type);
    }

    public <T> T getValue(GenericTypeIndicator<T> indicator) {
        Type type = ((ParameterizedType) indicator.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return Backend.MAPPER.convertValue(getValue(), Backend.MAPPER.getTypeFactory().constructType(type));
    }

    private static Object plain(Object v) {
        if (!(v instanceof Map)) return v;
        Map<?, ?> map = (Map<?, ?>) v;
        boolean isList = true;
        for (int i = 0; i < map.size() && isList; i++) isList = map.containsKey(String.valueOf(i));
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) list.add(plain(map.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) result.put((String) e.getKey(), plain(e.getValue()));
        return result;
    }
}
