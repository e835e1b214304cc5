package com.minenix.balado;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.minenix.balado.services.AudioPlayerService;
import com.minenix.balado.services.preload.PreloadTourService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

import stubapi.TourApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of Android that Robolectric leaves to the test: the tour web API stand-in (stubs/api) at
 * the address of the app's setting (res/values/config.xml), the services the app binds, created
 * for real, and the services it starts, run when asked.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        TourApiServer.ensureStarted(Uri.parse(app.getString(R.string.environment_url)).getPort());
        bindable(AudioPlayerService.class);
        bindable(PreloadTourService.class);
    }

    public static <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /**
     * Runs each service the app has started since the last call, as Android would, and returns how many.
     */
    public static int runStartedServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; count++) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, count + 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return count;
    }

    /**
     * Runs the main looper until the condition holds, while requests answer on their own threads;
     * fails after 10 seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
