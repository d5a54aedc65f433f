// Stand-in for the Skeleton library's screen: puts placeholder rows on the RecyclerView, and
// its real adapter back on hide().
package com.ethanhua.skeleton;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SkeletonScreen {
    private static final int ROWS = 10;
    private final RecyclerView recyclerView;
    private final RecyclerView.Adapter<?> adapter;
    private final int layout;

    SkeletonScreen(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, int layout) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.layout = layout;
    }

    void show() {
        // Placeholder rows are plain inflated layouts here, with no shimmer, unlike the library,
        // which shimmers them by default.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return ROWS;
            }
        });
    }

    public void hide() {
        recyclerView.setAdapter(adapter);
    }
}
