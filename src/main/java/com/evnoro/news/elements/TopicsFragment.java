/*
 * Shows, in a grid, every category from AppSetup.loadCategories whose lowercased name is not among
 * the subscriptions, and keeps that grid current as subscriptions change. onCreate parses the
 * subscriptions once, taking them from the newInstance arguments or, without arguments, from the
 * user's stored pref. loadTopics refills the topics list that TopicsAdapter shares, so
 * onTopicSubscribed and updateSubscriptions change the grid without building a new adapter. Both
 * touch the adapter only after onCreateView has created it.
 */
package com.evnoro.news.elements;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnoro.news.HomeActivity;
import com.evnoro.news.analytics2.AppSetup;
import com.evnoro.news.elements.model.Topic;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The grid of categories the user has not subscribed to. Hosts implement
 * {@link OnTopicInteractionListener}.
 */
public class TopicsFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Used only when there are no arguments. With arguments, getInt returns 0 if the key is
     * absent, and onCreateView raises that to 1.
     */
    private int columnCount = 2;
    private JSONArray subscriptions;
    private OnTopicInteractionListener listener;
    private final List<Topic> topics = new ArrayList<>();
    private TopicsAdapter adapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. from a layout).
     */
    public TopicsFragment() {
    }

    public static TopicsFragment newInstance(int columnCount, int tabIndex, JSONArray subscriptions) {
        TopicsFragment fragment = new TopicsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putInt("tabIndex", tabIndex);
        // A null array is stored as a null string, which onCreate turns into an empty subscription
        // list.
        args.putString("subscriptions", subscriptions == null ? null : subscriptions.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTopicInteractionListener) {
            listener = (OnTopicInteractionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String stored;
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            stored = getArguments().getString("subscriptions");
        } else {
            // Declared in a layout: the stored subscriptions of the user.
            stored = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE)
                    .getString("CategorySubscriptions_" + HomeActivity.userId, null);
        }
        try {
            // Text that does not parse is reported and treated as no subscriptions, so every
            // category is offered.
            subscriptions = stored == null ? new JSONArray() : new JSONArray(stored);
        } catch (Exception e) {
            ErrorReporter.report(e, getActivity());
            subscriptions = new JSONArray();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        // Math.max keeps the grid valid when columnCount is 0 or negative.
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), Math.max(1, columnCount)));
        loadTopics(getActivity());
        adapter = new TopicsAdapter(topics, listener, getActivity());
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /** Offers every category that is not among the subscriptions. */
    private void loadTopics(Context context) {
        topics.clear();
        try {
            Set<String> subscribed = DailyUtils.toStringSet(subscriptions);
            JSONArray categories = AppSetup.loadCategories(getActivity());
            for (int i = 0; i < categories.length(); i++) {
                // Names are lowercased before the check, so subscriptions must hold lowercase
                // names to match. For example, a category "Sports" is hidden only by "sports".
                String name = categories.getJSONObject(i).getString("name").toLowerCase();
                if (!subscribed.contains(name)) {
                    topics.add(new Topic(name));
                }
            }
        } catch (Exception e) {
            // An error ends the loop, so the topics gathered before it stay in the grid.
            ErrorReporter.report(e, context);
            e.printStackTrace();
        }
    }

    /** Called once the host has subscribed to the topic: it leaves the grid. */
    public void onTopicSubscribed(Topic topic) {
        // The name is appended even if it is already there, because a JSON array allows
        // duplicates.
        subscriptions.put(topic.name);
        // Before onCreateView the adapter is null. The name still joins the subscriptions, so the
        // topic is left out when the grid is first built.
        if (adapter != null) {
            adapter.removeTopic(topic);
        }
    }

    /** Called with the host's current subscription names; the others are offered again. */
    public void updateSubscriptions(JSONArray subscriptions, Context context) {
        // The caller's array is held by reference, so changes the caller makes to it later show up
        // at the next reload.
        this.subscriptions = subscriptions;
        // Without a view yet, only the array is replaced. onCreateView reads it when it later
        // builds the grid.
        if (adapter != null) {
            loadTopics(context);
            adapter.notifyDataSetChanged();
        }
    }

    public interface OnTopicInteractionListener {
        void onTopicSelected(Topic topic);
    }
}
