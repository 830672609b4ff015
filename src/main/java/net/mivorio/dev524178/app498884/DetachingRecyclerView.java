/*
 * RecyclerView whose only added behaviour is in onDetachedFromWindow; the three constructors just
 * forward to the matching RecyclerView constructors.
 */
package net.mivorio.dev524178.app498884;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaches the adapter from the RecyclerView when it's detached from the window.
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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views; nothing restores the
        // adapter, so the owner must set it again if the view is reattached.
        swapAdapter(null, true);
    }
}
