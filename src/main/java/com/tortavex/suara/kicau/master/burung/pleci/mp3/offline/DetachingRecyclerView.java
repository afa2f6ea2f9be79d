/*
 * A RecyclerView subclass whose three constructors only pass through to the superclass; its one
 * change in behavior runs when the view leaves the window.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that drops its adapter once it has been detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With null and true, the current item views are removed and recycled and the adapter
        // reference is cleared after detach.
        swapAdapter(null, true);
    }
}
