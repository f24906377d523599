package com.priletra.silktv.remote.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The recycler view that the search layouts use.
 */
public class CustomRecyclerView extends RecyclerView {

	public CustomRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
