// Stand-in for the Mixpanel Android analytics SDK (com.mixpanel.android.mpmetrics). Sends nothing:
// tracked event names are kept in memory (getTrackedEvents) so a test can see them.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();
    private static final List<String> trackedEvents = new ArrayList<String>();

    private final People people = new People();

    private MixpanelAPI() {
    }

    /** One instance per token. */
    public static MixpanelAPI getInstance(Context context, String token) {
        synchronized (instances) {
            MixpanelAPI instance = instances.get(token);
            if (instance == null) {
                instance = new MixpanelAPI();
                instances.put(token, instance);
            }
            return instance;
        }
    }

    public void track(String eventName, JSONObject properties) {
        synchronized (trackedEvents) {
            trackedEvents.add(eventName);
        }
    }

    public void alias(String alias, String original) {
    }

    public void identify(String distinctId) {
    }

    public People getPeople() {
        return people;
    }

    public void flush() {
    }

    public static List<String> getTrackedEvents() {
        synchronized (trackedEvents) {
            return new ArrayList<String>(trackedEvents);
        }
    }

    /** People analytics (user profiles). Sends nothing. */
    public class People {

        public void identify(String distinctId) {
        }

        public void set(String propertyName, Object value) {
        }
    }
}
