package com.minenix.balado.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Two-button confirmation. The host activity receives the positive choice, while the negative
 * choice may finish the host.
 */
public class DialogFragmentAlertTwoButtons extends DialogFragment {
    // Use this instance of the interface to deliver action events
    NoticeDialogFragmentAlertTwoButtons mListener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NoticeDialogFragmentAlertTwoButtons {
        void onPositveButtonSelected(DialogFragmentAlertTwoButtons fragment);
    }

    // Override the Fragment.onAttach() method to instantiate the NoticeDialogFragment
    @Override
    public void onAttach(Activity activity) {
        // Fails fast at attach time if the host activity does not implement the callback, rather
        // than later on a click.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogFragmentAlertTwoButtons) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogFragmentAlertTwoButtons");
        }
    }

    Button btnPositive;
    Button btnNegative;
    /**
     * Static, so these values are shared by all instances of this class. Configure them before the
     * dialog is built; the last call wins.
     */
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
                        // Passes this fragment so the host can tell which dialog answered.
                        mListener.onPositveButtonSelected(DialogFragmentAlertTwoButtons.this);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Negative finishes the host only when closing was requested and the
                        // fragment is still attached; otherwise it does nothing here.
                        if (isClosingActivity && getActivity() != null) getActivity().finish();
                    }
                })
                .build();
    }

}
