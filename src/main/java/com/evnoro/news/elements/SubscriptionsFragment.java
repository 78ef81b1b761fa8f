/*
 * Loads the user's subscribed categories from SharedPreferences on one shared worker thread,
 * builds Subscription objects from HomeActivity.categoryMap, and hands them to a
 * SubscriptionsAdapter on the UI thread. onCreate starts loadSubscriptions before the view exists,
 * so the load may finish before or after onCreateView. Both paths therefore call the synchronized
 * refreshAdapter, which creates or updates the adapter and sets it on the RecyclerView once there
 * is one. SwipeCallback lets rows be dragged in any direction and broadcasts each move with the
 * next updateCounter value, which the adapter's move-to-top action also uses. The host context
 * must implement SubscriptionListener, or onAttach throws.
 */
package com.evnoro.news.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnoro.news.HomeActivity;
import com.evnoro.news.R;
import com.evnoro.news.elements.model.Subscription;
import com.evnoro.news.util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link SubscriptionListener}
 * interface.
 */
public class SubscriptionsFragment extends Fragment {

    /**
     * Arguments key for the column count. If arguments exist without this key, getInt returns 0,
     * which gives a single-column list.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Two grid columns when the fragment has no arguments.
     */
    private int columnCount = 2;
    private SubscriptionListener listener;
    private List<Subscription> subscriptions;
    /**
     * One static worker thread for all instances, so loads run one at a time in the order they are
     * submitted.
     */
    private static final Executor executor = Executors.newFixedThreadPool(1);
    private SubscriptionsAdapter adapter;
    private RecyclerView recyclerView;
    private Activity activity;
    /**
     * Incremented by both SwipeCallback.onMove and the adapter's move-to-top action, so each
     * position broadcast carries a larger updateCount than the one before.
     */
    public AtomicInteger updateCounter = new AtomicInteger();
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment.
     */
    public SubscriptionsFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Saved here for the background continuation, which posts its UI work through this
        // activity.
        activity = getActivity();


