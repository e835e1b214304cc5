/*
 * Lists the tours already preloaded to the device. On creation it warns when external storage is
 * unavailable, starts PreloadTourService and starts a loader. The loader's MyToursLoader result is
 * handed to the MyToursFragment in the layout. The fragment calls back through
 * notifyDataSetChanged, which either restarts the loader for a fresh list or has the fragment
 * refresh the data it already holds.
 */
package com.minenix.balado.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.minenix.balado.R;
import com.minenix.balado.fragments.DialogFragmentAlertOneButton;
import com.minenix.balado.fragments.MyToursFragment;
import com.minenix.balado.loaders.MyToursLoader;
import com.minenix.balado.models.PreloadedTourFull;
import com.minenix.balado.services.preload.PreloadTourService;
import com.minenix.balado.utilities.Utils;

import java.util.List;

public class MyToursActivity extends BaseActivity implements MyToursFragment.NotifyDataSetChangedListener, LoaderManager.LoaderCallbacks<List<PreloadedTourFull>> {

    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces this loader
     * rather than adding a second one.
     */
    private static final int LOADER_TOURS = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_tours);

        // A missing SD card only shows the dialog here; the service and loader below still start.
        if (!Utils.isSdAvailable())
            showSdUnavailableDialog();

        // Start the preload service
        Intent preloader = new Intent(this, PreloadTourService.class);
        startService(preloader);

        // initLoader reuses an existing loader with this id, for example after a rotation, and
        // redelivers its last result instead of loading again.
        LoaderManager.getInstance(this).initLoader(LOADER_TOURS, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<List<PreloadedTourFull>> onCreateLoader(int id, Bundle args) {
        return new MyToursLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<PreloadedTourFull>> loader, List<PreloadedTourFull> data) {
        // Each finished load replaces the whole list held by the fragment declared in
        // activity_my_tours.
        MyToursFragment fragment = (MyToursFragment) getSupportFragmentManager().findFragmentById(R.id.my_circuits_fragment);

        // Send the tours to the fragment
        fragment.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<PreloadedTourFull>> loader) {
        // Do nothing
    }

    private void showSdUnavailableDialog() {
        FragmentManager fm = getSupportFragmentManager();

        DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        // This dialog can be cancelled and is flagged with setIsClosingActivity(true). The tag
        // identifies it in the fragment manager.
        dialog.setCancelable(true);
        dialog.setDialogTitle(getResources().getString(R.string.hdr_error));
        dialog.setDialogMessage(getResources().getString(R.string.dia_sd_unavailable));
        dialog.setDismissButtonLabel("Ok");
        dialog.setIsClosingActivity(true);
        dialog.show(fm, "showSdUnavailableDialog");
    }

    @Override
    public void notifyDataSetChanged(boolean calledWithinFragment) {
        // Either reload the data through the loader,
        // or let the fragment refresh the data it already holds
        if (calledWithinFragment) {
            // restartLoader discards the current result and builds a new MyToursLoader through
            // onCreateLoader, so onLoadFinished then delivers a freshly read list.
            LoaderManager.getInstance(this).restartLoader(LOADER_TOURS, null, this);
        } else {
            MyToursFragment fragment = (MyToursFragment) getSupportFragmentManager().findFragmentById(R.id.my_circuits_fragment);
            fragment.refreshData();
        }
    }
}
