/*
 * Gives Glide a factory that builds an AppRequestManager instead of the default request manager,
 * and excludes no module classes.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.evnoro.news.AppRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The app's generated Glide module: Glide loads it by name, so its request managers are
 * AppRequestManager (what ViewRequests casts to).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    GeneratedAppGlideModuleImpl() {
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no module is skipped.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                                        RequestManagerTreeNode treeNode, Context context) {
                // All four arguments pass unchanged to the AppRequestManager constructor.
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
