/*
 * Covers the app's shell under Robolectric: switching tabs from the footer, the back key, logging
 * out, starting without a network, scanning codes with the camera, the header's message and share
 * buttons, changing the bound store and handling push messages. Tests that use main() log in and
 * open the main screen on a chosen page through the ToPage extra. Camera scans are faked by
 * encoding a code with ZXing into a preview frame and feeding it to the shadow camera's preview
 * callback.
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.UserData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area A: tabs, back key, logout, no network, header buttons, push. */
public class ShellTest extends AppTestBase {

    private ActivityController<Activity_Main_> main(int page) {
        login();
        // ToPage picks the tab the main screen opens on; the push test expects 1 for a
        // notification click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Main_.class).putExtra("ToPage", page);
        return open(Activity_Main_.class, intent);
    }

    @Test
    public void footerSwitchesTabsAndBackReturnsHomeThenExitsOnSecondPress() {
        Activity_Main_ activity = main(0).get();
        activity.findViewById(R.id.vFooter_Chat).performClick();
        idle();
        // The chat footer sets the shared page index to 2 and shows its list in place of the home
        // figures.
        assertEquals(2, UserData.Current.Main_PageIndex);
        assertTrue(activity.findViewById(R.id.lvList).isShown());
        assertFalse(activity.findViewById(R.id.txtOrder).isShown());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back from another tab first returns to the home tab without finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals(0, UserData.Current.Main_PageIndex);
        assertTrue(activity.findViewById(R.id.txtOrder).isShown());

        // On home, the first back only toasts a press-again hint; the next one finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出Dalveria Biz", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutAsksFirstThenEndsTheSessionAndOpensLogin() {
        Activity_Main_ activity = main(3).get();
        // On page 3 the header's reload button asks first, starting the prompt for result 1000.
        activity.findViewById(R.id.txtHeader_Reload).performClick();
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // An OK result from the prompt ends the session: login opens, UserData.Login is false, and
        // fetching the user info reports an error.
        shadowOf(activity).receiveResult(new Intent(activity, Dialog_Prompt.class), Activity.RESULT_OK, new Intent());
        idle();
        next(activity, Activity_Login.class);
        assertFalse(UserData.Login);
        assertTrue(com.dalveria.biz.utils.InterfaceUtils.User_Info(activity).HasError);
    }

