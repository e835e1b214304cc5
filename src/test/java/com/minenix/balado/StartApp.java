/*
 * Runs the app once under Robolectric and reports what its first screen shows, either from main or
 * as a JUnit test. The test prepares the host, finds the launcher activity through the package
 * manager, drives it to resumed and waits for its loaders. It then renders the decor view to a PNG
 * and walks the view tree, printing visible texts and clickable views, then does the same for any
 * dialog still showing.
 */
package com.minenix.balado;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric as Android would (README: "Start the app"): the API stand-in,
 * then the launcher activity that the manifest names, through create, start and resume. Writes
 * the screen to target/start-screen.png and prints what it shows. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore brings up the Robolectric runner, so the app can start from a plain main; the
        // exit code is 0 only when the test passed.
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AndroidHost.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Only the first launcher match is used.
        String name = found.get(0).activityInfo.name;
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Launcher activity: " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
        // setClassName makes the intent explicit, and setup drives the activity through create,
        // start and resume until it is visible.
        Activity activity = Robolectric.buildActivity(activityClass, launcher.setClassName(launcher.getPackage(), name)).setup().get();
        if (activity instanceof FragmentActivity) {
            // Loaders fetch data off the main thread, so this waits, for up to 15 seconds, until
            // their results have reached the views before drawing.
            AndroidHost.waitUntil(() -> !LoaderManager.getInstance((FragmentActivity) activity).hasRunningLoaders());
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view after layout, and the NATIVE graphics mode lets
        // draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen (" + root.getWidth() + "x" + root.getHeight() + "): target/start-screen.png");
        print(root);
        // Only the latest dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id prints an empty name.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageButton || (view.hasOnClickListeners() && !(view instanceof ViewGroup))) {
            System.out.println("  button " + id + (view.getContentDescription() != null ? ": " + view.getContentDescription() : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
