/*
 * Narrows each chained option and load call of Glide's RequestBuilder so that it returns
 * GlideRequest, which lets callers chain options without losing this type. Each override passes
 * its arguments unchanged to the superclass and casts the result back. The cast holds because the
 * superclass hands back either this builder or a clone of it, and a clone keeps the runtime class.
 * Instances come from GlideRequests.as, or from the copy constructor when a download-only request
 * is derived. The type parameter is the resource class the load finally delivers, such as
 * Drawable, Bitmap or File.
 */
package com.minenix.balado.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Extension of RequestBuilder
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Builds a request for transcodeClass on top of another builder; getDownloadOnlyRequest uses
     * it to turn the current request into one that yields a File.
     */
    GlideRequest(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Used by GlideRequests.as, which binds the new request to that manager, its Glide instance
     * and its context.
     */
    GlideRequest(Glide glide, RequestManager requestManager,
                 Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    protected GlideRequest<File> getDownloadOnlyRequest() {
        // Derives a File request from this one and applies the superclass's DOWNLOAD_ONLY_OPTIONS;
        // apply already returns GlideRequest, so no cast is needed here.
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Scales the decode size against the target's size, so 0.5 on a 200 by 100 target decodes
        // at about 100 by 50; the superclass rejects values outside 0 to 1.
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    @Override
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        // With flag true the load is served only from the memory or disk cache and fails rather
        // than fetching the source.
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequest<TranscodeType> priority(Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    @Override
    public GlideRequest<TranscodeType> placeholder(Drawable drawable) {
        // The three fallback images play different roles: placeholder shows while loading,
        // fallback when the model is null, and error when the load fails.
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @Override
    public GlideRequest<TranscodeType> placeholder(int resourceId) {
        return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> fallback(Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    @Override
    public GlideRequest<TranscodeType> fallback(int resourceId) {
        return (GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> error(Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    @Override
    public GlideRequest<TranscodeType> error(int resourceId) {
        return (GlideRequest<TranscodeType>) super.error(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> theme(Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
        // Bypasses the in-memory cache for this load only; the disk cache still follows
        // diskCacheStrategy.
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequest<TranscodeType> override(int width, int height) {
        // Fixes the decode size in pixels instead of using the target view's measured size.
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> override(int size) {
        // Uses the same value for both sides, so override(300) equals override(300, 300).
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    @Override
    public GlideRequest<TranscodeType> signature(Key signature) {
        return (GlideRequest<TranscodeType>) super.signature(signature);
    }

    @Override
    public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y value) {
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    @Override
    public GlideRequest<TranscodeType> decode(Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public GlideRequest<TranscodeType> encodeFormat(Bitmap.CompressFormat format) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    @Override
    public GlideRequest<TranscodeType> encodeQuality(int quality) {
        // Quality runs from 0 to 100 and applies only when the resource is encoded with a lossy
        // format set through encodeFormat.
        return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
    }

    @Override
    public GlideRequest<TranscodeType> frame(long frameTimeMicros) {
        // Picks the video frame at the given time in microseconds, so 2000000 asks for the frame
        // at two seconds.
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    @Override
    public GlideRequest<TranscodeType> format(DecodeFormat format) {
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    @Override
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    @Override
    public GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public GlideRequest<TranscodeType> timeout(int timeoutMs) {
        return (GlideRequest<TranscodeType>) super.timeout(timeoutMs);
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        // The optional variants skip resource types that have no matching transformation. The
        // required forms, such as centerCrop, make the load fail for such types.
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @Override
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    @Override
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @Override
    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    @Override
    public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    @Override
    public GlideRequest<TranscodeType> transform(Transformation<Bitmap>... transformations) {
        // Transformations run in the order given, each receiving the previous one's output.
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    @Override
    @Deprecated
    public GlideRequest<TranscodeType> transforms(Transformation<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    @Override
    public GlideRequest<TranscodeType> optionalTransform(Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    @Override
    public <Y> GlideRequest<TranscodeType> optionalTransform(Class<Y> resourceClass, Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(resourceClass, transformation);
    }

    @Override
    public <Y> GlideRequest<TranscodeType> transform(Class<Y> resourceClass, Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(resourceClass, transformation);
    }

    @Override
    public GlideRequest<TranscodeType> dontTransform() {
        // Drops every transformation applied so far, including the crop or fit that an ImageView's
        // scale type would otherwise add.
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    @Override
    public GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    @Override
    public GlideRequest<TranscodeType> lock() {
        // After lock, any further option change throws, unless autoClone is set; in that case each
        // change works on a fresh copy, so the builder returned may not be this one.
        return (GlideRequest<TranscodeType>) super.lock();
    }

    @Override
    public GlideRequest<TranscodeType> autoClone() {
        return (GlideRequest<TranscodeType>) super.autoClone();
    }

    @Override
    public GlideRequest<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Merges the given options over the current ones; where both set a value, the given
        // options win.
        return (GlideRequest<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public GlideRequest<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
    }

    @Override
    public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        // Replaces every listener added before, whereas addListener appends to the existing list.
        return (GlideRequest<TranscodeType>) super.listener(requestListener);
    }

    @Override
    public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>) super.addListener(requestListener);
    }

    @Override
    public GlideRequest<TranscodeType> error(RequestBuilder<TranscodeType> errorBuilder) {
        // Starts errorBuilder only if this request fails; error(Object) builds that fallback
        // request from a model, reusing this request's options.
        return (GlideRequest<TranscodeType>) super.error(errorBuilder);
    }

    @Override
    public GlideRequest<TranscodeType> error(Object model) {
        return (GlideRequest<TranscodeType>) super.error(model);
    }

    @Override
    public GlideRequest<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
        // Thumbnail requests run alongside the main one and show until the full resource arrives.
        // The varargs and List forms chain them so the first one that succeeds is used.
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailRequest);
    }

    @Override
    @SafeVarargs
    public final GlideRequest<TranscodeType> thumbnail(RequestBuilder<TranscodeType>... thumbnails) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnails);
    }

    @Override
    public GlideRequest<TranscodeType> thumbnail(List<RequestBuilder<TranscodeType>> thumbnails) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnails);
    }

    @Override
    @Deprecated
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        // Loads the same model at the given fraction of the target size as a thumbnail, so 0.25 on
        // a 400 pixel target decodes near 100 pixels.
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> load(Object model) {
        // Sets the model to load; the typed overloads below pass the same model through the
        // superclass's specific handling of bitmaps, drawables, files, resource ids and bytes.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public GlideRequest<TranscodeType> load(Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @Override
    public GlideRequest<TranscodeType> load(Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    @Override
    public GlideRequest<TranscodeType> load(String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @Override
    public GlideRequest<TranscodeType> load(Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @Override
    public GlideRequest<TranscodeType> load(File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    @Override
    public GlideRequest<TranscodeType> load(Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    @Override
    @Deprecated
    public GlideRequest<TranscodeType> load(URL url) {
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    @Override
    public GlideRequest<TranscodeType> load(byte[] bytes) {
        return (GlideRequest<TranscodeType>) super.load(bytes);
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        // Returns an independent copy, so a configured request can serve as a template, and
        // options changed on the copy do not affect the original.
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