    @Test
    public void startedOfflineTheNetworkDialogsRetryGoesOnToLoginOnceTheNetworkIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the init screen starts the network dialog instead of going on.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<Activity_Init> init = open(Activity_Init.class, new Intent());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Dialog_Network.class.getName(), intent.getComponent().getClassName());

        Dialog_Network dialog = Robolectric.buildActivity(Dialog_Network.class, intent).setup().get();
        // Retrying after the network is restored closes the dialog; the init screen carries on to
        // login only once it is resumed.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        dialog.findViewById(R.id.txtRetry).performClick();
        assertTrue(dialog.isFinishing());
        init.pause().resume();
        idle();
        next(init.get(), Activity_Login.class);
    }

    /** A preview frame showing the code. */
    private static byte[] frame(Camera camera, String content) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size.width, size.height);
        // A buffer of width × height × 3 / 2 bytes, the size of a YUV 4:2:0 frame, e.g. 460800 for
        // 640 × 480; only the first width × height bytes, the luminance plane, are written, dark
        // modules as 0 and light as 255, and the rest stays 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scannedMemberCodeOpensTheMemberOnce_anInvalidCodeIsToldOnce() throws Exception {
        Activity_Main_ activity = main(0).get();
        activity.findViewById(R.id.txtHeader_QRCode).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        next(activity, Activity_Capture.class);
        Activity_Capture capture = Robolectric.buildActivity(Activity_Capture.class, intent).setup().get();

        // mCamera is private, so reflection reads the camera the capture screen opened in order to
        // reach its shadow.
        Field field = Activity_Capture.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        // Counting toasts shows that the same invalid code fed twice is told once, and the screen
        // stays open to keep scanning.
        int toasts = ShadowToast.shownToastCount();
        byte[] invalid = frame(camera, "hello");
        shadowOf(camera).invokePreviewCallback(invalid);
        shadowOf(camera).invokePreviewCallback(invalid);
        assertEquals("无效的二维码", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(capture.isFinishing());

        // A member code fed twice opens the member screen only once, and the capture screen then
        // finishes.
        byte[] member = frame(camera, "#USERINFO#3#");
        shadowOf(camera).invokePreviewCallback(member);
        shadowOf(camera).invokePreviewCallback(member);
        next(capture, Activity_UserInfo_.class);
        assertNull(shadowOf(capture).getNextStartedActivity());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void unknownCodeIsToldAndScanningGoesOn() {
        Activity_Capture capture = Robolectric.buildActivity(Activity_Capture.class).setup().get();
        // Text without the #tag#id# form returns false; a tagged code with an unknown tag returns
        // true and is told with a toast.
        assertFalse(APPUtils.QRCode_Result(capture, "hello"));
        assertTrue(APPUtils.QRCode_Result(capture, "#NOPE#1#"));
        assertEquals("无效的二维码格式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headerMessageAndShareOpenTheirScreens() {
        Activity_Main_ activity = main(0).get();
        // The share button shows on the home page; the message button opens a conversation list
        // with more than one entry after loading.
        assertTrue(activity.findViewById(R.id.txtHeader_Share).isShown());
        activity.findViewById(R.id.rlHeader_Message).performClick();
        Intent list = next(activity, Activity_ConversationList_.class);
        Activity_ConversationList_ conversations = Robolectric.buildActivity(Activity_ConversationList_.class, list).setup().get();
        idle();
        assertTrue(((ListView) conversations.findViewById(R.id.lvList)).getCount() > 1);

        activity.findViewById(R.id.txtHeader_Share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share dialog starts a chooser whose wrapped intent carries text containing the app
        // name.
        Dialog_Share dialog = Robolectric.buildActivity(Dialog_Share.class, share).setup().get();
        Intent chooser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Dalveria Biz"));
    }

    @Test
    public void changeStoreBindsThePickedStoreAndHomeAndStoreShowIt() {
        ActivityController<Activity_Main_> controller = main(0);
        Activity_Main_ activity = controller.get();
        // The first store's month orders are 42; fragment 1 of the manager is the store page
        // showing its name.
        activity.findViewById(R.id.txtNavMonth).performClick();
        assertEquals("42", text(activity, R.id.txtOrder));
        activity.findViewById(R.id.vFooter_User).performClick();
        idle();
        View store = activity.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals("达维利亚总店", text(store, R.id.txtStoreName));

        // The bound-store dialog lists 2 stores; checking the second binds it at once, sets
        // UserData.Store_ID to 2 and closes.
        store.findViewById(R.id.txtHeader_ChangeStore).performClick();
        Intent intent = next(activity, Dialog_BoundStore.class);
        Dialog_BoundStore dialog = Robolectric.buildActivity(Dialog_BoundStore.class, intent).setup().get();
        idle();
        ListView stores = (ListView) dialog.findViewById(R.id.lvBoundStoreList);
        assertEquals(2, stores.getAdapter().getCount());
        CheckBox east = (CheckBox) stores.getAdapter().getView(1, null, stores);
        assertTrue(east.getText().toString().startsWith("达维利亚东区店"));
        east.setChecked(true);
        idle();
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, UserData.Store_ID);
        assertTrue(dialog.isFinishing());

        // Resuming main refreshes the store view held from before, and the home month tab then
        // shows the second store's 12 orders and 4275.
        controller.pause().resume();
        idle();
        assertEquals("达维利亚东区店", text(store, R.id.txtStoreName));
        activity.findViewById(R.id.vFooter_Home).performClick();
        idle();
        activity.findViewById(R.id.txtNavMonth).performClick();
        assertEquals("12", text(activity, R.id.txtOrder));
        assertEquals("4275", text(activity, R.id.txtAmount));
    }

    @Test
    public void pushClickOpensMainOnPageOneAndCustomMessageIsToasted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A message whose body has a custom field: clicking its notification opens main on page 1,
        // and handled as a custom message its text is toasted.
        UMessage message = new UMessage(new JSONObject().put("body", new JSONObject().put("custom", "新订单到店")));
        PushAgent.getInstance(app).getNotificationClickHandler().launchApp(app, message);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_Main_.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("ToPage", 0));

        PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, message);
        idle();
        assertEquals("新订单到店", ShadowToast.getTextOfLatestToast());

        app.getApplicationInfo().icon = R.drawable.icon_001; // the app's icon, which the push SDK takes for the small icon
        // With builder_id 1, the notification built for a titled message must carry that icon.
        UMessage custom = new UMessage(new JSONObject().put("body", new JSONObject().put("title", "新订单").put("builder_id", 1)));
        android.app.Notification shown = PushAgent.getInstance(app).getMessageHandler().getNotification(app, custom);
        assertEquals(R.drawable.icon_001, shown.icon);
    }
}
