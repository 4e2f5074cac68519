// Stand-in for Icepick (icepick), the saved-instance-state library: bases of the generated
// <ClassName>$$Icepick classes.
package icepick;

import android.os.Bundle;

public class Injector {

    /** Base of a generated class; the empty save/restore end the super calls of the chain. */
    public static class Object<T> extends Injector {

        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Reads and writes Bundle values under prefix + field name. */
    public static class Helper {

        private final String keyPrefix;

        public Helper(String keyPrefix) {
            this.keyPrefix = keyPrefix;
        }

        public String getString(Bundle state, String key) {
            return state.getString(keyPrefix + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(keyPrefix + key, value);
        }

        public long getLong(Bundle state, String key) {
            return state.getLong(keyPrefix + key);
        }

        public void putLong(Bundle state, String key, long value) {
            state.putLong(keyPrefix + key, value);
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(keyPrefix + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(keyPrefix + key, value);
        }
    }
}
