/*
 * Full-screen image viewer: it shows the image whose URI is the starting intent's data in a
 * zoomable PhotoView, and both the close button and back return RESULT_OK with the original
 * intent.
 */
package com.minenix.balado.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.minenix.balado.R;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * Activity used to display image in full screen
 */
public class PhotoViewActivity extends AppCompatActivity {

	@BindView(R.id.photo_view)
	PhotoView photoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoview);

		ButterKnife.bind(this);

		Uri imageUri = getIntent().getData();
		photoView.setImageURI(imageUri);
	}

	@SuppressWarnings("deprecation")
	@Override
	@OnClick(R.id.btn_close_photo)
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives it.
		setResult(Activity.RESULT_OK, getIntent());
		super.onBackPressed();
	}
}
