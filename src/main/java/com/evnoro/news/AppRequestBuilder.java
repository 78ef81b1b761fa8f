package com.evnoro.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.e_2;
import com.bumptech.glide.h;
import com.bumptech.glide.i;

/**
 * Builder that keeps the current options as AppRequestOptions, so the typed setters below can be
 * chained.
 */
public class AppRequestBuilder<TranscodeType> extends h<TranscodeType> implements Cloneable {
    // Library-facing overrides delegate to the typed methods below.
    @Override
    public h a(com.bumptech.glide.request.e requestOptions) {
        return applyRequest(requestOptions);
    }

    @Override
    public h a(Integer resourceId) {
        return loadInteger(resourceId);
    }

    @Override
    public h a(Object model) {
        return loadObject(model);
    }

    @Override
    public h a(String model) {
        return loadString(model);
    }

    @Override
    public h b() {
        return cloneRequest();
    }

    @Override
    public Object clone() {
        return cloneRequest();
    }

    AppRequestBuilder(e_2 glide, i requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public AppRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.h strategy) {
        // Reuses the options directly when they are already the subclass. Otherwise they are
        // copied into a new AppRequestOptions first, so settings made earlier are kept, not lost.
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).setDiskCacheStrategy(strategy);
        } else {
            // applyOptions(b) must run before the setter; the other order would let the copied
            // options overwrite the new disk cache strategy.
            b = new AppRequestOptions().applyOptions(b).setDiskCacheStrategy(strategy);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).setPlaceholder(drawable);
        } else {
            b = new AppRequestOptions().applyOptions(b).setPlaceholder(drawable);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> placeholderId(int placeholderId) {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).setPlaceholderId(placeholderId);
        } else {
            b = new AppRequestOptions().applyOptions(b).setPlaceholderId(placeholderId);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> errorId(int errorId) {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).setErrorId(errorId);
        } else {
            b = new AppRequestOptions().applyOptions(b).setErrorId(errorId);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> dontTransform() {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).dontTransform();
        } else {
            b = new AppRequestOptions().applyOptions(b).dontTransform();
        }
        return this;
    }

    /**
     * Passing an empty array hands setTransformations nothing to apply; how that is handled is
     * left to the library.
     */
    public AppRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.i<Bitmap>... transformations) {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).setTransformations(transformations);
        } else {
            b = new AppRequestOptions().applyOptions(b).setTransformations(transformations);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> circleCrop() {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).circleCrop();
        } else {
            b = new AppRequestOptions().applyOptions(b).circleCrop();
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> applyRequest(com.bumptech.glide.request.e requestOptions) {
        // The result is cast back to this builder type so chained calls keep the typed methods.
        return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    public AppRequestBuilder<TranscodeType> loadObject(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.a(model);
    }

    public AppRequestBuilder<TranscodeType> loadString(String model) {
        return (AppRequestBuilder<TranscodeType>) super.a(model);
    }

    public AppRequestBuilder<TranscodeType> loadInteger(Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.a(resourceId);
    }

    /**
     * Used by both b() and clone().
     */
    public AppRequestBuilder<TranscodeType> cloneRequest() {
        return (AppRequestBuilder<TranscodeType>) super.b();
    }
}
