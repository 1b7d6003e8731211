package com.dalveria.biz;

/**  
 * 监听滑动事件的回调函数
 */
public interface ScrollViewListener {
	/**
	 * 滑动的底部的方法
	 */
	void onScrollViewBottom();
}
