// Stand-in for the Icepick 3 runtime, written for this app; not the library's code.
package icepick;

import android.os.Bundle;

/**
 * Writes and reads one value of a type the Bundle cannot hold directly.
 */
public interface Bundler<T> {

    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
