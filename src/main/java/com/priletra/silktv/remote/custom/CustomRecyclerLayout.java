package com.priletra.silktv.remote.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The layout manager of the app's recycler views.
 */
public class CustomRecyclerLayout extends LinearLayoutManager {

	public CustomRecyclerLayout(Context context) {
		super(context);
	}
}
