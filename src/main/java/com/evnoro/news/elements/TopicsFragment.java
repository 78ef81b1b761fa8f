package com.evnoro.news.elements;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnoro.news.elements.model.Topic;

import org.json.JSONArray;

/**
 * The grid of categories the user has not subscribed to. Hosts implement
 * {@link OnTopicInteractionListener}. The grid is empty for now.
 */
public class TopicsFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int columnCount = 2;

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
        args.putString("subscriptions", subscriptions == null ? null : subscriptions.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), Math.max(1, columnCount)));
        return recyclerView;
    }

    /** Called once the host has subscribed to the topic. */
    public void onTopicSubscribed(Topic topic) {
    }

    /** Called with the host's current subscription names. */
    public void updateSubscriptions(JSONArray subscriptions, Context context) {
    }

    public interface OnTopicInteractionListener {
        void onTopicSelected(Topic topic);
    }
}
