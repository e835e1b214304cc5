/*
 * Gives location-aware activities, built on LocationBaseActivity, the same analytics call,
 * optional toolbar binding, home button and offline dialog as BaseActivity. It plays no
 * transitions and does not track restarts. Views are bound in onPostCreate after the subclass has
 * set its layout. The home button simply starts BaladoActivity, with no hook and no custom
 * animation.
 */
package com.minenix.balado.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.minenix.balado.R;
import com.minenix.balado.fragments.DialogFragmentAlertOneButton;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.yayandroid.locationmanager.base.LocationBaseActivity;

import java.util.Locale;

/**
 * Base Location activity class for every activity to inherit
 */
public abstract class BaseLocationActivity extends LocationBaseActivity {

    public Locale locale;

    // Bind views
    @Nullable
    @BindView(R.id.toolbar) Toolbar toolbar;
    @Nullable
    @BindView(R.id.btn_home) ImageButton btnHome;
    @Nullable
    @BindView(R.id.text_toolbar_title) TextView toolbarTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records an analytics view for each creation, including recreations.
        AnalyticsUtils.trackActivityView(this);
    }

    public void setLocale(){ }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Binding after super.onPostCreate means the subclass's content view is already in place.
        ButterKnife.bind(this);
        setupToolbar();

        // The home button is wired whenever a toolbar is bound; only the toolbar is tested here.
        if (toolbar != null) {
            final Intent homeIntent = new Intent(this, BaladoActivity.class);
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(homeIntent);
                }
            });
        }
    }


    /**
     * Setup the toolbar
     *
     */
    private void setupToolbar() {
        if (toolbar != null) {
            // Blanks the built-in title so only the custom title view shows text.
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Shows the up arrow when an action bar was set.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Package-private here, so only classes in this package can show the offline dialog.
     * Dismissing it closes the activity.
     */
    void showConnexionErrorDialog()
    {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        dialog.setCancelable(false);
        dialog.setDialogTitle(getResources().getString(R.string.hdr_offline));
        dialog.setDialogMessage(getResources().getString(R.string.dia_offline));
        dialog.setDismissButtonLabel("Ok");
        dialog.setIsClosingActivity(true);

        dialog.show(fm, "showConnexionErrorDialog");
    }
}
