package com.minenix.balado.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.MenuItem;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.minenix.balado.R;
import com.minenix.balado.services.RateTourService;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.Utils;

/**
 * Activity for rating a circuit after it has ended
 * User can also share a message about current circuit
 *
 * @see com.minenix.balado.services.RateTourService
 */
public class RatingActivity extends BaseActivity {

	private ConnectivityManager connectivityManager;

	// Share parameters
	private String share_title, slug, share_url;

	private String title, idCircuit;
	private RatingBar ratingBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rating);

		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		Resources resources = this.getResources();
		share_title = resources.getString(R.string.lbl_share_title);
		share_url = resources.getString(R.string.lbl_share_url);

		Intent intent = getIntent();
		idCircuit = intent.getStringExtra("circuit_id");
		title = intent.getStringExtra("title");
		slug = intent.getStringExtra("slug");

		// Set rating bar
		ratingBar = findViewById(R.id.ratingBar);
	}

	/**
	 * Send a vote
	 *
	 * @param v the clicked view
	 */
	public void sendRating(View v) {

		// Without a network only a toast is shown, and no rating is sent.
		if (Utils.isNetworkAvailable(connectivityManager)) {
			Float rating = ratingBar.getRating();

			AnalyticsUtils
					.trackEvent("ui_action", "button_press",
							"Rated (" + rating +") - " + title);

			Intent startServiceIntent = new Intent(this, RateTourService.class);
			// The service replies through this Messenger, so its messages reach the handler below
			// on this activity's thread.
			Messenger messengerIncoming = new Messenger(handler);

			startServiceIntent.putExtra("messenger", messengerIncoming);
			startServiceIntent.putExtra("id_circuit", idCircuit);
			startServiceIntent.putExtra("rating", rating);
			RatingActivity.this.startService(startServiceIntent);

		} else {
			Toast.makeText(this, R.string.toast_not_connected_rating, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Handler that deals with the result message sent back by the rating service
	 * It informs the user if the vote has been registered
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			final Object reply = msg.obj;

			// OK with "success" means the vote was counted, and OK with "error" means an earlier
			// vote. OK with any other object shows nothing. A failure code or a null object shows
			// the generic error.
			if (msg.arg1 == RESULT_OK && reply != null) {

				if (reply.equals("success")) {
					Toast.makeText(RatingActivity.this, R.string.lbl_rating_success, Toast.LENGTH_LONG).show();
				} else if (reply.equals("error")) {
					Toast.makeText(RatingActivity.this, R.string.lbl_rating_already_rated, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(RatingActivity.this, R.string.lbl_rating_error, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Redirects user to {@link BaladoActivity} after tour end
	 *
	 * @param view the clicked view
	 */
	public void goToHome(View view) {
		// Send tracking event
		AnalyticsUtils
				.trackEvent("ui_action", "button_press", "Finished tour - " + title);

		Intent intent = new Intent(getApplicationContext(), BaladoActivity.class);
		// Don't create a new home activity if one is already existing
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Share tour name + link to tour
	 *
	 * @param v the clicked view
	 */
	public void share(View v) {
		// Sharing is offered only with a network connection; otherwise a toast is shown.
		if (Utils.isNetworkAvailable(connectivityManager)) {
			// Send tracking event
			AnalyticsUtils
					.trackEvent("ui_action", "button_press", "Share (rating page) - " + title);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// share_url must end with a separator. Example: share_url "base/", id "12" and slug
			// "old-town" give "Title : base/12/old-town".
			sendIntent.putExtra(Intent.EXTRA_TEXT, title + " : " + share_url + idCircuit + "/" + slug);
			startActivity(Intent.createChooser(sendIntent, share_title));
		} else {
			Toast.makeText(getBaseContext(), R.string.toast_not_connected_share, Toast.LENGTH_LONG).show();
		}

	}

}
