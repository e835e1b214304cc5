// Stand-in for the Icepick 3 runtime, written for this app; not the library's code.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Base types for the $$Icepick injector classes.
 */
public final class Injector {

    private Injector() {
    }

    /**
     * Saves and restores the fields of one class. This base saves and restores nothing, so an
     * injector can always call super.
     */
    public static class Object<T> {

        public void save(T target, Bundle state) {
        }

        public void restore(T target, Bundle state) {
        }
    }

    /**
     * Reads and writes values under the injector's prefix plus the field name.
     */
    public static class Helper {

        private final String prefix;
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String prefix, Map<String, Bundler<?>> bundlers) {
            this.prefix = prefix;
            this.bundlers = bundlers;
        }

        private String key(String name) {
            return prefix + name;
        }

        public int getInt(Bundle state, String name) {
            return state.getInt(key(name));
        }

        public void putInt(Bundle state, String name, int value) {
            state.putInt(key(name), value);
        }

        public long getLong(Bundle state, String name) {
            return state.getLong(key(name));
        }

        public void putLong(Bundle state, String name, long value) {
            state.putLong(key(name), value);
        }

        public boolean getBoolean(Bundle state, String name) {
            return state.getBoolean(key(name));
        }

        public void putBoolean(Bundle state, String name, boolean value) {
            state.putBoolean(key(name), value);
        }

        /** Null when nothing was saved under the name. */
        public Integer getBoxedInt(Bundle state, String name) {
            String key = key(name);
            return state.containsKey(key) ? state.getInt(key) : null;
        }

        /** A null value is saved as no entry. */
        public void putBoxedInt(Bundle state, String name, Integer value) {
            if (value == null) {
                state.remove(key(name));
            } else {
                state.putInt(key(name), value);
            }
        }

        /** Null when nothing was saved under the name. */
        public Boolean getBoxedBoolean(Bundle state, String name) {
            String key = key(name);
            return state.containsKey(key) ? state.getBoolean(key) : null;
        }

        /** A null value is saved as no entry. */
        public void putBoxedBoolean(Bundle state, String name, Boolean value) {
            if (value == null) {
                state.remove(key(name));
            } else {
                state.putBoolean(key(name), value);
            }
        }

        public String getString(Bundle state, String name) {
            return state.getString(key(name));
        }

        public void putString(Bundle state, String name, String value) {
            state.putString(key(name), value);
        }

        public String[] getStringArray(Bundle state, String name) {
            return state.getStringArray(key(name));
        }

        public void putStringArray(Bundle state, String name, String[] value) {
            state.putStringArray(key(name), value);
        }

        @SuppressWarnings("unchecked")
        public <P extends Parcelable> P getParcelable(Bundle state, String name) {
            return (P) state.getParcelable(key(name));
        }

        public void putParcelable(Bundle state, String name, Parcelable value) {
            state.putParcelable(key(name), value);
        }

        public <P extends Parcelable> ArrayList<P> getParcelableArrayList(Bundle state,
                String name) {
            return state.getParcelableArrayList(key(name));
        }

        public void putParcelableArrayList(Bundle state, String name,
                ArrayList<? extends Parcelable> value) {
            state.putParcelableArrayList(key(name), value);
        }

        public Serializable getSerializable(Bundle state, String name) {
            return state.getSerializable(key(name));
        }

        public void putSerializable(Bundle state, String name, Serializable value) {
            state.putSerializable(key(name), value);
        }

        /** Reads with the Bundler registered under the field name. */
        @SuppressWarnings("unchecked")
        public <V> V getWithBundler(Bundle state, String name) {
            return ((Bundler<V>) bundler(name)).get(key(name), state);
        }

        /** Writes with the Bundler registered under the field name. */
        @SuppressWarnings("unchecked")
        public <V> void putWithBundler(Bundle state, String name, V value) {
            ((Bundler<V>) bundler(name)).put(key(name), value, state);
        }

        private Bundler<?> bundler(String name) {
            Bundler<?> bundler = bundlers.get(name);
            if (bundler == null) {
                throw new IllegalStateException("No Bundler registered for " + key(name));
            }
            return bundler;
        }
    }
}
