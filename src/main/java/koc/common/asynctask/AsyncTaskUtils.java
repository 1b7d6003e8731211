/*
 * Runs a three-step task. The background step uses AsyncTask's shared thread pool, and the result
 * returns to the main thread through a Handler. An exception in any step is printed and swallowed.
 * When call throws, the callback receives null, so callbacks must handle a null value.
 */
package koc.common.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * 异步任务: CallEarliest(UI线程) -> Callable(后台线程) -> Callback(UI线程)
 */
public class AsyncTaskUtils {
	public static <T> void doAsync(final CallEarliest<T> pCallEarliest, final Callable<T> pCallable, final Callback<T> pCallback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		Runnable start = new Runnable() {
			@Override
			public void run() {
				try {
					pCallEarliest.onCallEarliest();
				} catch (Exception e) {
					e.printStackTrace();
				}
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						T result = null;
						try {
							result = pCallable.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
						final T value = result;
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									pCallback.onCallback(value);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				});
			}
		};
		// From the main thread the first step runs at once; from any other thread it is posted, so
		// onCallEarliest always finishes before the background work starts.
		if (Looper.myLooper() == Looper.getMainLooper()) start.run(); else handler.post(start);
	}
}
