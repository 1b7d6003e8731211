/*
 * Walks the app's start under Robolectric: the launcher hands over to the login screen, a correct
 * sign-in leads to the main screen, and its Home tab shows a positive order count. Screens are
 * chained by building each activity from the Intent the previous one started. The signed-in user,
 * the location and the server address sit in static fields of UserData and InterfaceUtils, which
 * the tests read and set directly, so values carry over between calls.
 */
package com.dalveria.biz;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;

import koc.common.utils.ReturnValue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: launcher, login screen, main screen with the Home tab's figures. */
public class StartTest extends AppTestBase {

    /**
     * Builds the login screen from the Intent that next() returns for Activity_Init after idle(),
     * so the test follows the launcher's own hand-off instead of opening Activity_Login directly.
     */
    private Activity_Login loginScreen() {
        Activity_Init init = Robolectric.buildActivity(Activity_Init.class).setup().get();
        idle();
        Intent next = next(init, Activity_Login.class);
        return Robolectric.buildActivity(Activity_Login.class, next).setup().get();
    }

    /**
     * Callers assert only after the idle() at the end, so they see the outcome of the login click.
     */
    private void signIn(Activity_Login login, String phone, String password) {
        ((EditText) login.findViewById(R.id.etPhone)).setText(phone);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.txtLogin).performClick();
        idle();
    }

    @Test
    public void startSignsInAndShowsHomeFigures() {
        Activity_Login login = loginScreen();
        signIn(login, "13800000001", "123456");
        Intent main = next(login, Activity_Main_.class);
        // Login must both start Activity_Main_ and fill UserData.RealName from the reply.
        assertEquals("王建国", UserData.RealName);

        Activity_Main_ activity = Robolectric.buildActivity(Activity_Main_.class, main).setup().get();
        idle();
        TextView orders = (TextView) activity.findViewById(R.id.txtOrder);
        assertTrue(orders.isShown());
        // The order count must be a positive integer with no leading zero: "12" passes, "0" and
        // "012" fail.
        assertTrue(orders.getText().toString().matches("[1-9][0-9]*"));
    }

    @Test
    public void startTakesTheLastNetworkLocationWhenGpsIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off and only the network provider has a last-known fix, so onCreate can only get
        // the expected coordinates from that provider.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(23.13);
        here.setLongitude(113.32);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // Reset first so the assertion cannot pass on a latitude left in the static by an earlier
        // test.
        UserData.Latitude = 0;
        app.onCreate();
        assertEquals(23.13, UserData.Latitude, 0);
        assertEquals(113.32, UserData.Longitude, 0);
    }

    @Test
    public void wrongPasswordIsRefusedOnTheLoginScreen() {
        Activity_Login login = loginScreen();
        signIn(login, "13800000001", "000000");
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        // A refused login must start no activity and leave the user on this screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusalsAndAnUnreachableServerBecomeErrors() {
        // No login happens in this test, so the user-info call must come back as an error and
        // leave UserData.Login false.
        ReturnValue retValue = InterfaceUtils.User_Info(RuntimeEnvironment.getApplication());
        assertTrue(retValue.HasError);
        assertEquals("请先登录", retValue.Message);
        assertFalse(UserData.Login);

        // Nothing listens on port 1 of the loopback address, so the request fails to connect and
        // must surface as the network-failure message.
        InterfaceUtils.Server = "http://127.0.0.1:1";
        retValue = InterfaceUtils.User_Info(RuntimeEnvironment.getApplication());
        assertEquals("网络连接失败", retValue.Message);
    }

    @Test
    public void emptyPasswordIsToldWithoutAsking() {
        Activity_Login login = loginScreen();
        signIn(login, "13800000001", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
    }
}
