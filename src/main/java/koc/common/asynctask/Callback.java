/*
 * Receives the background result on the main thread; the value is null when the work threw.
 */
package koc.common.asynctask;

/**
 * 在UI线程中回调后台执行的结果
 */
public interface Callback<T> {
	void onCallback(T pCallbackValue) throws Exception;
}
