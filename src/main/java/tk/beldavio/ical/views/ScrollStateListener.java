package tk.beldavio.ical.views;

import android.widget.AbsListView;

/**
 * Listens for scroll changes on the {@link AbsListView} holding the
 * actual content of the {@link ListAwareRefreshLayout}.
 *
 * @see ListAwareRefreshLayout
 */
class ScrollStateListener implements AbsListView.OnScrollListener {
	final ListAwareRefreshLayout container;

	/**
	 * Scroll listener for the {@link tk.beldavio.ical.views.ListAwareRefreshLayout},
	 * to be used with the internal {@link AbsListView}.
	 *
	 * @param container container view that will be notified
	 */
	ScrollStateListener(ListAwareRefreshLayout container) {
		this.container = container;
	}

	/**
	 * Empty method.
	 */
	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {
	}

	/**
	 * Sets the internal container to enabled if the list is at the top.
	 *
	 * @param absListView The actual {@link AbsListView}.
	 * @param firstVisibleItem The first visible item.
	 * @param visibleItemCount The count of visible items.
	 * @param totalItemCount The count of total items.
	 */
	@Override
	public void onScroll(AbsListView absListView,
	                     int firstVisibleItem,
	                     int visibleItemCount,
	                     int totalItemCount) {
		int top;

		// Check if  there are any visible items.
		if ((absListView != null) && (absListView.getChildCount() != 0)) {
			// The first child's top goes negative once it is partly scrolled off, e.g. -12 after
			// 12 px, which keeps the container disabled even while firstVisibleItem is 0.
			top = (absListView.getChildAt(0)).getTop();
		} else {
			// A null or childless list counts as top 0, so an empty list leaves the container
			// enabled.
			top = 0;
		}
		// Enable the container only if the list is scrolled to the very top
		// or there are no elements.
		this.container.setEnabled((firstVisibleItem == 0) && (top >= 0));
	}
}
