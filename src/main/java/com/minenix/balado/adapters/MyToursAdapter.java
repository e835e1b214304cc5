/*
 * Backs the list of tours already saved on the device. Each row shows the local thumbnail, the
 * name, the city and the language. A status area shows one of three things: update progress, an
 * update-available label, or the size in megabytes. updateData marks loaded tours whose ids appear
 * in a given list and redraws, so it depends on setData having supplied a list first.
 */
package com.minenix.balado.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.minenix.balado.R;
import com.minenix.balado.models.PreloadedTourFull;
import com.minenix.balado.models.TourFull;
import com.minenix.balado.services.preload.PreloadTourService;
import com.minenix.balado.utilities.LanguageStringBuilder;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.ProgressRequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyToursAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Null until setData; getCount then reports 0.
	 */
	private List<PreloadedTourFull> toursList;
	/**
	 * Kept for LanguageUtils, which builds the language text for each row.
	 */
	private final Context context;
	private final LanguageStringBuilder langStringBuilder;

	public MyToursAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		langStringBuilder = new LanguageStringBuilder(context);
	}

	/**
	 * Package-private fields so the generated binding class can assign and clear them.
	 */
	static class ViewHolder {
		@BindView(R.id.layout_left_container)
		FrameLayout leftContainerLayout;
		@BindView(R.id.progress_bar)
		ProgressBar progressBar;
		@BindView(R.id.image_thumb)
		ImageView thumbImage;
		@BindView(R.id.text_name)
		TextView nameView;
		@BindView(R.id.layout_additional_info_container)
		FrameLayout additionalInfoContainerLayout;
		@BindView(R.id.layout_size_container)
		LinearLayout sizeContainerLayout;
		@BindView(R.id.text_size)
		TextView sizeView;
		@BindView(R.id.text_update_available)
		TextView updatesAvailableView;
		@BindView(R.id.text_city)
		TextView cityView;
		@BindView(R.id.text_language)
		TextView languageView;
		@BindView(R.id.updateProgress)
		ProgressBar updateProgressBar;

		ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}

	/**
	 * Stored by reference; updateData later changes flags on these same objects.
	 */
	public void setData(List<PreloadedTourFull> toursFullList) {
		this.toursList = toursFullList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (toursList == null) return 0;
		return toursList.size();
	}

	@Override
	public Object getItem(int position) {
		return toursList == null ? null : toursList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_my_tour, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position is used against toursList directly, which is safe only because getCount
		// keeps the positions within range.
		PreloadedTourFull tour = toursList.get(position);

		// A missing local thumbnail only shows the spinner, and no image load is started for this
		// row; a recycled row drops the load and image of the tour it showed before.
		File imageTest = new File(tour.getLocalThumbPath());
		if (! imageTest.exists()) {
			Glide.with(parent).clear(holder.thumbImage);
			holder.progressBar.setVisibility(View.VISIBLE);
		} else {
			Glide.with(parent)
					.load(tour.getLocalThumbPath())
					.apply(new RequestOptions()
							.transform(new RoundedCorners(10)))
					.fallback(R.drawable.thumb_image_default)
					.listener(new ProgressRequestListener(holder.thumbImage, holder.progressBar))
					.into(holder.thumbImage);
		}
		holder.nameView.setText(tour.getName());
		holder.cityView.setText(tour.getCity());
		holder.languageView.setText(LanguageUtils.getLanguageString(context, tour.getLanguage()));
		// The three branches each set all three status views, so nothing from a recycled row's
		// earlier state stays visible.
		if (tour.isUpdating()) {
			holder.updateProgressBar.setVisibility(View.VISIBLE);
			holder.sizeContainerLayout.setVisibility(View.GONE);
			holder.updatesAvailableView.setVisibility(View.GONE);
		} else if (tour.isUpdateAvailable() && !tour.isUpdating()) {
			holder.updateProgressBar.setVisibility(View.GONE);
			holder.sizeContainerLayout.setVisibility(View.GONE);
			holder.updatesAvailableView.setVisibility(View.VISIBLE);
		} else {
			// The size is shown as given, followed by " mb"; for example, 12 becomes "12 mb".
			holder.sizeView.setText(String.format("%s mb", tour.getSize()));
			holder.updateProgressBar.setVisibility(View.GONE);
			holder.sizeContainerLayout.setVisibility(View.VISIBLE);
			holder.updatesAvailableView.setVisibility(View.GONE);
		}

		holder.languageView.setText(langStringBuilder.get(tour, false));

		// Visible only in the updating branch, so this configures the bar only for tours that are
		// being updated.
		if (holder.updateProgressBar.getVisibility() == View.VISIBLE) {
			// PROGRESS_NONE or PROGRESS_INSTALLING shows a spinning bar; any other value is drawn
			// as a fraction of PROGRESS_MAX.
			if (tour.getUpdateProgress() == PreloadTourService.PROGRESS_NONE || tour.getUpdateProgress() == PreloadTourService.PROGRESS_INSTALLING) {
				holder.updateProgressBar.setIndeterminate(true);
			} else {
				holder.updateProgressBar.setIndeterminate(false);
				holder.updateProgressBar.setMax(PreloadTourService.PROGRESS_MAX);
				holder.updateProgressBar.setProgress(tour.getUpdateProgress());
			}
		}

		return convertView;
	}

	/**
	 * updatableTourIds holds tour ids as strings, and each one matching a loaded tour's id sets that
	 * tour's update flag. Call this only after setData, since toursList is read directly. A
	 * duplicate id just sets the flag again.
	 */
	public void updateData(ArrayList<String> updatableTourIds) {
		// Each id is compared with every loaded tour, so the work grows with the number of ids
		// times the number of tours.
		for (String tourId : updatableTourIds) {
			for (int i = 0; i < toursList.size(); i++) {
				// Ids are compared as strings, so a tour's numeric id has to match its
				// String.valueOf form exactly.
				if (tourId.equals(String.valueOf(toursList.get(i).getId()))) {
					((TourFull) getItem(i)).setUpdateAvailable(true);
				}
			}
		}
		// One redraw after all flags are set. Flags are only ever set here, never cleared.
		notifyDataSetChanged();
	}
}
