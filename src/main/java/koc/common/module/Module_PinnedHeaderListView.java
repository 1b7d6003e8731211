/*
 * Draws the header of the section that owns the first visible row over the top of the list, and
 * pushes it up as the next section header scrolls in. The list registers itself as its own scroll
 * listener. A listener set from outside is kept in mOnScrollListener and both callbacks are
 * forwarded to it. onScroll rebuilds and measures the header and computes its offset, then
 * dispatchDraw paints it after the rows. Only a Module_SectionedBaseAdapter gets a pinned header.
 */
package koc.common.module;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 组头悬停的ListView, 配合 Module_SectionedBaseAdapter 使用
 */
public class Module_PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {
	private OnScrollListener mOnScrollListener;
	private Module_SectionedBaseAdapter mAdapter;
	private View mHeader;
	private boolean mShowHeader;
	private int mHeaderOffset;

	public Module_PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	/**
	 * Overridden so an outside listener does not replace the internal one set in the constructor.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof Module_SectionedBaseAdapter ? (Module_SectionedBaseAdapter) adapter : null;
		// A new adapter may use a different header view, so the cached one is dropped.
		mHeader = null;
		mShowHeader = false;
		super.setAdapter(adapter);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		mShowHeader = mAdapter != null && getChildCount() > 0 && firstVisibleItem < mAdapter.getCount();
		if (!mShowHeader) return;
		mHeader = mAdapter.getSectionHeaderView(mAdapter.getSectionForPosition(firstVisibleItem), mHeader, this);
		// Width excludes the list's side padding, to match the translate in dispatchDraw.
		mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
		mHeaderOffset = 0;
		for (int i = 1; i < getChildCount() && firstVisibleItem + i < mAdapter.getCount(); i++) {
			if (mAdapter.isSectionHeader(firstVisibleItem + i)) {
				// Example: a 40 px header with the next section header at top 25 gives -15 and
				// slides the pinned header up; at top 60 the offset stays 0.
				mHeaderOffset = Math.min(0, getChildAt(i).getTop() - mHeader.getMeasuredHeight());
				break;
			}
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!mShowHeader) return;
		int saveCount = canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + mHeaderOffset);
		mHeader.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
