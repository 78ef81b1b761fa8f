/*
 * Shows Topic rows with an upper-cased label and an image looked up from "category_<name>"
 * resources, and reports taps to TopicsFragment.OnTopicInteractionListener. On API 21 and up with
 * more than 6 rows, a tap first plays an animated check, disables that row's clicks, and calls the
 * listener about 150 ms later on the UI thread. Otherwise the listener is called at once. Each
 * bind resets the check and label alpha, because recycled rows may still carry a tapped state.
 */
package com.evnoro.news.elements;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoro.news.R;
import com.evnoro.news.elements.model.Topic;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.widgets.RemoteImageView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Topic} and makes a call to the
 * specified {@link TopicsFragment.OnTopicInteractionListener}.
 */
public class TopicsAdapter extends RecyclerView.Adapter {

    /**
     * The list is kept by reference, so removeTopic edits the caller's list.
     */
    private final List<Topic> topics;
    private final TopicsFragment.OnTopicInteractionListener listener;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor preferencesEditor;
    private final Activity activity;
    private Typeface typeface;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TopicViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public TopicsAdapter(List<Topic> topics, TopicsFragment.OnTopicInteractionListener listener, Activity activity) {
        this.topics = topics;
        this.listener = listener;
        // Calls the activity directly, so a null activity fails here.
        this.preferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        this.preferencesEditor = preferences.edit();
        this.activity = activity;
    }

    public TopicViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.topic_fragment_item, parent, false);
        return new TopicViewHolder(view);
    }

    /**
     * Works like SubscriptionsAdapter.removeSubscription: the index is found before removal for
     * notifyItemRemoved, and an absent topic does nothing.
     */
    public void removeTopic(Topic topic) {
        if (topics != null && topics.contains(topic)) {
            int index = topics.indexOf(topic);
            topics.remove(topic);
            notifyItemRemoved(index);
        }
    }

    public void bindHolder(final TopicViewHolder holder, final int position) {

        // Recycled rows may still show a previous tap's check or dimmed label, so both are reset
        // on every bind.
        holder.checkView.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The animated vector check is set only on API 21 and up, and the tap animation runs
            // only there.
            holder.checkView.setImageResource(R.drawable.animated_vector_check);
        }

        holder.nameView.setAlpha(1f);

        try {
            if (typeface == null) {
                Resources resources = holder.itemView.getResources();
                AssetManager assetManager = resources.getAssets();
                typeface = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Semibold.ttf");
            }
            holder.nameView.setTypeface(typeface);
        } catch (Exception e) {
            ErrorReporter.report(e, holder.itemView.getContext());
            e.printStackTrace();
        }


        holder.topic = topics.get(position);

        String categoryName = topics.get(position).name;

        // As in SubscriptionsAdapter, a category with no string shows its raw name.
        int resId = holder.itemView.getResources().getIdentifier("category_" + categoryName, "string", holder.itemView.getContext().getPackageName());
        // getText with a default returns categoryName when the id is 0 instead of throwing. That
        // fallback is still upper-cased below: "sports" with no string shows "SPORTS".
        CharSequence resText = holder.itemView.getResources().getText(resId, categoryName);

        String displayName = resText.toString().toUpperCase();

        holder.nameView.setText(displayName);

        // A missing drawable is reported with the category name, and the thumbnail is left as it
        // was.
        resId = holder.itemView.getResources().getIdentifier("category_" + categoryName, "drawable", holder.itemView.getContext().getPackageName());
        try {
            holder.thumbnailView.setImageDrawable(holder.itemView.getResources().getDrawable(resId));
        } catch (Resources.NotFoundException nfe) {
            ErrorReporter.report(new Exception("DrawableExceptionTopics_" + categoryName, nfe), activity);
            nfe.printStackTrace();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != listener) {

                    try {
                        // The delayed, animated path needs API 21 and more than 6 rows. Otherwise
                        // the listener is called immediately.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getItemCount() > 6) {
                            holder.checkView.setVisibility(View.VISIBLE);
                            // Clearing the listener blocks a second tap during the delay. The next
                            // bind of this row sets it again.
                            holder.itemView.setOnClickListener(null);

                            holder.nameView.setAlpha(0.2f);
                            ((Animatable) holder.checkView.getDrawable()).start();

                            // The 150 ms wait runs on a new thread so the UI thread keeps drawing
                            // the check animation. An interrupt only shortens the wait.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(150);
                                    } catch (InterruptedException ex) {
                                    }

                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onTopicSelected(holder.topic);
                                                // The check is hidden after the listener runs, and
                                                // GONE also frees its space.
                                                holder.checkView.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            }).start();
                        } else {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            listener.onTopicSelected(holder.topic);
                        }
                    } catch (Exception e) {
                        ErrorReporter.report(e, holder.itemView.getContext());
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Unlike removeTopic, this does not allow a null list.
        return topics.size();
    }

    public class TopicViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView nameView;
        public final RemoteImageView thumbnailView;
        public final ImageView checkView;
        public Topic topic;

        public TopicViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.topic_name);
            thumbnailView = (RemoteImageView) view.findViewById(R.id.topic_item_thumbnail);
            checkView = (ImageView) view.findViewById(R.id.check_topic);
        }
    }

}
