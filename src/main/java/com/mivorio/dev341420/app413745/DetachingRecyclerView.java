/*
 * A RecyclerView that, after the normal detach work, swaps its adapter for null and passes true so
 * the existing item views are removed and recycled. The three constructors only pass their
 * arguments on to RecyclerView.
 */
package com.mivorio.dev341420.app413745;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true);    // drop the adapter once the view leaves the window
    }
}
