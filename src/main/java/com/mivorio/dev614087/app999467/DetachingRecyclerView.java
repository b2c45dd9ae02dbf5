/*
 * A RecyclerView that removes its adapter every time it is detached from a window.
 */
package com.mivorio.dev614087.app999467;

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

    /**
     * Passing true to swapAdapter also removes and recycles the existing item views, so after a
     * reattach the list stays empty until an adapter is set again.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter on detach so it and its views can be released
        this.swapAdapter(null, true);
    }
}
