package com.evnoro.news.elements;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The row of tab dots. Its root view is a RecyclerView, which the host reads by the fragment's
 * id. No dots are shown yet.
 */
public class DotsFragment extends Fragment {

    public DotsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        return recyclerView;
    }

    public interface OnTabInteractionListener {
        void onTabInteraction(Object item);
    }
}
