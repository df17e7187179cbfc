package tk.beldavio.ical.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Container that is only enabled while the first {@link AbsListView}
 * found among its children is scrolled to the top.
 *
 * @see SwipeRefreshLayout
 * @see android.widget.AbsListView
 * @see ScrollStateListener
 */
public class ListAwareRefreshLayout extends SwipeRefreshLayout {
	/**
	 * Constructor used when the {@link ListAwareRefreshLayout} is defined in the layout xml.
	 *
	 * @param context The parent context.
	 * @param attrs The {@link android.util.AttributeSet} linked to this view.
	 */
	@SuppressWarnings("unused")
	public ListAwareRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor used when the {@link ListAwareRefreshLayout} is created from code.
	 *
	 * @param context The parent context.
	 */
	@SuppressWarnings("unused")
	public ListAwareRefreshLayout(Context context) {
		super(context);
	}

	/**
	 * Search the view hierarchy for a {@link AbsListView}.
	 * This will register a {@link ScrollStateListener} for this layout
	 * as the scroll listener of the first list view found.
	 *
	 * @param view The current view to process, either {@link AbsListView} or {@link ViewGroup}.
	 * @return Whether a list view has been found.
	 */
	private boolean registerScrollListener(View view) {
		// The search is depth-first and stops at the first AbsListView. Lists nested inside it are
		// never searched, because an AbsListView returns here before reaching the ViewGroup
		// branch.
		if (view instanceof AbsListView) {
			// Attach the OnScrollListener to the list view.
			((AbsListView) view).setOnScrollListener(
					new ScrollStateListener(this));
			return true;
		} else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;

			// Check all sub-views recursively.
			for (int i = 0; i < vg.getChildCount(); i++) {
				if (this.registerScrollListener(vg.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Registers the {@link ScrollStateListener} on the added child's list view.
	 *
	 * @see ScrollStateListener
	 */
	@Override
	public void onViewAdded(View child) {
		// This runs only for direct children. A list added later inside a child that is already
		// attached is never found.
		super.onViewAdded(child);

		// Register the scroll listener
		this.registerScrollListener(child);
	}
}
