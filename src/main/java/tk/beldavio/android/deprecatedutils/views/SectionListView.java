/*
 * ListView that draws a pinned header for the current section over its top edge and pushes it up
 * as the next section arrives. It installs itself as its own scroll listener and forwards events
 * to any listener given through setOnScrollListener. onMeasure and onLayout size and place the
 * header view, each scroll calls updateHeader, and dispatchDraw paints the header after the rows
 * so it sits on top. The adapter must be a SectionAdapter, which supplies section positions and
 * binds the header's contents.
 */
package tk.beldavio.android.deprecatedutils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionAdapter;

public class SectionListView extends ListView implements AbsListView.OnScrollListener {
	private View pinnedHeaderView;
	private OnScrollListener scrollListener;
	private SectionAdapter sectionIndexer;
	private boolean pinnedHeaderVisible;
	private int headerWidth;
	private int headerHeight;

	public SectionListView(Context context) {
		super(context);
		init();
	}


	/**
	 * Calls the super method directly, because this class's own setOnScrollListener only stores
	 * the external listener.
	 */
	private void init() {
		super.setOnScrollListener(this);
	}


	/**
	 * Returns 0 for no header (a negative position or an empty list), 2 when the first visible
	 * item is the last of its section, and 1 otherwise. Example: the next section starts at 5 and
	 * the first visible item is 4, so the result is 2.
	 */
	private int getHeaderState(int firstVisibleItem) {
		int firstChildPosition = firstVisibleItem;
		if (firstChildPosition < 0 || getCount() == 0) {
			return 0;
		}
		int section = sectionIndexer.getSectionForPosition(firstChildPosition);
		int nextSectionPosition = sectionIndexer.getPositionForSection(section + 1);
		if (nextSectionPosition != -1 && firstChildPosition == nextSectionPosition - 1) {
			return 2;
		}
		return 1;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pinnedHeaderVisible) {
			drawChild(canvas, pinnedHeaderView, getDrawingTime());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pinnedHeaderView != null) {
			pinnedHeaderView.layout(0, 0, headerWidth, headerHeight);
			updateHeader(getFirstVisiblePosition());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Binds section 0 before measuring so the header has content to size from.
		if (pinnedHeaderView != null) {
			sectionIndexer.updateSectionHeader(pinnedHeaderView, 0, 0);
			measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = pinnedHeaderView.getMeasuredWidth();
			headerHeight = pinnedHeaderView.getMeasuredHeight();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateHeader(firstVisibleItem);
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	/**
	 * Sets the fading edge to zero when a header is given; requestLayout then triggers the
	 * measuring and placing of the header.
	 */
	public void setPinnedHeaderView(View view) {
		pinnedHeaderView = view;
		if (pinnedHeaderView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	public void updateHeader(int firstVisibleItem) {
		int headerState = getHeaderState(firstVisibleItem);
		if (headerState == 0) {
			pinnedHeaderVisible = false;
		} else if (headerState == 1) {
			int firstSectionPosition = sectionIndexer.sectionIndexOf(firstVisibleItem);
			if (firstSectionPosition == -1) {
				pinnedHeaderVisible = false;
			} else {
				sectionIndexer.updateSectionHeader(pinnedHeaderView, firstSectionPosition, firstVisibleItem);
				if (pinnedHeaderView.getTop() != 0) {
					pinnedHeaderView.layout(0, 0, headerWidth, headerHeight);
				}
				pinnedHeaderVisible = shouldPinHeader(firstVisibleItem);
			}
		} else if (headerState == 2) {
			View firstView = getChildAt(0);
			// No rows are laid out yet, so the previous visibility is kept.
			if (firstView == null) {
				return;
			}
			int section = sectionIndexer.sectionIndexOf(firstVisibleItem);
			if (section == -1) {
				pinnedHeaderVisible = false;
				return;
			}
			int bottom = firstView.getBottom();
			int headerHeight = pinnedHeaderView.getHeight();
			// Slides the header up once the row's bottom is above the header's height. Example: a
			// bottom of 30 and a height of 50 give a top of -20, so only the lower 30 pixels show.
			int top = bottom < headerHeight ? bottom - headerHeight : 0;
			sectionIndexer.updateSectionHeader(pinnedHeaderView, section, firstVisibleItem);
			// Lays the header out again only when the offset changed; the bottom uses the measured
			// height field, not the local variable.
			if (pinnedHeaderView.getTop() != top) {
				pinnedHeaderView.layout(0, top, headerWidth, top + this.headerHeight);
			}
			pinnedHeaderVisible = shouldPinHeader(firstVisibleItem);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Rejects any other adapter with a RuntimeException before super.setAdapter runs.
		if (!(adapter instanceof SectionAdapter)) {
			throw new RuntimeException("Provide SectionIndexer as adapter");
		}
		this.sectionIndexer = (SectionAdapter) adapter;
		sectionIndexer.resetLastSection();
		super.setAdapter(adapter);
	}

	/**
	 * Always pins in this class; an override can return false to hide the header for a position.
	 */
	protected boolean shouldPinHeader(int position) {
		return true;
	}

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
}
