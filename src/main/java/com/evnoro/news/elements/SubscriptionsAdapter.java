/*
 * Shows the user's subscribed categories as RecyclerView rows, each with an upper-cased label and
 * an image looked up by the name "category_<name>", plus a popup menu. bindHolder fills a
 * SubscriptionViewHolder and attaches click, long-click and menu handlers. The menu can remove a
 * row (removeSubscription, ContentRepository and a "REMOVE_NEWS_TAB" broadcast), move it to the
 * top (moveItem and an "UPDATE_POSITION_TAB" broadcast stamped with the fragment's updateCounter),
 * or open SummaryViewActivity. The list given by the caller is kept by reference and edited in
 * place, so the indexes broadcast follow the order the rows show.
 */
package com.evnoro.news.elements;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoro.news.HomeActivity;
import com.evnoro.news.R;
import com.evnoro.news.SummaryViewActivity;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.analytics2.ContentRepository;
import com.evnoro.news.elements.model.Subscription;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.widgets.RemoteImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Subscription} and makes a call to the
 * specified {@link SubscriptionsFragment.SubscriptionListener}.
 */
public class SubscriptionsAdapter extends RecyclerView.Adapter {

    /**
     * This initial list is replaced by the constructor. The field may later hold null, which
     * getItemCount treats as no rows.
     */
    private List<Subscription> subscriptions = new ArrayList<>();
    private final SubscriptionsFragment.SubscriptionListener listener;
    private final Activity activity;
    private final SubscriptionsFragment fragment;
    /**
     * The shared semibold font. It stays null until a bind finds the category's string resource,
     * and is then reused for every later row.
     */
    private Typeface typeface;

