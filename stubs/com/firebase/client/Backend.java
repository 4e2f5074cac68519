// Stand-in for the Firebase legacy Android client (com.firebase.client): the in-memory database,
// listener registry and password accounts shared by every Firebase reference in the process.
// Seeded from /backend-seed.json on first use. Every callback is posted to the main looper.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Nothing here reaches a server or persists beyond the process. Writes always succeed, with no
 * security rules checked, and every listener of a query related to the written path is re-read and
 * told only when its data changed. reset() wipes accounts, tokens, listeners and data and reseeds
 * them.
 */
final class Backend {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // The real key order: integer keys numerically first, then the others as strings.
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean ia = isIndex(a), ib = isIndex(b);
        if (ia && ib) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        if (ia != ib) return ia ? -1 : 1;
        return a.compareTo(b);
    };

    // In ascending character order, so push keys sort as strings in creation order.
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;

    // All state is guarded by Backend.class.
    private static Map<String, Object> root;   // maps are TreeMaps in KEY_ORDER, never empty below the root
    private static final List<Registration> registrations = new ArrayList<>();
    private static final Map<String, String[]> accounts = new HashMap<>();   // email -> {password, uid}
    private static final Map<String, String> tokens = new HashMap<>();       // token -> uid
    private static final List<Firebase.AuthStateListener> authListeners = new ArrayList<>();
    private static AuthData auth;
    private static int generation;   // bumped by reset, so callbacks posted before it are dropped

    private Backend() {
    }

    // A listener attached to a query.
    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        Object last;   // what the query saw when the listener was last told
        boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }
    }

    static synchronized void reset() {
        generation++;
        for (Registration reg : registrations) reg.active = false;
        registrations.clear();
        accounts.clear();
        tokens.clear();
        authListeners.clear();
        auth = null;
        root = seed();
    }

    // ---------------------------------------------------------------- data

    static synchronized String pushId() {
        // Ids made within one millisecond stay ordered because the time moves forward a
        // millisecond here, while the real client keeps the time and increments the random tail.
        // Ids made in a burst can therefore carry times slightly ahead of the clock.
        long time = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        lastPushTime = time;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 8; i < 20; i++) id[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        return new String(id);
    }

    @SuppressWarnings("unchecked")
    static synchronized void write(Firebase ref, Object value, Firebase.CompletionListener done) {
        List<String> path = ref.path;
        Object v = normalize(value);
        if (path.isEmpty()) {
            root = v instanceof Map ? (Map<String, Object>) v : new TreeMap<String, Object>(KEY_ORDER);
        } else {
            // walk down, creating maps on the way; chain.get(i) holds the node under path.get(i)
            List<Map<String, Object>> chain = new ArrayList<>();
            Map<String, Object> node = root();
            for (int i = 0; i < path.size() - 1 && node != null; i++) {
                chain.add(node);
                Object next = node.get(path.get(i));
                if (!(next instanceof Map)) {
                    if (v == null) {
                        next = null;   // nothing there to remove
                    } else {
                        next = new TreeMap<String, Object>(KEY_ORDER);
                        node.put(path.get(i), next);
                    }
                }
                node = (Map<String, Object>) next;
            }
            if (node != null) {
                String key = path.get(path.size() - 1);
                if (v == null) node.remove(key);
                else node.put(key, v);
                // like the real database, a node left without children disappears
                for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    chain.get(i).remove(path.get(i));
                    node = chain.get(i);
                }
            }
        }
        notifyListeners(path);
        if (done != null) post(null, () -> done.onComplete(null, ref));
    }

    // Raises events for every listener whose query now sees something else than it was last told.
    private static void notifyListeners(List<String> written) {
        for (Registration reg : new ArrayList<>(registrations)) {
            if (reg.once || !related(written, reg.query.path)) continue;
            Object now = read(reg.query);
            if (Objects.equals(now, reg.last)) continue;
            Object before = reg.last;
            reg.last = now;
            if (reg.value != null) postValue(reg, now);
            else postChildEvents(reg, before, now);
        }
    }

    // One path is at, above or below the other.
    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // A deep copy of what the query sees now.
    private static Object read(Query query) {
        List<String> path = query.path;
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            // Here .info/connected always reads true, where the real client reports false while
            // offline; every other .info path reads as null.
            return path.size() == 2 && path.get(1).equals("connected") ? Boolean.TRUE : null;
        }
        Object node = root();
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return query.select(copy(node));
    }

    private static Map<String, Object> root() {
        if (root == null) root = seed();
        return root;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> seed() {
        try (InputStream in = Backend.class.getResourceAsStream("/backend-seed.json")) {
            // A missing seed file throws on first data access, and does so again after every
            // reset.
            if (in == null) throw new IllegalStateException("/backend-seed.json is not on the class path");
            Object data = normalize(MAPPER.readValue(in, Map.class));
            return data instanceof Map ? (Map<String, Object>) data : new TreeMap<String, Object>(KEY_ORDER);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /backend-seed.json", e);
        }
    }

    // Stored form: TreeMap (lists become "0","1",... keys; empty maps and nulls vanish), String,
    // Boolean, Long for whole numbers, Double otherwise. Other objects go through Jackson.
    private static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            boolean fractional = v instanceof Double || v instanceof Float || v instanceof BigDecimal;
            if (!fractional) return ((Number) v).longValue();
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (v instanceof List) {
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) putIfPresent(map, String.valueOf(i), normalize(list.get(i)));
        } else if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                putIfPresent(map, String.valueOf(e.getKey()), normalize(e.getValue()));
            }
        } else {
            return normalize(MAPPER.convertValue(v, Map.class));
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    private static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
        return map.isEmpty() ? null : map;
    }

    private static boolean isIndex(String key) {
        return key.matches("0|[1-9][0-9]{0,8}");
    }

    // ---------------------------------------------------------------- listeners

    static synchronized void listen(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        Registration reg = new Registration(query, value, child, once);
        registrations.add(reg);
        reg.last = read(query);
        if (value != null) postValue(reg, reg.last);
        else postChildEvents(reg, null, reg.last);
    }

    static synchronized void unlisten(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration reg = it.next();
            if ((reg.value == listener || reg.child == listener) && reg.query.sameAs(query)) {
                reg.active = false;   // also drops its callbacks still waiting on the looper
                it.remove();
            }
        }
    }

    private static void postValue(Registration reg, Object data) {
        DataSnapshot snapshot = new DataSnapshot(key(reg.query.path), data);
        post(reg, () -> reg.value.onDataChange(snapshot));
    }

    // Removed, added and changed children between two things the query saw.
    private static void postChildEvents(Registration reg, Object before, Object now) {
        Map<String, Object> old = children(before), cur = children(now);
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (cur.containsKey(e.getKey())) continue;
            DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            post(reg, () -> reg.child.onChildRemoved(snapshot));
        }
        String prev = null;
        for (Map.Entry<String, Object> e : cur.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            String previous = prev;
            if (!old.containsKey(e.getKey())) {
                post(reg, () -> reg.child.onChildAdded(snapshot, previous));
            } else if (!Objects.equals(old.get(e.getKey()), e.getValue())) {
                post(reg, () -> reg.child.onChildChanged(snapshot, previous));
            }
            prev = e.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object data) {
        return data instanceof Map ? (Map<String, Object>) data : Collections.<String, Object>emptyMap();
    }

    private static String key(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    // Runs r later on the main looper, unless a reset or the removal of reg comes first.
    private static void post(Registration reg, Runnable r) {
        int gen = generation;
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (Backend.class) {
                if (gen != generation || (reg != null && !reg.active)) return;
                if (reg != null && reg.once) {
                    reg.active = false;
                    registrations.remove(reg);
                }
            }
            r.run();
        });
    }

    // ---------------------------------------------------------------- accounts

    static synchronized void createUser(String email, String password, Firebase.ValueResultHandler<Map<String, Object>> handler) {
        if (accounts.containsKey(email)) {
            FirebaseError error = new FirebaseError("EMAIL_TAKEN", "The specified email address is already in use.");
            post(null, () -> handler.onError(error));
            return;
        }
        String uid = UUID.randomUUID().toString();
        accounts.put(email, new String[] {password, uid});
        Map<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        post(null, () -> handler.onSuccess(result));
    }

    static synchronized void authWithPassword(String email, String password, Firebase.AuthResultHandler handler) {
        String[] account = accounts.get(email);
        if (account == null) {
            fail(handler, "INVALID_EMAIL", "The specified user does not exist.");
        } else if (!account[0].equals(password)) {
            fail(handler, "INVALID_PASSWORD", "The specified password is incorrect.");
        } else {
            // Tokens are random strings known only to this class, not signed tokens.
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, account[1]);
            signIn(new AuthData(account[1], token), handler);
        }
    }

    static synchronized void authWithCustomToken(String token, Firebase.AuthResultHandler handler) {
        String uid = tokens.get(token);
        // Only tokens handed out by authWithPassword since the last reset are accepted; any other
        // token, including one the real service would accept, fails with INVALID_TOKEN.
        if (uid == null) fail(handler, "INVALID_TOKEN", "The supplied auth token is invalid.");
        else signIn(new AuthData(uid, token), handler);
    }

    private static void fail(Firebase.AuthResultHandler handler, String code, String message) {
        FirebaseError error = new FirebaseError(code, message);
        post(null, () -> handler.onAuthenticationError(error));
    }

    // The auth-state listeners hear of it before the handler does.
    private static void signIn(AuthData data, Firebase.AuthResultHandler handler) {
        setAuth(data);
        post(null, () -> handler.onAuthenticated(data));
    }

    static synchronized AuthData getAuth() {
        return auth;
    }

    static synchronized void setAuth(AuthData data) {
        if (data == auth) return;   // signing out while signed out changes nothing
        auth = data;
        for (Firebase.AuthStateListener listener : authListeners) post(null, () -> listener.onAuthStateChanged(data));
    }

    static synchronized void addAuthStateListener(Firebase.AuthStateListener listener) {
        authListeners.add(listener);
        AuthData current = auth;
        post(null, () -> listener.onAuthStateChanged(current));
    }
}
