// Stand-in for the Firebase legacy Android client (com.firebase.client): a location, optionally
// ordered, filtered and limited, that listeners can be attached to.
package com.firebase.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final List<String> path;
    private final String orderChild;   // set by orderByChild
    private final boolean orderKey;    // set by orderByKey
    private final boolean hasEqual;
    private final Object equalValue;
    private final int limitLast;       // 0 = no limit

    Query(List<String> path) {
        this(path, null, false, false, null, 0);
    }

    private Query(List<String> path, String orderChild, boolean orderKey, boolean hasEqual, Object equalValue, int limitLast) {
        this.path = path;
        this.orderChild = orderChild;
        this.orderKey = orderKey;
        this.hasEqual = hasEqual;
        this.equalValue = equalValue;
        this.limitLast = limitLast;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, false, hasEqual, equalValue, limitLast);
    }

    public Query orderByKey() {
        return new Query(path, null, true, hasEqual, equalValue, limitLast);
    }

    // Children whose ordering value (the child named in orderByChild, or the key) equals value.
    public Query equalTo(String value) {
        return new Query(path, orderChild, orderKey, true, value, limitLast);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderChild, orderKey, hasEqual, equalValue, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Backend.listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Backend.listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Backend.listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Backend.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Backend.unlisten(this, listener);
    }

    // Same location and same ordering/filter, so another instance can remove a listener.
    boolean sameAs(Query o) {
        return path.equals(o.path) && Objects.equals(orderChild, o.orderChild) && orderKey == o.orderKey
                && hasEqual == o.hasEqual && Objects.equals(equalValue, o.equalValue) && limitLast == o.limitLast;
    }

    // What this query sees of the data at its location: the data itself for a plain reference,
    // else the selected children in query order (null when none).
    @SuppressWarnings("unchecked")
    Object select(Object data) {
        if (orderChild == null && !orderKey && !hasEqual && limitLast == 0) return data;
        if (!(data instanceof Map)) return null;
        // data is in key order; the sort is stable, so equal values stay in key order
        List<Map.Entry<String, Object>> kids = new ArrayList<>(((Map<String, Object>) data).entrySet());
        if (orderChild != null) kids.sort((a, b) -> compareValues(orderValue(a), orderValue(b)));
        if (hasEqual) kids.removeIf(e -> !Objects.equals(orderValue(e), equalValue));
        if (limitLast > 0 && kids.size() > limitLast) kids = kids.subList(kids.size() - limitLast, kids.size());
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kids) result.put(e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> e) {
        if (orderKey) return e.getKey();
        if (orderChild != null && e.getValue() instanceof Map) return ((Map<?, ?>) e.getValue()).get(orderChild);
        return null;
    }

    // The real order: missing, false, true, numbers ascending, strings, then objects.
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
