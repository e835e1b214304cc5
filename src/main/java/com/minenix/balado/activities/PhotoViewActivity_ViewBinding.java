/*
 * Binds PhotoViewActivity's photoView field and routes clicks on the close button to
 * onBackPressed, so the button behaves exactly like back. The debouncing listener ignores repeat
 * taps while one is being handled. unbind clears the field and the listener, and throws if it is
 * called a second time.
 */
package com.minenix.balado.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenix.balado.R;
import com.github.chrisbanes.photoview.PhotoView;

public class PhotoViewActivity_ViewBinding implements Unbinder {
	private PhotoViewActivity target;

	private View closePhotoButtonView;

	public PhotoViewActivity_ViewBinding(PhotoViewActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	public PhotoViewActivity_ViewBinding(final PhotoViewActivity target, View source) {
		this.target = target;

		View view;
		target.photoView = Utils.findRequiredViewAsType(source, R.id.photo_view, "field 'photoView'", PhotoView.class);
		view = Utils.findRequiredView(source, R.id.btn_close_photo, "method 'onBackPressed'");
		closePhotoButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onBackPressed();
			}
		});
	}

	@Override
	public void unbind() {
		PhotoViewActivity target = this.target;
		// target is nulled on the first unbind, so a repeat call fails here.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.photoView = null;

		closePhotoButtonView.setOnClickListener(null);
		closePhotoButtonView = null;
	}
}
