/*
 * Background work whose return value, or null if it throws, goes to Callback.
 */
package koc.common.asynctask;

/**
 * 在后台线程中执行
 */
public interface Callable<T> {
	T call() throws Exception;
}
