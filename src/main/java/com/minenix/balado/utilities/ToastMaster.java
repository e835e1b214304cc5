package com.minenix.balado.utilities;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a titled message as a toast, where notifications can't show it.
 */
public final class ToastMaster {

    private ToastMaster() {
    }

    public static void show(Context context, String title, String text) {
        Toast.makeText(context, title + "\n" + text, Toast.LENGTH_LONG).show();
    }
}
