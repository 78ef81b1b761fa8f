package com.evnoro.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.c.m;
import com.bumptech.glide.e_2;
import com.bumptech.glide.h;
import com.bumptech.glide.i;

/**
 * Request manager that hands out AppRequestBuilder instances, so loads started from it get the
 * typed options methods.
 */
public class AppRequestManager extends i {
    // Library-facing overrides delegate to the typed methods below.
    @Override
    public h a(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public h a(Integer resourceId) {
        return loadInteger(resourceId);
    }

    @Override
    public h a(String string) {
        return loadString(string);
    }

    @Override
    public h f() {
        return asBitmap();
    }

    @Override
    public h g() {
        return asDrawable();
    }

    public AppRequestManager(e_2 glide, com.bumptech.glide.c.h lifecycle,
                      m requestTracker, Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    public <ResourceType> AppRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Builds the builder directly, passing the fields a and b of the super class as the first
        // and fourth constructor arguments.
        return new AppRequestBuilder<>(a, this, resourceClass, b);
    }

    public AppRequestBuilder<Bitmap> asBitmap() {
        // The cast holds only while super.f() creates its builder through asType, which the
        // override of a(Class) sends here.
        return (AppRequestBuilder<Bitmap>) super.f();
    }

    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.g();
    }

    public AppRequestBuilder<Drawable> loadString(String string) {
        return (AppRequestBuilder<Drawable>) super.a(string);
    }

    public AppRequestBuilder<Drawable> loadInteger(Integer resourceId) {
        return (AppRequestBuilder<Drawable>) super.a(resourceId);
    }

    @Override
    protected void a(com.bumptech.glide.request.e requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new AppRequestOptions().applyOptions(requestOptions));
        }
    }
}
