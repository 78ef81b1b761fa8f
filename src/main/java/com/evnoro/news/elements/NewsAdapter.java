/*
 * Binds a list of articles to RecyclerView rows, choosing for each position either a normal or an
 * expanded row layout (view type 10) and a platform-specific variant of it. getItemViewType
 * decides the layout from position and article rank, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills the holder's views and wires the row tap and the optional
 * share button. The adapter keeps the list it is given without copying it, so the owner can change
 * its contents and then notify the adapter.
 */
package com.evnoro.news.elements;

import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnoro.news.R;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.widgets.RemoteImageView;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder>  {

    /**
     * The same list object the owning fragment refills; positions index straight into it.
     */
    private final List<Article> items;
    private final NewsListFragment.ItemClickListener listener;

    /**
     * Created once, on the first bind, and reused for every later row.
     */
    private Typeface typeface;
    private Typeface expandedTypeface;

    public NewsAdapter(List<Article> items, NewsListFragment.ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Position 0 is always expanded and position 1 never is. After that, only every fourth
     * position can be expanded: the threshold is the integer mean of the two previous ranks, a
     * featured article must beat it and any other article must beat it by more than 4. Example:
     * ranks 7 and 10 before position 8 give threshold 8; rank 9 expands there only if featured,
     * while rank 13 expands either way. Other positions get the default type from the superclass.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 10;

        if (position == 1)
            return super.getItemViewType(position);

        // Needs position of at least 2, which the two early returns guarantee.
        int rankThreshold = (items.get(position - 1).rank + items.get(position - 2).rank) / 2;
        int rank = items.get(position).rank;

        if (position % 4 == 0) {
            if (items.get(position).featured && rank > rankThreshold) {
                return 10; // Featured
            }

            rankThreshold += 4;
            if (rank > rankThreshold) {
                return 10;
            }
        }

        return super.getItemViewType(position);
    }

    /**
     * Type 10 gets the expanded layout and any other type the normal one; before Lollipop the
     * simple variant of each is inflated instead.
     */
    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Choose the correct view for the current version of Android
            if (viewType == 10) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_news_item_expanded_simple, parent, false);
            }else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_news_item_simple, parent, false);
            }
        }else {
            if (viewType == 10) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_news_item_expanded, parent, false);
            }else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_news_item, parent, false);
            }
        }

        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, int position) {
        // A failure while binding is reported without a context and leaves the row partly filled
        // instead of stopping the list.
        try {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(holder.rootView.getResources().getAssets(), "fonts/OpenSans-Semibold.ttf");
                expandedTypeface = Typeface.createFromAsset(holder.rootView.getResources().getAssets(), "fonts/OpenSans-Semibold.ttf");
            }
            // The click handlers read holder.article at click time, so they act on the article
            // most recently bound to this recycled holder.
            holder.article = items.get(position);

            // The title typeface is chosen from the article's stored index, not from the bind
            // position.
            if (getItemViewType(holder.article.index) == 10)
                holder.titleText.setTypeface(expandedTypeface);
            else
                holder.titleText.setTypeface(typeface);

            holder.titleText.setText(items.get(position).title);
            // Clears the image left from the row's previous article before the new load starts;
            // the placeholder is derived from the article id.
            holder.imageView.setImageDrawable(null);
            holder.imageView.loadUrl(items.get(position).imageUrl, DailyUtils.placeholderDrawable(holder.article.id, holder.rootView.getContext()));

            String timeString = DailyUtils.timeAgo(items.get(position).time, holder.rootView.getContext(), true, position);
            holder.timeText.setText(timeString);
            holder.siteText.setText(items.get(position).site);

            // Listeners are set again on every bind, replacing those from the holder's previous
            // use.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.

                        listener.onItemSelected(holder.article);
                    }
                }
            });
            // Only some layouts contain a share button; findViewById gave null for the others.
            if (holder.shareButton != null) {
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Share failures are reported with the row's context and do not propagate
                        // out of the click.
                        try {
                            DailyUtils.shareArticleWithImage(holder.article.title, holder.imageView,
                                    holder.article.id, holder.rootView.getContext());
                        }catch (Exception e) {
                            ErrorReporter.report(e, holder.rootView.getContext());
                            e.printStackTrace();
                        }
                    }
                });
            }
        }catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }



    /**
     * Looks up the row's views once at creation so each bind works on stored references.
     */
    public class NewsViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final RemoteImageView imageView;
        public final TextView titleText;
        private final TextView siteText;
        private final TextView timeText;
        private View shareButton;
        public Article article;

        public NewsViewHolder(View view) {
            super(view);
            rootView = view;
            imageView = (RemoteImageView) view.findViewById(R.id.article_top_image);
            titleText = (TextView) view.findViewById(R.id.content);
            siteText = (TextView) view.findViewById(R.id.content_site);
            timeText = (TextView) view.findViewById(R.id.content_time);
            try {
                shareButton = view.findViewById(R.id.news_share_button);
            }catch (Exception e) {
                e.printStackTrace();
                shareButton = null;
            }
        }

        @Override
        public String toString() {
            // Appends the current title text in quotes to the default description.
            return super.toString() + " '" + titleText.getText() + "'";
        }
    }
}
