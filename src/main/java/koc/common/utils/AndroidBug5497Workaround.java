/*
 * Makes the activity's content shrink to the space above the soft keyboard when the window does
 * not resize by itself. assistActivity hooks a global layout listener on the first child of
 * android.R.id.content. Each layout pass compares the visible frame height with the last one and,
 * on change, rewrites that child's layout height.
 */
package koc.common.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏(透明状态栏)时软键盘弹出不调整布局的问题 (Android issue 5497)
 */
public class AndroidBug5497Workaround {
	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private View mChildOfContent;
	private int usableHeightPrevious;
	private FrameLayout.LayoutParams frameLayoutParams;

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
	}

	private void possiblyResizeChildOfContent() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		int usableHeightNow = r.bottom - r.top;
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			// A loss of more than a quarter of the root height counts as a keyboard. With root
			// 1920 and visible 1000, the difference 920 exceeds 480, so the height becomes 1000;
			// smaller losses restore the full root height.
			frameLayoutParams.height = heightDifference > usableHeightSansKeyboard / 4 ? usableHeightSansKeyboard - heightDifference : usableHeightSansKeyboard;
			mChildOfContent.requestLayout();
			// Remembering the height lets the layout pass triggered by requestLayout see no change
			// and stop.
			usableHeightPrevious = usableHeightNow;
		}
	}
}
