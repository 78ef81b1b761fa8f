/*
 * Shows a row of dots in a RecyclerView, one per Boolean in the selections list. A true entry
 * draws the selected-dot drawable, tinted with the color that HomeActivity.tabColors holds for
 * HomeActivity.currentPosition. A false entry draws the default dot. The list is held by
 * reference, so the caller edits it and must notify the adapter itself. A tap on any dot hands
 * that dot's root view to the tab listener, if there is one.
 */
package com.evnoro.news.elements;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnoro.news.HomeActivity;
import com.evnoro.news.R;
import com.evnoro.news.util.ErrorReporter;

import java.util.List;

public class DotsAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list, stored as given: index i decides the look of dot i, and its size is the
     * item count.
     */
    private final List<Boolean> selections;
    /**
     * May be null, in which case taps on dots do nothing.
     */
    private final DotsFragment.OnTabInteractionListener listener;

    public class DotViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public ImageView dotImage;

        public DotViewHolder(View view) {
            super(view);
            root = view;
            dotImage = (ImageView) view.findViewById(R.id.tabDot);
        }
    }


    public DotsAdapter(List<Boolean> items, DotsFragment.OnTabInteractionListener listener) {
        selections = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDotViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindDot((DotViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return selections.size();
    }

    /**
     * The item layout is inflated without attaching it to the parent, as RecyclerView attaches
     * rows itself.
     */
    public DotViewHolder createDotViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_dot_item, parent, false);
        return new DotViewHolder(view);
    }

    public void bindDot(final DotViewHolder holder, final int position) {
        // Selected dots are restyled here; the others get the default dot back, as a recycled view
        // may have shown a selected one.
        if (selections.get(position)) {
            try {
                Resources resources = holder.root.getResources();
                // The drawable is fetched by resource id and its dotItem layer recolored. If a
                // cast fails or the color string does not parse, the error is reported and the dot
                // keeps the image it had before.
                LayerDrawable existingDrawable = (LayerDrawable) resources.getDrawable(R.drawable.selected_dot);
                GradientDrawable gradientDrawable = (GradientDrawable) existingDrawable.findDrawableByLayerId(R.id.dotItem);
                gradientDrawable.setColor(Color.parseColor(HomeActivity.tabColors.get(HomeActivity.currentPosition)));
                holder.dotImage.setImageDrawable(existingDrawable);
            } catch (Exception ex) {
                ErrorReporter.report(ex, holder.root.getContext());
                ex.printStackTrace();
            }
        } else {
            holder.dotImage.setImageResource(R.drawable.default_dot);
        }

        // A new listener is set on every bind, so a recycled row reports its own current root
        // view.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onTabInteraction(holder.root);
                }
            }
        });
    }
}
