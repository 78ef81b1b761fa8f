/*
 * Glide request builder whose option setters store an AppRequestOptions and return this builder
 * typed as AppRequestBuilder, so calls chain without casts. Each setter applies its change
 * directly when the current options already are AppRequestOptions, and otherwise first copies the
 * current options into a new AppRequestOptions. Both paths assign the result back to the inherited
 * requestOptions field. The load, apply and clone overrides forward to typed methods that call
 * super and cast the result. AppRequestManager.asType creates the instances.
 */
package com.evnoro.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    // Library-facing overrides delegate to the typed methods below.
    @Override
    public RequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        return applyRequest(requestOptions);
    }

    @Override
    public RequestBuilder<TranscodeType> load(Integer resourceId) {
        return loadInteger(resourceId);
    }

    @Override
    public RequestBuilder<TranscodeType> load(Object model) {
        return loadObject(model);
    }

    @Override
    public RequestBuilder<TranscodeType> load(String model) {
        return loadString(model);
    }

    @Override
    public RequestBuilder<TranscodeType> clone() {
        return cloneRequest();
    }

    /**
     * Package-private, so construction goes through this package; AppRequestManager.asType passes
     * itself as the request manager.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        // When the options are already typed, the typed setter runs on them and its result
        // replaces the field.
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).setDiskCacheStrategy(strategy);
        } else {
            // applyOptions(requestOptions) must run before the setter; the other order would let the
            // copied options overwrite the new disk cache strategy.
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).setDiskCacheStrategy(strategy);
        }
        return this;
    }

    /**
     * Same copy-or-apply pattern as diskCacheStrategy, here for a placeholder drawable.
     */
    public AppRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).setPlaceholder(drawable);
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).setPlaceholder(drawable);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> placeholderId(int placeholderId) {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).setPlaceholderId(placeholderId);
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).setPlaceholderId(placeholderId);
        }
        return this;
    }

    /**
     * errorId takes a resource id and stores it through AppRequestOptions.setErrorId.
     */
    public AppRequestBuilder<TranscodeType> errorId(int errorId) {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).setErrorId(errorId);
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).setErrorId(errorId);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> dontTransform() {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).dontTransform();
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).dontTransform();
        }
        return this;
    }

    /**
     * All given transformations are passed together in one call to setTransformations.
     */
    public AppRequestBuilder<TranscodeType> transform(Transformation<Bitmap>... transformations) {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).setTransformations(transformations);
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).setTransformations(transformations);
        }
        return this;
    }

    /**
     * Same copy-or-apply pattern, using the circleCrop of the options class.
     */
    public AppRequestBuilder<TranscodeType> circleCrop() {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).circleCrop();
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).circleCrop();
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> applyRequest(RequestOptions requestOptions) {
        // The cast relies on super.apply returning this builder, whose runtime class is
        // AppRequestBuilder.
        return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    public AppRequestBuilder<TranscodeType> loadObject(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    public AppRequestBuilder<TranscodeType> loadString(String model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    public AppRequestBuilder<TranscodeType> loadInteger(Integer resourceId) {
        // Routed here from the load(Integer) override, so a resource id load also returns the
        // typed builder.
        return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    /**
     * Used by clone().
     */
    public AppRequestBuilder<TranscodeType> cloneRequest() {
        // The cast relies on super.clone() copying with the runtime class of this object.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }
}