    /**
     * The cast holds because every holder comes from createHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SubscriptionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so moves and removals made here change
     * the caller's list too.
     */
    public SubscriptionsAdapter(List<Subscription> subscriptions, SubscriptionsFragment.SubscriptionListener listener,
                                SubscriptionsFragment fragment, Activity activity) {

        this.subscriptions = subscriptions;
        this.listener = listener;
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Swaps in a new list and redraws every row. Passing null leaves zero rows.
     */
    public void setSubscriptions(List<Subscription> subscriptions) {

        this.subscriptions = subscriptions;
        notifyDataSetChanged();
    }

    /**
     * Removes the item, then re-inserts it, so the items in between shift by one. Example:
     * [A,B,C,D] with moveItem(3,0) takes D, leaves [A,B,C], then gives [D,A,B,C] and
     * notifyItemMoved(3,0). A bad oldPosition, such as -1, throws in get before anything changes,
     * and the error is reported rather than rethrown.
     */
    public void moveItem(int oldPosition, int newPosition) {
        try {
            final Subscription model = subscriptions.get(oldPosition);
            subscriptions.remove(oldPosition);
            subscriptions.add(newPosition, model);
            System.out.println("Item moved: " + oldPosition + " -> " + newPosition);
            notifyItemMoved(oldPosition, newPosition);
        } catch (Exception e) {
            ErrorReporter.report(e, activity, false);
            e.printStackTrace();
        }
    }

    public SubscriptionViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_fragment_item, parent, false);
        return new SubscriptionViewHolder(view);
    }

    /**
     * The index is read before removal because notifyItemRemoved needs the row's old position.
     * Matching uses Subscription.equals, and only the first equal entry goes. A null list or a
     * missing item does nothing.
     */
    public void removeSubscription(Subscription subscription) {
        if (subscriptions != null && subscriptions.contains(subscription)) {
            int index = subscriptions.indexOf(subscription);
            subscriptions.remove(subscription);
            notifyItemRemoved(index);
        }
    }

    public void bindHolder(final SubscriptionViewHolder holder, final int position) {

        try {
            // The holder keeps its model so the listeners below read the row's current
            // subscription instead of the position captured at bind time.
            holder.subscription = subscriptions.get(position);

            String categoryName = subscriptions.get(position).name;
            String displayName;
            try {
                // getIdentifier returns 0 when no "category_<name>" string exists (for example
                // "category_sports" for name "sports"). getText(0) then throws NotFoundException,
                // and the catch below shows the raw name instead.
                int resId = holder.itemView.getResources().getIdentifier("category_" + categoryName, "string", holder.itemView.getContext().getPackageName());
                CharSequence resText = holder.itemView.getResources().getText(resId);

                displayName = resText.toString().toUpperCase();

                if (typeface == null) {
                    typeface = Typeface.createFromAsset(holder.itemView.getContext().getAssets(), "fonts/OpenSans-Semibold.ttf");
                }

            } catch (Resources.NotFoundException nfe) {
                ErrorReporter.report(nfe, activity, false);
                nfe.printStackTrace();
                // This fallback is not upper-cased, unlike the resolved label.
                displayName = categoryName;
            }
            holder.nameView.setText(displayName);
            holder.nameView.setTypeface(typeface);

            try {
                // Images use the same "category_<name>" naming. If the drawable is missing, the
                // error is reported with the category name, and the recycled thumbnail keeps
                // whatever it last showed.
                int resId = holder.itemView.getResources().getIdentifier("category_" + categoryName, "drawable", holder.itemView.getContext().getPackageName());

                try {
                    holder.thumbnailView.setImageDrawable(holder.itemView.getResources().getDrawable(resId));
                } catch (Resources.NotFoundException nfe) {
                    ErrorReporter.report(new Exception("DrawableException_" + categoryName, nfe), activity);
                    nfe.printStackTrace();
                }

                // The row is dimmed slightly only when the drawable lookup itself did not throw.
                holder.itemView.setAlpha(0.9f);

            } catch (Resources.NotFoundException nfe) {
                ErrorReporter.report(nfe, activity, false);
                nfe.printStackTrace();
            }
        } catch (Exception e) {
            // Any other failure is reported, and the listeners below are still attached.
            ErrorReporter.report(e, holder.itemView.getContext());
            e.printStackTrace();
        }

        // The long-click lift is undone by SwipeCallback.clearView in the fragment, which resets
        // translation and alpha on every visible row. The handler returns false, so the long click
        // is not marked as consumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // translationZ on ViewPropertyAnimator exists only from API 21, so older devices
                // get the same lift without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.itemView.animate().translationZ(1000).translationY(-4).translationX(-1).alpha(1f).setDuration(200)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                } else {
                    holder.itemView.animate().translationY(-4).translationX(-1).alpha(1f).setDuration(200)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                }

                return false;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener can be null when the fragment was built without a host listener.
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    listener.onSubscriptionSelected(holder.subscription);
                }
            }
        });

        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the row's menu button id opens the popup.
                if (v.getId() == R.id.menu_subscriptions_item) {
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.subscriptions_menu, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_subscriptions_remove: {
                                    try {
                                        // The index is taken before removal because it is
                                        // broadcast as the tab to drop. After removal, indexOf
                                        // would return -1.
                                        int position = subscriptions.indexOf(holder.subscription);
                                        removeSubscription(holder.subscription);

                                        ContentRepository.removeSubscription(holder.subscription.name, HomeActivity.userId, holder.itemView.getContext()); //we have already removed the item from the subscription list
                                        // Receivers get both the old index and the category name
                                        // of the removed row.
                                        Intent intent = new Intent("REMOVE_NEWS_TAB");
                                        intent.putExtra("position", position);
                                        intent.putExtra("name", holder.subscription.name);
                                        v.getContext().sendBroadcast(intent);

                                        Toast.makeText(v.getContext(), " Category removed  : " + holder.subscription.name, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        ErrorReporter.report(e, activity);
                                        e.printStackTrace();
                                        // On failure the break skips the analytics step.
                                        break;
                                    }

                                    // Analytics runs in its own try, so a tracking error cannot
                                    // undo or report the removal that already happened.
                                    try {
                                        AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                                        analyticsTracker.trackEvent(activity.getApplication(), "ClickEvent", "Topic Removed:" + holder.subscription.name);
                                    } catch (Exception e) {
                                        // analytics failures are ignored
                                    }
                                    break;
                                }

                                case R.id.action_subscriptions_top: {
                                    try {
                                        // Example: a row at index 2 gives moveItem(2, 0), and the
                                        // broadcast carries oldPosition 2 and newPosition 0.
                                        int position = subscriptions.indexOf(holder.subscription);
                                        moveItem(position, 0);

                                        Intent intent = new Intent("UPDATE_POSITION_TAB");
                                        intent.putExtra("oldPosition", position);
                                        intent.putExtra("newPosition", 0);
                                        // This counter is shared with the drag moves in
                                        // SwipeCallback.onMove, so the updateCount values of both
                                        // kinds of move rise together.
                                        intent.putExtra("updateCount", fragment.updateCounter.incrementAndGet());
                                        activity.sendBroadcast(intent);
                                    } catch (Exception e) {
                                        ErrorReporter.report(e, activity);
                                        e.printStackTrace();
                                        break;
                                    }


                                    try {
                                        AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                                        analyticsTracker.trackEvent(activity.getApplication(), "ClickEvent", "TopicMovedTop:" + holder.subscription.name);
                                    } catch (Exception e) {
                                        // analytics failures are ignored
                                    }
                                    break;
                                }
                                case R.id.action_subscriptions_view: {
                                    try {
                                        Intent intent = new Intent(holder.itemView.getContext(), SummaryViewActivity.class);
                                        intent.putExtra("category", holder.subscription.name);
                                        // The row's current index, as moves and removals rebind
                                        // nothing.
                                        intent.putExtra("position", subscriptions.indexOf(holder.subscription));

                                        holder.itemView.getContext().startActivity(intent);
                                    } catch (Exception e) {
                                        ErrorReporter.report(e, activity);
                                        e.printStackTrace();
                                        break;
                                    }

                                    try {
                                        AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                                        analyticsTracker.trackEvent(activity.getApplication(), "ClickEvent", "Topic View:" + holder.subscription.name);
                                    } catch (Exception e) {
                                        // analytics failures are ignored
                                    }
                                    break;
                                }
                            }
                            // Returns true for every menu item, handled or not.
                            return true;

                        }
                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is logged and counted as zero rows.
        if (subscriptions == null) {
            System.out.println("Item count 0 Subscriptions adapter!");
        }
        return subscriptions != null ? subscriptions.size() : 0;
    }

    /**
     * Holds the row's views, found once per inflated view, and the subscription bound to the row
     * most recently.
     */
    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView nameView;
        public final RemoteImageView thumbnailView;
        public final View menuButton;
        /**
         * This field is rewritten on each bind and read later by the click and menu handlers.
         */
        public Subscription subscription;

        public SubscriptionViewHolder(View view) {
            super(view);
            itemView = view;

            nameView = (TextView) view.findViewById(R.id.subscription_name);
            thumbnailView = (RemoteImageView) view.findViewById(R.id.subscription_item_thumbnail);
            menuButton = view.findViewById(R.id.menu_subscriptions_item);
        }
    }

}
