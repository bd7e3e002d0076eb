/*
 * Extends a list view with a SectionIndexBar drawn over its right edge, where touching a label
 * jumps the list to that section. Setting an indexer creates the bar. Draw, touch, size and scroll
 * callbacks are then forwarded to it, so its stored size, highlighted section and touch state
 * follow the list. Scroll events always pass through a wrapper listener that updates the bar
 * before calling any client listener.
 */
package com.kwai.chat.commonview.customlistview.indexablelistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.SectionIndexer;

import com.kwai.chat.commonview.baseview.BaseListView;

public class IndexableListView extends BaseListView {
	private SectionIndexBar indexBar = null;
	private SectionIndexer sectionIndexer = null;

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Installs the wrapping scroll listener even when there is no client listener, so the
		// bar's highlight can follow scrolling from the start.
		setOnScrollListener(null);
	}

	public IndexableListView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		setOnScrollListener(null);
	}

	public void setSectionIndexer(SectionIndexer indexer) {
		sectionIndexer = indexer;
		// A null indexer leaves any existing bar unchanged. A new bar takes the current size, and
		// later sizes come from onSizeChanged.
		if (sectionIndexer != null) {
			indexBar = new SectionIndexBar(getContext(),
					this, sectionIndexer);
			indexBar.onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
	}

	/* Draw the index bar over the list */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (indexBar != null) {
			indexBar.drawIndexBar(canvas);
		}
	}

	/* Let the index bar handle touches inside it */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (indexBar != null && indexBar.isEnabled()) {
			if (indexBar.isTouchInside(ev.getX(), ev.getY())) {
				if (indexBar.handleTouchEvent(ev))
					return true;
			} else if (indexBar.isTouching()) {
				// A drag that leaves the bar is turned into a cancel, so the bar clears its touch
				// state and preview. The changed event then also reaches the list as a cancel.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				indexBar.handleTouchEvent(ev);
				postInvalidate();
			}
		}
		return super.onTouchEvent(ev);
	}

	/* Intercept touch event */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touches over the bar are taken from child views so that onTouchEvent can hand them to
		// the bar.
		return (indexBar != null && indexBar.isEnabled() && indexBar
				.isTouchInside(ev.getX(), ev.getY())) ? true : super
				.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (indexBar != null)
			indexBar.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void setOnScrollListener(final OnScrollListener listener) {
		super.setOnScrollListener(new OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (indexBar != null)
					indexBar.updateSection(firstVisibleItem);
				if (listener != null)
					listener.onScroll(view, firstVisibleItem, visibleItemCount,
							totalItemCount);
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (listener != null) {
					listener.onScrollStateChanged(view, scrollState);
				}
			}

		});
	}
}
