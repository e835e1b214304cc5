/*
 * Shows a Material Dialogs alert with a title, a message and one button, using text the caller
 * stores through the setters. The setters write static fields, so every instance shares the last
 * values set, and they must be called before the framework calls onCreateDialog. Pressing the
 * button finishes the host activity only when the closing flag is set.
 */
package com.minenix.balado.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class DialogFragmentAlertOneButton extends DialogFragment {
    public interface AlertDialogFragmentListener {
        void onFinishAlertDialog(boolean status);
    }

    Button btnDismiss;
    static String dialogTitle;
    static String dialogMessage;
    static String dismissButtonLabel;
    static boolean isClosingActivity;

    public void setDialogTitle(String title) {
        dialogTitle = title;
    }

    public void setDialogMessage(String message) {
        dialogMessage = message;
    }

    public void setDismissButtonLabel(String buttonDismiss) {
        dismissButtonLabel = buttonDismiss;
    }

    public void setIsClosingActivity(Boolean isClosing) {
        isClosingActivity = isClosing;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(dialogTitle)
                .content(dialogMessage)
                .positiveText(dismissButtonLabel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // getActivity() returns null once the fragment is detached, so this check
                        // skips finishing instead of throwing.
                        if (isClosingActivity && getActivity() != null) getActivity().finish();
                    }
                })
                .build();
    }

}
