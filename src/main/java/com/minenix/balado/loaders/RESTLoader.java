/*
 * Runs one GET request with OkHttp on a background thread and returns the body text and status
 * code as a RESTResponse. The last response is cached and re-delivered on start, and a new request
 * is made only when nothing is cached or ten minutes have passed.
 */
package com.minenix.balado.loaders;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import com.minenix.balado.R;
import com.minenix.balado.utilities.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * RESTLoader can be used to invoke a REST API and get the HTTP Response Code and Data back from the server.
 */
public class RESTLoader extends AsyncTaskLoader<RESTLoader.RESTResponse> {

	private static final String TAG = RESTLoader.class.getName();

	private final Uri mAction;
	private final String mApiVersion;

	private RESTResponse mRestResponse;
	private long mLastLoad;

	// Time in milliseconds after which a cached response is reloaded
	private static final long STALE_DELTA = 600000;

	public RESTLoader(Context context, Uri action) {
		super(context);
		mAction = action;
		mApiVersion = context.getString(R.string.API_VERSION);
	}

	@Override
	public RESTResponse loadInBackground() {
		Request request;
		RESTResponse restResponse;
		String data;
		int code;
		OkHttpClient okHttpClient;

		try {
			okHttpClient = Utils.getOkHttpClient(getContext());
			// The API version string from resources is sent as a header on every request.
			request = new Request.Builder()
				.addHeader("api-version", mApiVersion)
				.url(new URL(mAction.toString()))
				.build();
		} catch (MalformedURLException e) {
			Utils.error(TAG, "URI syntax was incorrect: "+ mAction.toString(), e);
			// A malformed address gives an empty response with null data and code 0, the same
			// shape as a network failure.
			return new RESTResponse();
		}

		// Try-with-resources closes the response after the whole body has been read into a string.
		try (Response response = okHttpClient.newCall(request).execute()) {
			ResponseBody responseBody = response.body();
			code = response.code();
			if (responseBody != null) {
				data = responseBody.string();
				restResponse = new RESTResponse(data, code);
			} else
				restResponse = new RESTResponse(null, code);
		} catch (IOException e) {
			Utils.error(TAG, "There was a problem when sending the request", e);
			restResponse = new RESTResponse();
		}
		return restResponse;
	}

	@Override
	public void deliverResult(RESTResponse data) {
		mRestResponse = data;
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (mRestResponse != null) {
			super.deliverResult(mRestResponse);
		}

		// With nothing cached the request always runs; otherwise it reruns only if at least 600000
		// ms, ten minutes, have passed since the last start.
		if (mRestResponse == null || System.currentTimeMillis() - mLastLoad >= STALE_DELTA) {
			forceLoad();
		}
		// Stamped on every start, whether or not a load ran, so the ten-minute window counts from
		// the most recent start.
		mLastLoad = System.currentTimeMillis();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Clearing the cache and timestamp makes the next start always send a fresh request.
		mRestResponse = null;
		mLastLoad = 0;
	}

	public static class RESTResponse {
		private String mData;
		private int mCode;

		/**
		 * Null data and code 0 mark that no HTTP response was received.
		 */
		public RESTResponse() {}

		public RESTResponse(String data, int code) {
			mData = data;
			mCode = code;
		}

		public String getData() {
			return mData;
		}

		public int getCode() {
			return mCode;
		}
	}

	public enum HTTPVerb {
		GET
	}
}
