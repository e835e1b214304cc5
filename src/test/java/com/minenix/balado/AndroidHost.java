package com.minenix.balado;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.minenix.balado.activities.TourDetailsActivity;
import com.minenix.balado.services.AudioPlayerService;
import com.minenix.balado.services.preload.PreloadTourService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    /** The instance each bindable service class hands the app when it binds. */
    private static final Map<Class<?>, Service> BOUND = new HashMap<>();

    private AndroidHost() {
    }

    public static void start() {
        RUNNING.clear();
        BOUND.clear();
        Application app = RuntimeEnvironment.getApplication();
        TourApiServer.ensureStarted(Uri.parse(app.getString(R.string.environment_url)).getPort());
        // Each test has a new application: Glide's singleton must not outlive the previous one.
        Glide.tearDown();
        // The app's locales are static too: each test starts in the system's language.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        bindable(AudioPlayerService.class);
        bindable(PreloadTourService.class);
    }

    public static <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        RUNNING.put(serviceClass, service);
        BOUND.put(serviceClass, service);
        return service;
    }

    /** The service the app gets when it binds serviceClass, as made bindable last. */
    public static <T extends Service> T bound(Class<T> serviceClass) {
        return serviceClass.cast(BOUND.get(serviceClass));
    }

    /**
     * Lets the main looper run, and the requests answer on their threads, until the condition holds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
                shadowOf(Looper.getMainLooper()).idle();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return count;
    }

    /**
     * Downloads a tour as a user does (storage mounted, its tour page, "download") and waits for the
     * download's end; fails unless it finished.
     */
    public static void downloadTour(int tourId) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> actions = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(PreloadTourService.BROADCAST_PRELOAD_FINISHED);
        filter.addAction(PreloadTourService.BROADCAST_PRELOAD_FAILED);
        filter.addAction(PreloadTourService.BROADCAST_PRELOAD_CANCELLED);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        TourDetailsActivity page = Robolectric.buildActivity(TourDetailsActivity.class,
                new Intent(app, TourDetailsActivity.class).putExtra("id", String.valueOf(tourId))).setup().get();
        waitUntil(() -> page.findViewById(R.id.layout_actions).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.button_download).performClick();
        waitUntil(() -> !actions.isEmpty());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (!actions.get(0).equals(PreloadTourService.BROADCAST_PRELOAD_FINISHED)) {
            throw new AssertionError("Download of tour " + tourId + ": " + actions);
        }
    }
}
