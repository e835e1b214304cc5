package com.minenix.balado.utilities;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type of the app's generated Glide API ({@link GlideRequests}), in the form
 * Glide's annotation processor gives it; the app's module adds no options of its own.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
