/*
 * Shows a two-button Material Dialogs alert whose positive button opens the system location-source
 * settings screen and whose negative button finishes the host activity when the closing flag is
 * set. Title, message and both labels come from setters that write static fields. Those values are
 * therefore shared by every instance, and the last ones set win. They must be set before the
 * framework calls onCreateDialog, which reads them once to build the dialog.
 */
package com.minenix.balado.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class DialogFragmentLocationNotFound extends DialogFragment {
    public interface AlertDialogFragmentListener {
        void onFinishAlertDialog(boolean status);
    }

    Button btnPositive;
    Button btnNegative;
    static String dialogTitle;
    static String dialogMessage;
    static String positiveButtonLabel;
    static String negativeButtonLabel;
    static boolean isClosingActivity;

    public void setDialogTitle(String title) {
        dialogTitle = title;
    }

    public void setDialogMessage(String message) {
        dialogMessage = message;
    }

    public void setPositiveButtonLabel(String buttonPositive) {
        positiveButtonLabel = buttonPositive;
    }

    public void setNegativeButtonLabel(String buttonNegative) {
        negativeButtonLabel = buttonNegative;
    }

    /**
     * The Boolean argument is unboxed into the primitive static field, so passing null throws
     * NullPointerException here.
     */
    public void setIsClosingActivity(Boolean isClosing) {
        isClosingActivity = isClosing;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(dialogTitle)
                .content(dialogMessage)
                .positiveText(positiveButtonLabel)
                .negativeText(negativeButtonLabel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // This path only starts the settings screen from the fragment and never
                        // finishes the host activity, whatever the closing flag holds.
                        Intent intentSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intentSettings);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // getActivity() returns null once the fragment is detached, so the check
                        // skips finishing instead of throwing.
                        if (isClosingActivity && getActivity() != null) getActivity().finish();
                    }
                })
                .build();
    }

}
