package com.minenix.balado.fragments;

import androidx.fragment.app.Fragment;

import com.minenix.balado.utilities.AnalyticsUtils;

/**
 * A tab of the search screen, told when it becomes the shown tab and when it stops being it.
 */
public abstract class BaseFragment extends Fragment {

    public void activate() {
        AnalyticsUtils.trackFragmentView(this);
    }

    public void deactivate() {
    }
}
