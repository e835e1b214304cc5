/*
 * Carries one preload's inputs from the service to the task: webservice URL, tour id, update flag,
 * database manager and a weakly held context. The URL stored by setWebserviceUrl is read back
 * through getApiUrl.
 */
package com.minenix.balado.services.preload;

import android.content.Context;

import com.minenix.balado.database.BaladoDatabaseManager;

import java.lang.ref.WeakReference;

public class PreloadTourTaskParams {

    private String webserviceUrl;
    private int tourId;
    private boolean isUpdate;
    private BaladoDatabaseManager db;
    private WeakReference<Context> ctxRef;

    public String getApiUrl() {
        return webserviceUrl;
    }

    public void setWebserviceUrl(String url) {
        this.webserviceUrl = url;
    }

    public int getTourId() {
        return tourId;
    }

    public void setTourId(int tour) {
        this.tourId = tour;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public BaladoDatabaseManager getDatabase() {
        return db;
    }

    public void setDatabase(BaladoDatabaseManager db) {
        this.db = db;
    }

    /**
     * Throws instead of returning null once the context has been collected. Callers therefore meet
     * a vanished context in their exception handling, as the task's try blocks do.
     */
    public Context getContext() throws Exception {
        Context ctx = ctxRef.get();
        if (ctx != null)
            return ctx;

        throw new Exception("Context is gone");
    }

    public void setContext(Context ctx) {
        this.ctxRef = new WeakReference<>(ctx);
    }
}
