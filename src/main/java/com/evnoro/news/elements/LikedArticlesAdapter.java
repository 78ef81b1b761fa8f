/*
 * Lists the articles a user has liked on the profile screen, in a RecyclerView. Each row shows an
 * image, title, site and a relative time, opens the article through the activity on a tap, and has
 * a popup menu to remove or share it. Remove takes the item out of the shared list, redraws, then
 * calls DailyUtils.toggleLike for the article's id with the stored preferences. Share hands the
 * title, the row's image view and the id to DailyUtils. Both actions then send an analytics event,
 * and any failure of that event is ignored.
 */
package com.evnoro.news.elements;

import android.content.SharedPreferences;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoro.news.R;
import com.evnoro.news.UserProfileActivity;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.elements.model.LikedArticle;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.widgets.RemoteImageView;

import java.util.List;

public class LikedArticlesAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list, changed in place by removeItem, so removals also show in the caller's
     * copy.
     */
    private final List<LikedArticle> items;
    private final UserProfileActivity activity;
    /**
     * Only used to pass to toggleLike when an article is removed from the menu.
     */
    private final SharedPreferences prefs;

    public class LikedViewHolder extends RecyclerView.ViewHolder {
        public final RemoteImageView topImage;
        public final TextView titleText;
        private final TextView siteText;
        private final TextView timeText;
        public final ImageView menuButton;
        public final View rootView;
        /**
         * Set on each bind; the menu and row listeners read it when tapped, so they act on the
         * row's current article rather than on a captured position.
         */
        public LikedArticle item;

        public LikedViewHolder(View view) {
            super(view);
            rootView = view;
            topImage = (RemoteImageView) view.findViewById(R.id.article_top_image);
            titleText = (TextView) view.findViewById(R.id.content_news_title);
            siteText = (TextView) view.findViewById(R.id.content_site);
            timeText = (TextView) view.findViewById(R.id.content_time);
            menuButton = (ImageView) view.findViewById(R.id.menu_liked_item);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleText.getText() + "'";
        }
    }

    public LikedArticlesAdapter(List<LikedArticle> items, UserProfileActivity activity, SharedPreferences prefs) {
        this.items = items;
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLikedViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindLiked((LikedViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public LikedViewHolder createLikedViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_news_liked_item, parent, false);
        return new LikedViewHolder(view);
    }

    /**
     * Does nothing when the list is null or holds no equal entry. Otherwise it removes the first
     * entry equal to item and redraws every row.
     */
    public void removeItem(LikedArticle item) {
        if (items == null) {
            return;
        }

        if (items.contains(item)) {
            items.remove(item);
            notifyDataSetChanged();
        }
    }

    public void bindLiked(final LikedViewHolder holder, final int position) {
        try {
            // Each field is read from the list at this position; the holder keeps the item for the
            // listeners.
            holder.item = items.get(position);
            holder.titleText.setText(items.get(position).title);
            holder.topImage.loadUrl(items.get(position).imageUrl);
            String time = DailyUtils.timeAgo(items.get(position).time, holder.rootView.getContext(), false, position);
            holder.timeText.setText(time);
            holder.siteText.setText(items.get(position).siteName);

            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id check limits the popup to taps on the menu button itself.
                    if (view.getId() == R.id.menu_liked_item) {
                        PopupMenu popup = new PopupMenu(view.getContext(), view);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.liked_article_menu, popup.getMenu());
                        popup.show();
                        // The menu listener is attached right after show; a choice can only come
                        // from a later tap on the open menu.
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_liked_remove:
                                        // The row leaves the list before the like is toggled. null
                                        // goes in place of the view and tags that SummaryAdapter
                                        // passes to toggleLike as the like button and the
                                        // article's tags.
                                        removeItem(holder.item);
                                        DailyUtils.toggleLike(holder.item.id, null, null, prefs, activity);
                                        try {
                                            // Tracking sits in its own try, so a failed event
                                            // cannot undo or interrupt the removal already done.
                                            AnalyticsTracker tracker = new AnalyticsTracker();
                                            tracker.trackEvent(activity.getApplication(), "ClickEvent", "Article Liked Remove: " + holder.item.title);
                                        } catch (Exception ignored) {
                                        }
                                        break;
                                    case R.id.action_liked_share:
                                        // The share gets the row's RemoteImageView itself, along
                                        // with title, id and context.
                                        DailyUtils.shareArticleWithImage(holder.item.title, holder.topImage, holder.item.id, holder.rootView.getContext());
                                        try {
                                            AnalyticsTracker tracker = new AnalyticsTracker();
                                            tracker.trackEvent(activity.getApplication(), "ClickEvent", "Article Liked Share: " + holder.item.title);
                                        } catch (Exception ignored) {
                                        }
                                        break;
                                }

                                // Returns true for every menu id, including ones neither case
                                // handles, so the click counts as consumed.
                                return true;
                            }
                        });
                    }
                }
            });

            // The whole row opens the article through the activity; with a null activity the tap
            // does nothing.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != activity) {
                        activity.openArticle(holder.item);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.report(ex, null);
        }
    }
}
