// Stand-in for the livefront Bridge library, written for this app; not the library's code.
package com.livefront.bridge;

import android.os.Bundle;

/**
 * Writes a target's state into a Bundle and reads it back. BaladoApplication hands both calls to
 * Icepick.
 */
public interface SavedStateHandler {

    void saveInstanceState(Object target, Bundle state);

    void restoreInstanceState(Object target, Bundle state);
}
