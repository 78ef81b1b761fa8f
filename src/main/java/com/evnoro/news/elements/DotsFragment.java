/*
 * Shows one dot per tab in a horizontal RecyclerView, with the dot at HomeActivity.currentPosition
 * marked selected. The dot states live in the selections list, which is shared with DotsAdapter.
 * loadCount refills that same list in place and the adapter is then told the data changed, so the
 * adapter never has to be replaced. The receiver that triggers reloads is registered against the
 * activity in onCreateView and unregistered in onDestroyView.
 */
package com.evnoro.news.elements;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnoro.news.HomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of tab dots. Its root view is a RecyclerView, which the host reads by the fragment's
 * id. One dot per tab: the count is pref "tabsCount", read again on each
 * "android.intent.action.UPDATE_TAB_DOTS_COUNT" broadcast.
 */
public class DotsFragment extends Fragment {

    private final List<Boolean> selections = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Stays null if the host does not implement the interface, and is passed to the adapter as it
     * is.
     */
    private OnTabInteractionListener listener;
    private BroadcastReceiver countReceiver;

    public DotsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The list is filled before the adapter exists, so the first layout already shows the
        // right number of dots.
        loadCount();
        recyclerView.setAdapter(new DotsAdapter(selections, listener));

        countReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadCount();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        };
        getActivity().registerReceiver(countReceiver, new IntentFilter("android.intent.action.UPDATE_TAB_DOTS_COUNT"));
        return recyclerView;
    }

    private void loadCount() {
        int count = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE).getInt("tabsCount", 0);
        // Refilled in place rather than replaced, because the adapter holds this exact list.
        // Example: tabsCount 3 with currentPosition 1 gives [false, true, false]; a missing pref
        // gives 0 dots.
        selections.clear();
        for (int i = 0; i < count; i++) {
            selections.add(i == HomeActivity.currentPosition);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView. Each view creation registers a new
        // receiver, so each view teardown must remove it.
        getActivity().unregisterReceiver(countReceiver);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTabInteractionListener) {
            listener = (OnTabInteractionListener) context;
        }
    }

    public interface OnTabInteractionListener {
        void onTabInteraction(Object item);
    }
}
