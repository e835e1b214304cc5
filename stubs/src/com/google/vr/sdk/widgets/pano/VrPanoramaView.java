// Stand-in for the Google VR SDK panorama widget, written for this app; not the library's code.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows the panorama flat in a child ImageView; there is no 360-degree renderer and no buttons.
 */
public class VrPanoramaView extends FrameLayout {

    private final ImageView imageView;

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** No-op: the stand-in has no buttons. */
    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    /** No-op: the stand-in has no buttons. */
    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    /** No-op: the stand-in has no buttons. */
    public void setInfoButtonEnabled(boolean enabled) {
    }

    /** Shows the bitmap; a null bitmap clears the view. The options are ignored. */
    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        imageView.setImageBitmap(bitmap);
    }

    /** How the image is laid out. The stand-in has no settings. */
    public static class Options {
    }
}
