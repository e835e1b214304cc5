package com.minenix.balado;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.minenix.balado.services.AudioPlayerService;
import com.minenix.balado.services.preload.PreloadTourService;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubapi.TourApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of Android that Robolectric leaves to the test: the tour web API stand-in (stubs/api) at
 * the address of the app's setting (res/values/config.xml), the services the app binds, created
 * for real, and the services it starts, run when asked.
 */
public final class AndroidHost {

    /** One instance per service class, as Android keeps, once created. */
    private static final Map<Class<?>, Service> RUNNING = new HashMap<>();

    private AndroidHost() {
    }

    public static void start() {
        RUNNING.clear();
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
        RUNNING.put(serviceClass, service);
        return service;
    }

    /**
     * Runs each service the app has started since the last call, as Android would (in the running
     * instance of its class, or a new one if none runs or it stopped itself), and returns how many.
     */
    public static int runStartedServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; count++) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = RUNNING.get(serviceClass);
                if (service == null || shadowOf(service).isStoppedBySelf()) {
                    service = Robolectric.buildService(serviceClass, intent).create().get();
                    RUNNING.put(serviceClass, service);
                }
                service.onStartCommand(intent, 0, count + 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return count;
    }
}
