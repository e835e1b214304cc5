package com.minenix.balado.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.minenix.balado.R;

/**
 * Options list for map centering and location modes. Item positions are fixed and mapped to
 * listener calls in onSelection, so the order in text and the switch must change together.
 */
public class DialogFragmentCenterOn extends DialogFragment {
    // Use this instance of the interface to deliver action events
    private NoticeDialogListener mListener;

    private boolean isLocating = false;
    private boolean isGyrating = false;
    private boolean isCustomMap = false;
    private boolean isSeeingAround = false;
    private boolean isOnline = true;

    /**
     * For the framework, which makes the dialog again after a rotation or a process restore; the
     * flags then come back from the saved state.
     */
    public DialogFragmentCenterOn() {
    }

    /**
     * These flags choose the labels shown: each toggle item reads as start or stop depending on
     * the state passed in.
     */
    public DialogFragmentCenterOn(boolean isLocating, boolean isGyrating, boolean isCustomMap, boolean isSeeingAround) {
        this.isLocating = isLocating;
        this.isGyrating = isGyrating;
        this.isCustomMap = isCustomMap;
        this.isSeeingAround = isSeeingAround;
    }

    /**
     * Only affects the see-around label when not already seeing around. It must be called before
     * the dialog is created to take effect.
     */
    public void setOnline(boolean online) {
        isOnline = online;
    }

    /* The activity that creates an instance of this dialog fragment must
        * implement this interface in order to receive event callbacks.
        * The centering methods pass the DialogFragment in case the host needs to query it. */
    public interface NoticeDialogListener {
        void onCenterMapSelected(DialogFragmentCenterOn dialog);

        void onCenterPoiSelected(DialogFragmentCenterOn dialog);

        void onCenterPositionSelected(DialogFragmentCenterOn dialog);

        void onLocateMeClicked();

        void onFollowsDirections();

        void onSeeAround();
    }

    // Override the Fragment.onAttach() method to instantiate the NoticeDialogFragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("flags", new boolean[]{isLocating, isGyrating, isCustomMap, isSeeingAround, isOnline});
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean[] flags = savedInstanceState.getBooleanArray("flags");
            isLocating = flags[0];
            isGyrating = flags[1];
            isCustomMap = flags[2];
            isSeeingAround = flags[3];
            isOnline = flags[4];
        }
        // Build the dialog and set up the item click handlers
        final CharSequence[] text;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        // Custom maps show just two items, so only positions 0 and 1 can be selected.
        if (isCustomMap) {
            text = new CharSequence[]{
                    getString(R.string.lbl_center_on_map),
                    getString(R.string.lbl_center_on_current_poi)
            };
        } else {
            // Slots 3 to 5 are filled below. Each of them is always assigned, so no null item
            // remains.
            text = new CharSequence[]{
                    getString(R.string.lbl_center_on_map),
                    getString(R.string.lbl_center_on_current_poi),
                    getString(R.string.lbl_center_on_position),
                    null,
                    null,
                    null};

            if (!isLocating) {
                text[3] = getString(R.string.map_locate_me);
            } else {
                text[3] = getString(R.string.map_stop_locate_me);
            }

            if (!isGyrating) {
                text[4] = getString(R.string.lbl_follows_device_directions);
            } else {
                text[4] = getString(R.string.lbl_not_follows_device_directions);
            }

            if (isSeeingAround) {
                text[5] = getString(R.string.map_stop_seeing_around);
            } else {
                if (isOnline) {
                    text[5] = getString(R.string.map_see_around);
                }else{
                    text[5] = getString(R.string.map_see_around_internet);
                }
            }
        }
        builder.title(isCustomMap ? getString(R.string.lbl_center_on) : getString(R.string.map_options))
                .items(text)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        switch (which) {
                            case 1:
                                mListener.onCenterPoiSelected(DialogFragmentCenterOn.this);
                                break;
                            case 2:
                                mListener.onCenterPositionSelected(DialogFragmentCenterOn.this);
                                break;
                            case 3:
                                // The same callback starts or stops locating; the label shown
                                // decided which.
                                mListener.onLocateMeClicked();
                                break;
                            case 4:
                                // Turns locating on first when it was off, then toggles direction
                                // following. isLocating is the state given at construction, or
                                // saved with it.
                                if (!isLocating) mListener.onLocateMeClicked();
                                mListener.onFollowsDirections();
                                break;
                            case 5:
                                mListener.onSeeAround();
                                break;
                            // Position 0, center on map, is handled here.
                            default:
                                mListener.onCenterMapSelected(DialogFragmentCenterOn.this);
                                break;
                        }
                    }
                });
        return builder.build();
    }

}
