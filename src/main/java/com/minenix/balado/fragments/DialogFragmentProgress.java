/*
 * Shows an indeterminate platform ProgressDialog with the title and message last stored in static
 * fields, which all instances share, so set them before the dialog is created.
 */
package com.minenix.balado.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogFragmentProgress extends DialogFragment {

    static String dialogTitle;
    static String dialogMessage;

    public void setDialogTitle(String title) {
        dialogTitle = title;
    }

    public void setDialogMessage(String message) {
        dialogMessage = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(dialogTitle);
        // Neither the back key nor a touch outside dismisses it, so the caller must dismiss the
        // fragment when the work ends.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(dialogMessage);
        dialog.setIndeterminate(true);
        return dialog;
    }

}
