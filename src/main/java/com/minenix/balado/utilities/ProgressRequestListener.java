/*
 * Swaps a progress bar for its image view once a Glide load ends. Both callbacks, for success and
 * for failure, make the image visible and remove the progress bar from layout. Both return false,
 * so Glide still delivers the resource or the error image to the target.
 */
package com.minenix.balado.utilities;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * This Glide {@link RequestListener} can be attached to image downloads.
 * Once loading finishes or fails, it hides the progress bar and shows the image view
 */
public class ProgressRequestListener implements RequestListener<Drawable> {

    private final ImageView targetImage;
    private final ProgressBar progressBar;

    public ProgressRequestListener(ImageView targetImage, ProgressBar progressBar)
    {
        this.targetImage = targetImage;
        this.progressBar = progressBar;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        targetImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Returning false lets Glide go on and show the error or fallback drawable in the image
        // view.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        targetImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Returning false lets Glide set the loaded drawable on the target itself. Returning true
        // would leave the image view empty.
        return false;
    }
}
