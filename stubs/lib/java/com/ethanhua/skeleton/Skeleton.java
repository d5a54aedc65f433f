// Stand-in for the Skeleton placeholder library: while loading, a RecyclerView shows rows of a
// placeholder layout instead of its own adapter's rows.
package com.ethanhua.skeleton;

import android.support.v7.widget.RecyclerView;

public class Skeleton {
    private final RecyclerView recyclerView;
    private RecyclerView.Adapter<?> adapter;
    private int layout;

    private Skeleton(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static Skeleton bind(RecyclerView recyclerView) {
        return new Skeleton(recyclerView);
    }

    /** The real adapter, given back by hide(). */
    public Skeleton adapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
        return this;
    }

    /** The placeholder row layout. */
    public Skeleton load(int layout) {
        this.layout = layout;
        return this;
    }

    public SkeletonScreen show() {
        SkeletonScreen screen = new SkeletonScreen(recyclerView, adapter, layout);
        screen.show();
        return screen;
    }
}
