/*
 * Plays the media at the launching intent's URI in a full-screen ExoPlayer view, keeps the screen
 * on, and finishes when playback ends. The player is built and released in lifecycle callbacks
 * that depend on the API level: above 23 in onStart and onStop, at 23 and below in onResume and
 * onPause. releasePlayer copies the position, window and play-when-ready flag into fields, and the
 * next initializePlayer seeks back to them. Bridge saves and restores the activity's state in
 * onSaveInstanceState and onCreate, and clears it in onDestroy.
 */
package com.minenix.balado.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.minenix.balado.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.livefront.bridge.Bridge;

public class VideoViewActivity extends AppCompatActivity {
	private static final String TAG = VideoViewActivity.class.getName();
	/**
	 * Not private, because the Icepick injector in this package reads and writes it directly; it
	 * holds milliseconds from player.getCurrentPosition.
	 */
	protected long playbackPosition;
	private PlayerView playerView;
	private SimpleExoPlayer player;
	/**
	 * Starts true, so the first player starts playing as soon as it is ready; after that it takes
	 * whatever the released player held.
	 */
	private boolean playWhenReady = true;
	/**
	 * Window index passed to seekTo; it stays 0 until a player is released, so the first start
	 * uses the first item.
	 */
	private int currentWindow;
	private ComponentListener componentListener;

	/**
	 * Reacts only to STATE_ENDED, which closes the activity; every other state change is ignored.
	 */
	private class ComponentListener implements Player.Listener {
		@Override
		public void onPlaybackStateChanged(int state) {
			switch (state) {
				case Player.STATE_ENDED:
					finish();
					break;
			}
		}
	}

	/**
	 * The player is built only when none exists. Every call then replaces the media item, goes
	 * back to the saved window and position, and prepares again.
	 */
	private void initializePlayer(Uri uri) {
		if (player == null) {
			DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this);
			RenderersFactory renderersFactory =
					new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
			DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
			MediaSourceFactory mediaSourceFactory =
					new DefaultMediaSourceFactory(dataSourceFactory);
			player = new SimpleExoPlayer.Builder(this, renderersFactory)
					.setMediaSourceFactory(mediaSourceFactory)
					.setTrackSelector(trackSelector)
					.build();
			// The listener is added only when the player is built, and releasePlayer removes it,
			// so one player never carries it twice.
			player.addListener(componentListener);
			player.setPlayWhenReady(playWhenReady);
			playerView.setPlayer(player);
		}
		MediaItem mediaItem =
				new MediaItem.Builder()
						.setUri(uri)
						.build();
		player.setMediaItem(mediaItem);
		// On a first start the window and position are both 0, so playback begins at the start;
		// after a release they resume the earlier spot.
		player.seekTo(currentWindow, playbackPosition);
		player.prepare();
	}

	@SuppressLint("InlinedApi")
	private void hideSystemUi() {
		playerView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	private void releasePlayer() {
		if (player != null) {
			// Read before release because the field is nulled right after, and the next
			// initializePlayer seeks to these values.
			playbackPosition = player.getCurrentPosition();
			currentWindow = player.getCurrentWindowIndex();
			playWhenReady = player.getPlayWhenReady();
			player.removeListener(componentListener);
			player.release();
			player = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Bridge.clear(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before setContentView and before any player exists, so the first seekTo sees
		// the saved playbackPosition.
		Bridge.restoreInstanceState(this, savedInstanceState);
		setContentView(R.layout.videoview);
		componentListener = new ComponentListener();
		playerView = findViewById(R.id.video_view);
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Above API 23 the player lives from onStart to onStop.
		if (Util.SDK_INT > 23) {
			initializePlayer(getIntent().getData());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideSystemUi();
		// At 23 and below the player is always built here; above 23 it is built only if onStart
		// left none. For example, on API 30 after onStart, player is not null and this is skipped.
		if ((Util.SDK_INT <= 23 || player == null)) {
			initializePlayer(getIntent().getData());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the onResume build on API 23 and below.
		if (Util.SDK_INT <= 23) {
			releasePlayer();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the onStart build above API 23.
		if (Util.SDK_INT > 23) {
			releasePlayer();
		}
	}

	@Override
	public void onBackPressed() {
		// Returns the launching intent unchanged as the result data, with RESULT_OK.
		setResult(Activity.RESULT_OK, getIntent());
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bridge.saveInstanceState(this, outState);
	}
}