        loadSubscriptions();
    }

    public void loadSubscriptions(){
        try {
            // continueWith runs whether the load succeeded or failed. On failure, subscriptions
            // keeps its previous value (null on the first load), and refreshAdapter still runs.
            // The continuation runs on the thread that finished the task, so the adapter work is
            // posted with runOnUiThread.
            buildLoadTask(getContext()).continueWith(new Continuation<List<Subscription>, Object>() {
                @Override
                public Object then(Task<List<Subscription>> task) {
                    // If no activity was available in onCreate, the loaded data is shown only when
                    // onCreateView later calls refreshAdapter.
                    if(activity!=null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    refreshAdapter();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorReporter.report(e, getActivity());
                                }

                            }
                        });
                    }

                    return null;
                }
            });
        }catch (Exception e){
            ErrorReporter.report(e,getActivity());
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved category names for HomeActivity.userId and turns each into a Subscription
     * using HomeActivity.categoryMap. It ends with an error task when nothing is saved for
     * the user or the saved value fails to parse.
     */
    private Task<List<Subscription>> buildLoadTask(final Context context) {
        // Task.forResult(null) followed by continueWithTask on the executor moves loadData onto
        // the worker thread.
        return Task.forResult(null).continueWithTask(new Continuation() {
            @Override
            public Object then(Task task) {
                return loadData(task);
            }

            public Task<List<Subscription>> loadData(Task<Void> task){
                try {
                    SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                    // Example: userId "42" reads the key "CategorySubscriptions_42".
                    String subscriptionStr = preferences.getString("CategorySubscriptions_" + HomeActivity.userId, null);
                    if (subscriptionStr == null) {
                        return Task.forError(new Exception("No user category data available"));
                    }

                    // The stored value is a JSON array of categoryMap keys, such as
                    // ["sports","tech"].
                    JSONArray categoriesJsonArray = new JSONArray(subscriptionStr);
                    // Filled off the UI thread and assigned only when complete, for refreshAdapter
                    // to read later on the UI thread.
                    List<Subscription> loaded = new ArrayList<>();
                    for (int i = 0; i < categoriesJsonArray.length(); i++) {
                        String category = categoriesJsonArray.getString(i);
                        try {
                            // A key missing from categoryMap leaves categoryJson null, and the
                            // resulting exception is caught per item. Example:
                            // ["sports","unknown"] yields one Subscription and one report.
                            JSONObject categoryJson = HomeActivity.categoryMap.get(category);
                            int id = categoryJson.getInt("category_id");
                            String name = categoryJson.getString("name");
                            String color = categoryJson.getString("color_argb");
                            // isNull is true both for a missing key and for a JSON null, so either
                            // gives null sub-categories. level defaults to 0 when absent.
                            JSONArray subCategories = !categoryJson.isNull("sub_categories") ? categoryJson.getJSONArray("sub_categories") : null;
                            int level = 0;
                            if(categoryJson.has("level")){
                                level = categoryJson.getInt("level");
                            }

                            loaded.add(new Subscription(id, name, subCategories, level, color));
                        } catch (Exception e) {
                            ErrorReporter.report(e, getContext());
                            Log.e("SubsriptionsFragment", "Error " + HomeActivity.categoryMap.get(category));
                            e.printStackTrace();
                        }
                    }

                    subscriptions = loaded;
                    return Task.forResult(subscriptions);
                }catch (Exception e){
                    ErrorReporter.report(e, getActivity());
                    e.printStackTrace();
                }
                // Reached only when the outer try threw, for example on a value that is not a JSON
                // array.
                return Task.forError(new Exception("Invalid Method!"));
            }
        }, executor);
    }

    /**
     * Drag-only ItemTouchHelper callback: rows reorder by long-press drag, and swiping is turned
     * off.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {

        private final SubscriptionsAdapter adapter;

        private SwipeCallback(SubscriptionsAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // All four directions are allowed because rows may sit in a grid. The swipe flags are
            // 0.
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Both positions are read before moveItem, and the broadcast is sent before the list
            // changes. Example: dragging row 1 onto row 3 sends oldPosition 1 and newPosition 3,
            // then calls moveItem(1,3).
            int oldPosition = viewHolder.getAdapterPosition();
            int newPosition = target.getAdapterPosition();

            Intent intent = new Intent("UPDATE_POSITION_TAB");
            intent.putExtra("oldPosition", oldPosition);
            intent.putExtra("newPosition", newPosition);
            intent.putExtra("updateCount",updateCounter.incrementAndGet());
            recyclerView.getContext().sendBroadcast(intent);

            adapter.moveItem(oldPosition, newPosition);

            System.out.println("Update count: "+updateCounter+" ; "+oldPosition+" : "+newPosition);

            // Returning true tells ItemTouchHelper the move was applied.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        /**
         * Resets every visible row, not only the dragged one. This undoes the adapter's long-click
         * lift and sets alpha 0.93 rather than the 0.9 used at bind.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    child.setTranslationZ(0f);
                }
                child.setTranslationX(0);
                child.setTranslationY(0);
                child.setAlpha(0.93f);
            }

            super.clearView(recyclerView, viewHolder);
        }
    }

    /**
     * Does nothing without an adapter. Each call makes and attaches a new ItemTouchHelper.
     */
    private void attachSwipeHelper() {
        if (adapter != null) {
            SwipeCallback callback = new SwipeCallback(adapter);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscriptions_item_list, container, false);
        // The layout's root view is the RecyclerView itself, which the cast relies on.
        recyclerView = (RecyclerView) view;

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Set the adapter
            Context context = recyclerView.getContext();
            // A column count of 0 or 1 gives a vertical list, and anything larger gives a grid.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            if (adapter != null) {
                // the subscriptions loaded before the view was made
                recyclerView.setAdapter(adapter);
                attachSwipeHelper();
            }
            // Covers a load that finished before the view existed, and otherwise creates an empty
            // adapter when nothing has loaded yet.
            refreshAdapter();
        return recyclerView;
    }

    /**
     * Synchronized on the fragment, so the UI-thread calls from the load and from onCreateView do
     * not interleave. There are three cases: no adapter but data creates one; no data creates a
     * fresh empty adapter; an existing adapter with data gets the new list.
     */
    synchronized private void refreshAdapter(){
        if (adapter == null && subscriptions != null) {
            adapter = new SubscriptionsAdapter(subscriptions, listener,this, getActivity());
            if(recyclerView!=null) {
                recyclerView.setAdapter(adapter);
            }

            attachSwipeHelper();
        }else {
            // no data loaded yet: a fresh adapter without items is installed
            if (subscriptions == null){
                adapter = new SubscriptionsAdapter(subscriptions, listener,this, getActivity());
                if(recyclerView!=null) {
                    recyclerView.setAdapter(adapter);
                }

                attachSwipeHelper();
            }

            // In the no-data case this passes null, so the adapter reports zero rows.
            adapter.setSubscriptions(subscriptions);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement SubscriptionListener. Any other context makes attachment
        // fail with a RuntimeException.
        if (context instanceof SubscriptionListener) {
            listener = (SubscriptionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface SubscriptionListener {
        /**
         * Receives the subscription of the row that was tapped.
         */
        void onSubscriptionSelected(Subscription subscription);
    }
}
