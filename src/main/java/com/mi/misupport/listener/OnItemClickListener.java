package com.mi.misupport.listener;

import android.view.View;

/**
 * Open interfaces to provide capability of handling item click event.
 */
public interface OnItemClickListener {
	
	/**
	 * Callback method to be invoked when an item in this view has been
	 * clicked.
	 *
	 * @param view
	 *            The view within the AdapterView that was clicked (this will be a
	 *            view provided by the adapter)
	 * @param position
	 *            The position of the view in the adapter.
	 */
	 void onItemClick(View view, int position);
}
