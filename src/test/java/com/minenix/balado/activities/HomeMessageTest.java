/*
 * Robolectric tests of the message dialog on home screen launch. Online, the message is shown, and
 * shown again after a recreate until OK is pressed. With the app locale set to French, the French
 * text appears. Offline, no dialog appears and the next started service has a class name ending in
 * PreloadCleanupService. awaitMessage polls until the latest alert dialog exists and is showing,
 * then returns it.
 */
package com.minenix.balado.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.minenix.balado.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeMessageTest {

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    private static AlertDialog awaitMessage() {
        // The message arrives asynchronously. Both conditions are needed, since a dismissed dialog
        // can remain the latest one.
        AndroidHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void onlineLaunchShowsTheServersMessageUntilOkIsPressed() {
        ActivityController<BaladoActivity> home = Robolectric.buildActivity(BaladoActivity.class).setup();
        AlertDialog message = awaitMessage();
        // Offline launches show nothing, so this text can only come from the online message
        // source.
        assertEquals("New this month: two walking tours of Paris.", shadowOf(message).getMessage().toString());

        // A rotation before OK shows it again; after OK it stays away.
        home.recreate();
        message = awaitMessage();
        assertEquals("New this month: two walking tours of Paris.", shadowOf(message).getMessage().toString());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the recorded latest dialog, so the null check below reflects only what the
        // recreated activity shows.
        ShadowAlertDialog.reset();
        home.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void frenchAppShowsTheFrenchMessage() {
        // Sets the per-app locale to French before the activity is built, so the message is chosen
        // in that language.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("fr"));
        Robolectric.buildActivity(BaladoActivity.class).setup();
        assertEquals("Nouveau ce mois-ci : deux balades dans Paris.", shadowOf(awaitMessage()).getMessage().toString());
    }

    @Test
    public void offlineLaunchAsksNothing() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(BaladoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Offline, the launch still starts the cleanup service.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName().endsWith("PreloadCleanupService"));
    }
}
