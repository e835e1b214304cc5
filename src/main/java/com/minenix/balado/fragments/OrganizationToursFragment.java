/*
 * Shows one organization's tours in a list and opens the tapped tour's details screen. The host
 * activity must implement GetToursDataListener. Once the activity exists, the fragment builds an
 * empty adapter and asks the host for data through getToursData. The host then hands over the
 * tours with setData. That call fills the adapter, keeps a copy of the tours and the organization
 * for click handling, and hides the progress bar.
 */
package com.minenix.balado.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.minenix.balado.R;
import com.minenix.balado.activities.TourDetailsActivity;
import com.minenix.balado.adapters.CatalogAdapter;
import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrganizationToursFragment  extends ListFragment {
	int checkedId;
	public Context context;
	private String org_id, org_name;
	private ListView list;
	private Locale locale;
	private GetToursDataListener callback;
	private List<Tour> tours_list;
	private CatalogAdapter adapter;
	private ProgressBar progressBar;
	private TextView tv_org_name;

	public static OrganizationToursFragment newInstance() {
		OrganizationToursFragment f = new OrganizationToursFragment();

		return f;
	}
	// containing activity must implement this interface in order to pass tours_list to list adapter
	public interface GetToursDataListener {
		void getToursData();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
		// A host that does not implement the listener fails here, at attach time, with a message
		// naming the activity, rather than failing later in onActivityCreated.
		try {
			callback = (GetToursDataListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement GetToursDataListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this instance across configuration changes, so the tours and organization fields
		// stored by setData remain available after rotation.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.organization_tours_list, container, false);

		progressBar = rootView.findViewById(R.id.progress_bar);
		tv_org_name =rootView.findViewById(R.id.tv_org_name);
		list = rootView.findViewById(android.R.id.list);

		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new CatalogAdapter(getActivity());
		// The adapter is created before the host is called, so the host may call setData during
		// getToursData without finding a null adapter.
		callback.getToursData();
		setListAdapter(adapter);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// track event
		AnalyticsUtils.trackEvent("ui_action", "button_press", "Catalog organization "+ org_name + " - " + tours_list.get(position).getName());
		Intent intent = new Intent(getActivity(), TourDetailsActivity.class);
		// The tour id is sent as a string, and the organization id and name go through unchanged.
		intent.putExtra("id", String.valueOf(tours_list.get(position).getId()));
		intent.putExtra("org_id", org_id);
		intent.putExtra("org_name", org_name);
		startActivity(intent);
	}


	public void setData(List<Tour> tours_list, String org_id, String org_name) {
		// For a null or empty list, both the list and the progress bar are hidden, and any tours,
		// organization or title from an earlier call stay as they were.
		if (tours_list == null || tours_list.size() == 0) {
			list.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			return;
		}

		// keep data for use in onListItemClick
		this.tours_list = new ArrayList<>(tours_list.size());
		this.tours_list.addAll(tours_list);
		this.org_id = org_id;
		this.org_name = org_name;

		adapter.setData(tours_list);
		tv_org_name.setText(org_name);
		progressBar.setVisibility(View.GONE);
	}
}
