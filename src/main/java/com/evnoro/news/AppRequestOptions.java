/*
 * Typed Glide options that AppRequestManager and AppRequestBuilder turn plain RequestOptions into
 * by calling applyOptions on a fresh instance. Calls that arrive through the base RequestOptions
 * type, including Glide's own calls such as clone() and apply(), reach the overridden methods,
 * which forward to the named ones. Each named method must call the super version, never the
 * overridden name, or the call would loop back through the override into itself. The casts hold as
 * long as super returns this object or a copy made by clone(), which the override keeps typed.
 */
package com.evnoro.news;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options subclass whose typed methods return AppRequestOptions, so chained calls keep this
 * type instead of the base options type. Each library-facing override forwards to a named method,
 * and each named method calls super and casts the result back.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {
    // Library-facing overrides delegate to the typed methods below.
    @Override
    public RequestOptions placeholder(int resourceId) {
        // Trace: placeholder(5) called through a RequestOptions reference lands here, then
        // setPlaceholderId(5) calls super.placeholder(5), which does the work and is cast back.
        return setPlaceholderId(resourceId);
    }

    @Override
    public RequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public RequestOptions placeholder(Drawable drawable) {
        return setPlaceholder(drawable);
    }

    @Override
    public RequestOptions apply(RequestOptions options) {
        // Options merged by Glide through apply() also come back typed, because they pass through
        // applyOptions.
        return applyOptions(options);
    }

    @Override
    public RequestOptions transforms(Transformation<Bitmap>... transformations) {
        return setTransformations(transformations);
    }

    @Override
    public RequestOptions clone() {
        // Every copy path goes through super.clone() and stays typed.
        return cloneOptions();
    }

    @Override
    public RequestOptions error(int resourceId) {
        return setErrorId(resourceId);
    }

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return setDiskCacheStrategy(strategy);
    }

    public final AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final AppRequestOptions onlyRetrieveFromCache(boolean onlyFromCache) {
        return (AppRequestOptions) super.onlyRetrieveFromCache(onlyFromCache);
    }

    /**
     * Reached both from the diskCacheStrategy override and from
     * AppRequestBuilder.diskCacheStrategy.
     */
    public final AppRequestOptions setDiskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }

    public final AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    public final AppRequestOptions setPlaceholder(Drawable drawable) {
        return (AppRequestOptions) super.placeholder(drawable);
    }

    public final AppRequestOptions setPlaceholderId(int resourceId) {
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    public final AppRequestOptions setErrorId(int resourceId) {
        return (AppRequestOptions) super.error(resourceId);
    }

    public final AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions) super.skipMemoryCache(skip);
    }

    /**
     * Takes the target width and height in pixels; the override(int, int) method routes here.
     */
    public final AppRequestOptions overrideSize(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    public final AppRequestOptions signature(Key key) {
        return (AppRequestOptions) super.signature(key);
    }

    public final AppRequestOptions cloneOptions() {
        // Relies on super.clone() building the copy with this runtime class, so the cast holds.
        return (AppRequestOptions) super.clone();
    }

    /**
     * The type parameter ties the value's type to the option's type at compile time.
     */
    public final <T> AppRequestOptions set(Option<T> option, T value) {
        return (AppRequestOptions) super.set(option, value);
    }

    public final AppRequestOptions decode(Class<?> type) {
        return (AppRequestOptions) super.decode(type);
    }

    public final AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    public final AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.dontTransform();
    }

    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    public final AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.fitCenter();
    }

    public final AppRequestOptions centerInside() {
        return (AppRequestOptions) super.centerInside();
    }

    public final AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @SafeVarargs
    public final AppRequestOptions setTransformations(Transformation<Bitmap>... transformations) {
        // Passes all transformations together in one call to super.transforms; the transforms
        // override routes here.
        return (AppRequestOptions) super.transforms(transformations);
    }

    public final AppRequestOptions circleCrop() {
        return (AppRequestOptions) super.circleCrop();
    }

    public final AppRequestOptions applyOptions(RequestOptions options) {
        // Merges the given options into this object and returns it typed; both the builder and the
        // manager call it on a new instance to convert plain options.
        return (AppRequestOptions) super.apply(options);
    }

    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.dontAnimate();
    }

    public final AppRequestOptions lock() {
        return (AppRequestOptions) super.lock();
    }
}
