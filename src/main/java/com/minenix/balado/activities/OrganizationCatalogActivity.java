/*
 * Holds an organization's tour list, id and name for the catalog fragment in its layout. onCreate
 * takes these values from the launching intent, or from saved state through Bridge, and the
 * fragment pulls them by calling getToursData. Without a network it only shows the connection
 * error dialog and sets nothing. getToursData then hands the fragment an empty list and null id
 * and name.
 */
package com.minenix.balado.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.minenix.balado.R;
import com.minenix.balado.fragments.OrganizationToursFragment;
import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.Utils;
import com.livefront.bridge.Bridge;

import icepick.Bundler;
import icepick.State;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the organization tours catalog
 */
public class OrganizationCatalogActivity extends BaseActivity implements OrganizationToursFragment.GetToursDataListener {

    @State
    protected List<Tour> tours_list;

    @State
    protected String org_id;

    @State
    protected String org_name;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Bridge.clear(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_tours);

        // The network check runs first even on recreation, so saved state is not restored while
        // offline.
        if (!Utils.isNetworkAvailable((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
            showConnexionErrorDialog();
        } else if (savedInstanceState != null) {
            Bridge.restoreInstanceState(this, savedInstanceState);
        } else {
            // Putting the info received from the calling fragment into private variables
            tours_list = getIntent().getParcelableArrayListExtra("tours_list");
            org_id = getIntent().getStringExtra("org_id");
            org_name = getIntent().getStringExtra("org_name");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    /**
     * Up arrow pressed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the fragment when it is created to send the tours data to it
     */
    @Override
    public void getToursData() {
        OrganizationToursFragment fragment = (OrganizationToursFragment) getSupportFragmentManager()
                .findFragmentById(R.id.organization_tours_fragment);

        // A null list is replaced with an empty one, so the fragment always receives a list.
        // org_id and org_name may still be null.
        if (tours_list == null) tours_list = new ArrayList<>();
        fragment.setData(tours_list, org_id, org_name);
    }

    @SuppressWarnings("unchecked")
    static class TourListBundler implements Bundler<List<Tour>> {
        @Override public void put(String key, List<Tour> value, Bundle bundle) {
            bundle.putParcelableArrayList(key, (ArrayList<Tour>) value);
        }

        @Override public List<Tour> get(String key, Bundle bundle) {
            return bundle.getParcelableArrayList(key);
        }
    }
}
