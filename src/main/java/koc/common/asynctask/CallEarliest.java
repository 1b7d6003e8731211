/*
 * First step of doAsync; its exceptions are printed without stopping the next steps.
 */
package koc.common.asynctask;

/**
 * 在UI线程中最先执行
 */
public interface CallEarliest<T> {
	void onCallEarliest() throws Exception;
}
