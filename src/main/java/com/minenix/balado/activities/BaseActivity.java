/*
 * A base for the app's activities. It records an analytics view on creation and plays slide/zoom
 * transitions on start, finish and back. After creation it binds an optional toolbar, title and
 * home button, and a tap on the home button opens BaladoActivity. The wasRestarted flag is set in
 * onCreate when state is restored, or in onRestart, and onStart reads it to skip the opening
 * transition. Views bind only in onPostCreate, so setToolbarTitle looks its view up itself if
 * called before then.
 */
package com.minenix.balado.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.minenix.balado.R;
import com.minenix.balado.fragments.DialogFragmentAlertOneButton;
import com.minenix.balado.utilities.AnalyticsUtils;

/**
 * Base Activity class for every activity to inherit
 */
public abstract class BaseActivity extends AppCompatActivity {

    // Private class members
    private boolean wasRestarted = false;

    // Bind views
    @Nullable
    @BindView(R.id.toolbar) Toolbar toolbar;
    /**
     * Layouts without these ids leave the fields null, which is why the toolbar and home-button
     * setup test them first.
     */
    @Nullable
    @BindView(R.id.btn_home) ImageButton btnHome;
    @Nullable
    @BindView(R.id.text_toolbar_title) TextView toolbarTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.trackActivityView(this);

        // Mark wasRestarted if savedInstanceState was restored
        if (savedInstanceState != null) {
            // A non-null bundle means the system recreated this activity, so onStart should not
            // replay the opening transition.
            wasRestarted = true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // wasRestarted is never reset. Once it is set, every later onStart of this instance skips
        // the opening animation.
        wasRestarted = true;
    }

    /**
     * Play the closing transition when the activity finishes
     */
    @Override
    public void finish() {
        super.finish();
        // The animations apply to this close: zoom-in for the screen being returned to and
        // slide-out for this one.
        overridePendingTransition(R.anim.activity_zoom_in, R.anim.activity_slide_out);
    }

    /**
     * Play the opening transition unless the activity was restarted
     */
    @Override
    protected void onStart() {
        super.onStart();
        // On a fresh launch the flag is false and the screen slides in. After onCreate with saved
        // state, or after onRestart, no opening animation runs.
        if (!wasRestarted) {
            overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_zoom_out);
        }
    }

    /**
     * Play the closing transition when going back
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same pair as finish, so a back press and an explicit close look alike.
        overridePendingTransition(R.anim.activity_zoom_in, R.anim.activity_slide_out);
    }

    @CallSuper
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Binding here runs after the subclass's onCreate has set its content view, so the
        // layout's views exist.
        ButterKnife.bind(this);
        setupToolbar();

        // The home button is wired only when both the toolbar and the button are present.
        if (toolbar != null && btnHome != null) {
            // The intent is built once and reused for every click.
            final Intent homeIntent = new Intent(this, BaladoActivity.class);
            btnHome.setOnClickListener(view -> {
                // The subclass hook runs before the home screen is started.
                onHomeButtonClicked();
                ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.activity_zoom_in, R.anim.nothing);
                startActivity(homeIntent, options.toBundle());
            });
        }
    }

    /**
     * Empty by default; subclasses override it to act just before the home screen opens.
     */
    protected void onHomeButtonClicked() {

    }

    /**
     * Setup the toolbar
     *
     */
    private void setupToolbar() {
        if (toolbar != null) {
            // Blanks the built-in title; visible text goes through toolbarTitle via
            // setToolbarTitle.
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Shows the up arrow. Its clicks arrive as android.R.id.home, which CatalogActivity
            // handles by finishing.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    void setToolbarTitle(String titleString) {
        // This fallback lookup covers calls made before ButterKnife binds in onPostCreate.
        if (toolbarTitle == null) {
            toolbarTitle = findViewById(R.id.text_toolbar_title);
        }
        toolbarTitle.setText(titleString);
    }

    /**
     * Show an offline error dialog.
     * The activity is closed when the dialog is dismissed
     *
     */
    public void showConnexionErrorDialog()
    {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        // The dialog is not cancelable, so only its single button dismisses it.
        dialog.setCancelable(false);
        dialog.setDialogTitle(getResources().getString(R.string.hdr_offline));
        dialog.setDialogMessage(getResources().getString(R.string.dia_offline));
        dialog.setDismissButtonLabel("Ok");
        dialog.setIsClosingActivity(true);

        // The tag names this dialog inside the fragment manager.
        dialog.show(fm, "showConnexionErrorDialog");
    }
}
