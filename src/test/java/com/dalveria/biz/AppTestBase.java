/*
 * Base for the app's Robolectric tests. Before each test it starts the API server once per JVM and
 * resets its data. It also points InterfaceUtils at that server, clears the signed-in user and
 * cookies, and wraps AsyncTask's pool so background work can be counted. The helpers drive screens
 * as a user would: routing, opening activities, pulling and scrolling. Each helper ends in idle(),
 * which waits until the counted background tasks are done and the main looper has nothing pending,
 * so assertions see settled state.
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.os.AsyncTask;
import android.os.Looper;

import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.dalveria.stub.ApiServer;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import koc.common.utils.ReturnValue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in API server once, resets its data and the signed-in user before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiServer server;
    /**
     * Set by host() so tests can drive the host activity's lifecycle.
     */
    protected ActivityController<FragmentActivity> hostController;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // Port 0 is passed, and the port actually used is read back from server.port() below.
            server = ApiServer.start(0);
        }
        server.store().reset();
        // The static field is replaced through reflection. The instanceof check stops later tests
        // from wrapping the wrapper again.
        if (!(AsyncTask.THREAD_POOL_EXECUTOR instanceof CountingPool)) {
            AsyncTask.class.getField("THREAD_POOL_EXECUTOR").set(null, new CountingPool(AsyncTask.THREAD_POOL_EXECUTOR));
        }
        // This works because Common_Query keeps only the path of the URLs the app passes and
        // prefixes Server.
        InterfaceUtils.Server = "http://127.0.0.1:" + server.port();
        UserData.Reload.ResetUserData();
        // Drops the previous test's session cookie from the shared CookieManager, so each test
        // also starts signed out on the server side.
        if (CookieHandler.getDefault() instanceof CookieManager) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
    }

    protected void login() {
        login("13800000001", "123456");
    }

    protected void login(String phone, String password) {
        ContentValues params = new ContentValues();
        params.put("phone", phone);
        params.put("password", password);
        // The same two requests as the login screen, run on the test thread. Each must succeed, or
        // the test fails with the server's message.
        ReturnValue retValue = InterfaceUtils.checkJSONObject(InterfaceUtils.Common_Query(RuntimeEnvironment.getApplication(),
                "https://cgi.bizapp.example/mobile/biz/user/login", params));
        assertFalse(retValue.Message, retValue.HasError);
        retValue = InterfaceUtils.User_Info(RuntimeEnvironment.getApplication());
        assertFalse(retValue.Message, retValue.HasError);
    }

    /** The intent an APPUtils route starts. */
    protected static Intent route(Consumer<Activity> to) {
        // A bare launched activity acts as the caller, so the route's startActivity call is
        // recorded by its shadow.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        to.accept(launcher);
        return shadowOf(launcher).getNextStartedActivity();
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** The screen started with the stand-in server holding its answers until {@code meanwhile} has run. */
    protected static <T extends Activity> ActivityController<T> openWhileLoading(Class<T> cls, Intent intent, Consumer<T> meanwhile) {
        ActivityController<T> c;
        // While the store's monitor is held, server handlers that lock the same store wait. The
        // screen is set up and meanwhile runs before any reply, and the idle() after the block
        // lets the held replies through.
        synchronized (server.store()) {
            c = Robolectric.buildActivity(cls, intent).setup();
            meanwhile.accept(c.get());
        }
        idle();
        return c;
    }

    /** The intent the activity started last, which must open the expected screen. */
    protected static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A missing intent fails with an exception; a different screen fails the assertion.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The fragment in a plain activity, resumed, its first load done. */
    protected <T extends Fragment> T host(T fragment) {
        hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow adds the fragment synchronously, so it is resumed with its host before idle
        // waits for its first load.
        hostController.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    /** What a pull does: the frame calls its handler's onRefreshBegin (its scroll animation would never end on a paused clock). */
    protected static void pull(View frame) {
        // The handler is a private field of PtrFrameLayout, read by reflection.
        PtrHandler handler = ReflectionHelpers.getField(frame, "mPtrHandler");
        handler.onRefreshBegin((PtrFrameLayout) frame);
        idle();
    }

    /** The list stops scrolling where it stands. */
    protected static void scrollStopped(AbsListView list) {
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    /** A fling to the list's last row. */
    protected static void scrollToEnd(AbsListView list) {
        // The fixed 480 by 800 measure and layout apply the selection, so the last rows are the
        // visible ones when the scroll listener runs.
        list.setSelection(list.getAdapter().getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        scrollStopped(list);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A camera app and the media store it writes through (both absent under Robolectric). */
    protected static void cameraDevice(Activity activity) {
        // Makes an ACTION_IMAGE_CAPTURE intent resolve to an activity and registers a provider
        // under the media store authority.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Only call does anything: it returns the given path as a file Uri under EXTRA_STREAM. Queries
     * return null, and writes change nothing.
     */
    public static class MediaProvider extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** AsyncTask's pool, on which AsyncTaskUtils runs the app's background work, counting the tasks not yet done. */
    private static final class CountingPool implements Executor {
        final Executor pool;
        final AtomicInteger running = new AtomicInteger();

        CountingPool(Executor pool) {
            this.pool = pool;
        }

        @Override
        public void execute(Runnable task) {
            // Counted before handing off, so idle never sees zero between submitting a task and
            // its start. The finally block decrements even when the task throws.
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        }
    }

    /** Runs background work and the main looper until both are quiet. */
    protected static void idle() {
        CountingPool pool = (CountingPool) AsyncTask.THREAD_POOL_EXECUTOR;
        // Casts the pool to CountingPool, so startServer must have run first.
        waitFor(() -> pool.running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second limit. Each round runs pending main-looper work, then sleeps 20 ms so
        // background threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
