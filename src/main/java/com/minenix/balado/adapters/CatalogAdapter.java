/*
 * Backs a list of tour rows. setData swaps in a list and triggers a refresh. getView reuses a
 * recycled row's holder from its tag, hides the optional parts, and then shows what the tour calls
 * for: the premium badge, the distance, and either the network icon or a rating or not-evaluated
 * label.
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

import androidx.appcompat.widget.AppCompatRatingBar;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.minenix.balado.R;
import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.LanguageStringBuilder;
import com.minenix.balado.utilities.ProgressRequestListener;

import java.util.List;

public class CatalogAdapter extends BaseAdapter {
	/**
	 * Null until setData is called; getCount then reports 0, so getView is never asked for a row.
	 */
	private List<Tour> tours;
	private final LayoutInflater inflater;
	private final LanguageStringBuilder langStringBuilder;
	public CatalogAdapter(Context context) {
		langStringBuilder = new LanguageStringBuilder(context);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Fields are package-private because the generated binding class assigns and clears them
	 * directly.
	 */
	static class ViewHolder {
		@BindView(R.id.layout_left_container)
		FrameLayout leftContainerLayout;
		@BindView(R.id.progress_bar)
		ProgressBar progressBar;
		@BindView(R.id.image_thumb)
		ImageView thumbImage;
		@BindView(R.id.layout_additional_info_container)
		FrameLayout additionalInfoContainerLayout;
		@BindView(R.id.layout_rating_container)
		LinearLayout ratingContainerLayout;
		@BindView(R.id.rating_bar)
		AppCompatRatingBar ratingBar;
		@BindView(R.id.image_premium)
		ImageView premiumView;
		@BindView(R.id.text_not_evaluated)
		TextView notEvaluatedView;
		@BindView(R.id.image_network)
		ImageView networkImage;
		@BindView(R.id.text_name)
		TextView nameView;
		@BindView(R.id.text_city)
		TextView cityView;
		@BindView(R.id.layout_distance_container)
		LinearLayout distanceContainerLayout;
		@BindView(R.id.text_distance)
		TextView distanceView;
		@BindView(R.id.text_language)
		TextView languageView;
		@BindString(R.string.lbl_from_my_location)
		String fromMyLocationString;

		ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}
	/**
	 * The list is kept by reference, not copied; notifyDataSetChanged makes the list redraw its
	 * rows.
	 */
	public void setData(List<Tour> tours) {
		this.tours = tours;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (tours == null) return 0;
		return tours.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when no list is set; an out-of-range position still throws from List.get.
		return tours == null ? null : tours.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable once setData changes the order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is nothing to recycle; the holder stored as its
		// tag saves repeated view lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_tour, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Tour tour = tours.get(position);
		// A recycled row may still show these parts for another tour, so they are hidden first and
		// shown again below only when they apply.
		holder.ratingContainerLayout.setVisibility(View.GONE);
		holder.notEvaluatedView.setVisibility(View.GONE);
		holder.networkImage.setVisibility(View.GONE);
		holder.distanceContainerLayout.setVisibility(View.GONE);

		// Loads the thumbnail with corners rounded at a radius of 10 pixels; a null thumb model
		// shows the default drawable instead.
		Glide.with(parent)
				.load(tour.getThumb())
				.apply(new RequestOptions()
						.transform(new RoundedCorners(10)))
				.fallback(R.drawable.thumb_image_default)
				.listener(new ProgressRequestListener(holder.thumbImage, holder.progressBar))
				.into(holder.thumbImage);

		holder.nameView.setText(tour.getName());

		// getPrice must be a numeric string, since parseDouble throws on null or on text. For
		// example, "0.00" hides the badge and "2.5" shows it.
		double tourPrice = Double.parseDouble(tour.getPrice());
		if (tourPrice > 0) {
			holder.premiumView.setVisibility(View.VISIBLE);
		} else {
			holder.premiumView.setVisibility(View.GONE);
		}
		if (tour.getDistance() != null) {
			// The distance value, a space, and the localized label are joined, and the container
			// is shown; it stays hidden when the distance is null.
			holder.distanceView.setText(tour.getDistance() + " " + holder.fromMyLocationString);
			holder.distanceContainerLayout.setVisibility(View.VISIBLE);
		}

		holder.languageView.setText(langStringBuilder.get(tour, false));
		holder.cityView.setText(tour.getCity());

		// A circuit head shows the network icon and no rating. Otherwise a rating of 0 shows the
		// not-evaluated label, and a rating such as 3.5 fills the bar.
		if (tour.isCircuitHead()) {
			holder.networkImage.setVisibility(View.VISIBLE);
		} else {
			float rating = tour.getRating();
			if (rating == 0) {
				holder.notEvaluatedView.setVisibility(View.VISIBLE);
			} else {
				holder.ratingBar.setRating(rating);
				holder.ratingContainerLayout.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}
}
