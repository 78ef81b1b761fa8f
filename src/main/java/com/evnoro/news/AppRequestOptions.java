package com.evnoro.news;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.c;
import com.bumptech.glide.load.engine.h;
import com.bumptech.glide.load.i;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Glide options subclass whose typed methods return AppRequestOptions, so chained calls keep this
 * type instead of the base options type. Each single-letter override forwards to a named method,
 * and each named method calls super and casts the result back.
 */
public final class AppRequestOptions extends com.bumptech.glide.request.e implements Cloneable {
    // Library-facing overrides delegate to the typed methods below.
    @Override
    public com.bumptech.glide.request.e a(float f) {
        // Goes through the typed method, so the returned object stays an AppRequestOptions and
        // chaining keeps working.
        return sizeMultiplier(f);
    }

    @Override
    public com.bumptech.glide.request.e a(int resourceId) {
        return setPlaceholderId(resourceId);
    }

    @Override
    public com.bumptech.glide.request.e a(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public com.bumptech.glide.request.e a(Drawable drawable) {
        return setPlaceholder(drawable);
    }

    @Override
    public com.bumptech.glide.request.e a(Priority priority) {
        return priority(priority);
    }

    @Override
    public com.bumptech.glide.request.e a(com.bumptech.glide.load.e option, Object value) {
        return set(option, value);
    }

    @Override
    public com.bumptech.glide.request.e a(i transformation) {
        return transform(transformation);
    }

    @Override
    public com.bumptech.glide.request.e a(DownsampleStrategy strategy) {
        return downsample(strategy);
    }

    @Override
    public com.bumptech.glide.request.e a(com.bumptech.glide.request.e options) {
        // Merges another options object into this one. AppRequestBuilder and AppRequestManager
        // rely on this to turn a base options object into an AppRequestOptions.
        return applyOptions(options);
    }

    @Override
    public com.bumptech.glide.request.e a(boolean z) {
        return onlyRetrieveFromCache(z);
    }

    @Override
    public com.bumptech.glide.request.e a(i[] transformations) {
        return setTransformations(transformations);
    }

    @Override
    public com.bumptech.glide.request.e b() {
        // Used by both b() and clone(), so every copy path goes through super.b() and stays typed.
        return cloneOptions();
    }

    @Override
    public com.bumptech.glide.request.e b(int resourceId) {
        return setErrorId(resourceId);
    }

    @Override
    public com.bumptech.glide.request.e b(c key) {
        return signature(key);
    }

    @Override
    public com.bumptech.glide.request.e b(h strategy) {
        return setDiskCacheStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.request.e b(Class type) {
        return decode(type);
    }

    @Override
    public com.bumptech.glide.request.e b(boolean z) {
        return skipMemoryCache(z);
    }

    @Override
    public Object clone() {
        return cloneOptions();
    }

    @Override
    public com.bumptech.glide.request.e e() {
        return optionalCenterCrop();
    }

    @Override
    public com.bumptech.glide.request.e f() {
        return dontTransform();
    }

    @Override
    public com.bumptech.glide.request.e g() {
        return centerCrop();
    }

    @Override
    public com.bumptech.glide.request.e h() {
        return fitCenter();
    }

    @Override
    public com.bumptech.glide.request.e i() {
        return centerInside();
    }

    @Override
    public com.bumptech.glide.request.e j() {
        return circleCrop();
    }

    @Override
    public com.bumptech.glide.request.e k() {
        return dontAnimate();
    }

    @Override
    public com.bumptech.glide.request.e l() {
        // After lock() the super class may reject further changes, so call it only once setup is
        // done.
        return lock();
    }

    public final AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        // The cast is valid only while super returns this same instance or a copy made through
        // this subclass. If super returns a base-typed object, this throws ClassCastException.
        return (AppRequestOptions) super.a(sizeMultiplier);
    }

    public final AppRequestOptions onlyRetrieveFromCache(boolean z) {
        return (AppRequestOptions) super.a(z);
    }

    public final AppRequestOptions setDiskCacheStrategy(h strategy) {
        return (AppRequestOptions) super.b(strategy);
    }

    public final AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.a(priority);
    }

    public final AppRequestOptions setPlaceholder(Drawable drawable) {
        return (AppRequestOptions) super.a(drawable);
    }

    public final AppRequestOptions setPlaceholderId(int resourceId) {
        return (AppRequestOptions) super.a(resourceId);
    }

    public final AppRequestOptions setErrorId(int resourceId) {
        return (AppRequestOptions) super.b(resourceId);
    }

    public final AppRequestOptions skipMemoryCache(boolean z) {
        return (AppRequestOptions) super.b(z);
    }

    public final AppRequestOptions overrideSize(int width, int height) {
        return (AppRequestOptions) super.a(width, height);
    }

    public final AppRequestOptions signature(c key) {
        return (AppRequestOptions) super.b(key);
    }

    public final AppRequestOptions cloneOptions() {
        // Relies on super.b() building the copy with this runtime class, so the cast holds.
        return (AppRequestOptions) super.b();
    }

    /**
     * T ties the value type to the option, so a wrongly typed value is caught at compile time.
     */
    public final <T> AppRequestOptions set(com.bumptech.glide.load.e<T> option, T value) {
        return (AppRequestOptions) super.a(option, value);
    }

    public final AppRequestOptions decode(Class<?> type) {
        return (AppRequestOptions) super.b(type);
    }

    public final AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.a(strategy);
    }

    public final AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.e();
    }

    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.f();
    }

    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.g();
    }

    public final AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.h();
    }

    public final AppRequestOptions centerInside() {
        return (AppRequestOptions) super.i();
    }

    public final AppRequestOptions transform(i<Bitmap> transformation) {
        return (AppRequestOptions) super.a(transformation);
    }

    @SafeVarargs
    public final AppRequestOptions setTransformations(i<Bitmap>... transformations) {
        return (AppRequestOptions) super.a(transformations);
    }

    public final AppRequestOptions circleCrop() {
        return (AppRequestOptions) super.j();
    }

    public final AppRequestOptions applyOptions(com.bumptech.glide.request.e options) {
        return (AppRequestOptions) super.a(options);
    }

    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.k();
    }

    public final AppRequestOptions lock() {
        return (AppRequestOptions) super.l();
    }
}
