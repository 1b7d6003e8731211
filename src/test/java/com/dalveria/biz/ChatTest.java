/*
 * Chat and to-do message tests against the API server and the IM client library. Each test signs
 * in and opens the main screen on a chosen tab. Other clients then send messages, and the test
 * checks list counts, row texts, unread badges and what is sent, received or refused. Helpers open
 * screens, find rows by conversation name, record voice and write pictures. Every step that starts
 * server or IM work is followed by idle() so assertions see settled state.
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.UserData;
import com.leancloud.ChatManager;
import com.leancloud.ProviderPathUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area E: to-do messages (Find tab) and chat. */
public class ChatTest extends AppTestBase {
    /**
     * Conversation ids in the server's seeded data; STAFF is opened below as a group chat.
     */
    private static final String CHEN = "56ee1b3a7db2a2005a1c0001", LIU = "56ee1b3a7db2a2005a1c0002", STAFF = "56ee1b3a7db2a2005a1c0004";
    /**
     * Kept so a test can drive the main screen's lifecycle after main() returns.
     */
    private ActivityController<Activity_Main_> mainController;

    @Before
    public void clearChat() {
        // Handlers and read counts live in static ChatManager state, so they are cleared before
        // each test. login follows because the base class reset the user.
        ChatManager.setActivityMessageHandler(null);
        ChatManager.setUnReadMessagelistener(null);
        ChatManager.getInstance().getReadCountList().clear();
        login();
    }

    private Activity_Main_ main(int page) {
        // ToPage picks the tab the screen opens on; with 2 it shows the conversation list lvList.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Main_.class).putExtra("ToPage", page);
        mainController = Robolectric.buildActivity(Activity_Main_.class, intent).setup();
        idle();
        return mainController.get();
    }

    /** Another app (a member's or an employee's) sends a text into a conversation. */
    private static void send(String clientId, String conversationId, String text) {
        deliver(clientId, conversationId, text);
        idle();
    }

    /** As send(), but the text reaches this app's handlers only at the next idle(). */
    private static void deliver(String clientId, String conversationId, String text) {
        // The client is opened, sends through the named conversation and closes again, acting as a
        // user other than the signed-in app.
        AVIMClient client = AVIMClient.getInstance(clientId);
        client.open(null);
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        client.getConversation(conversationId).sendMessage(message, null);
        client.close(null);
    }

    /** Opens a chat screen while the stand-in holds back its conversation info: a text arrives and one is sent meanwhile, which stays in the box. */
    private static <T extends Activity> T openBeforeItsConversation(Class<T> cls, Intent intent, String clientId, String conversationId, String incoming, String typed) {
        // Both the incoming text and the tap on send happen inside openWhileLoading, so they reach
        // the screen before its conversation is known. The typed text must remain in the box
        // afterwards.
        T chat = openWhileLoading(cls, intent, a -> {
            deliver(clientId, conversationId, incoming);
            ((EditText) a.findViewById(R.id.etTextMessage)).setText(typed);
            a.findViewById(R.id.txtTextSend).performClick();
        }).get();
        assertEquals(typed, text(chat.getWindow().getDecorView(), R.id.etTextMessage));
        return chat;
    }

    /** The on-screen row of the conversation named so (scrolled into view). */
    private static View row(ListView list, String name) {
        // Rows are matched by the Name field of their JSON items. setSelection scrolls the row
        // into view, and its child index is its position minus the first visible position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof JSONObject && name.equals(((JSONObject) item).optString("Name"))) {
                list.setSelection(i);
                idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String lastText(ListView list) {
        // Throws if the last item is not a text message.
        return ((AVIMTextMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getText();
    }

    private static View rowAt(ListView list, int position) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Switches to voice and holds the record button for the given time. */
    private static void record(Activity chat, long millis) {
        chat.findViewById(R.id.imgVioceSend).performClick();
        idle();
        View record = chat.findViewById(R.id.btnVoiceSend);
        // Down and up are sent with real time slept in between, so the press lasts about millis.
        // The tests use 300 ms, which is refused as too short, and 2000 ms, which sends.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        SystemClock.sleep(millis);
        record.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private static void picture(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // A 64 by 48 PNG gives the image paths a real file to read.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void findTabListsToDoMessagesLoadsMoreAndOpensOne() {
        Activity_Main_ activity = main(0);
        activity.findViewById(R.id.vFooter_Find).performClick();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.lvBacklogList);
        assertEquals(20, list.getAdapter().getCount());

        // An idle scroll at the top and a pull both leave 20 rows, so the pull reloads the first
        // page instead of adding to it.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        pull((View) list.getParent());
        assertEquals(20, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("提现申请已受理", text(first, R.id.txtTitle));
        assertEquals("2016-03-24 14:41:00", text(first, R.id.txtTime));

        // Stopping again after the pull's layout loads the next page, making 24 rows; the last row
        // carries the earliest time.
        scrollStopped(list);
        assertEquals(24, list.getAdapter().getCount());
        assertEquals("2016-03-01 09:00:00", text(list.getChildAt(23), R.id.txtTime));

        // Tapping a row's content opens the detail screen for that message.
        first.findViewById(R.id.vContent).performClick();
        Activity_BacklogInfo_ info = Robolectric.buildActivity(Activity_BacklogInfo_.class, next(activity, Activity_BacklogInfo_.class)).setup().get();
        idle();
        assertEquals("提现申请已受理", text(info.getWindow().getDecorView(), R.id.txtMessageTitle));
        assertEquals("您的提现申请已受理，预计 1-3 个工作日到账。", text(info.getWindow().getDecorView(), R.id.txtMessageContent));

        // A full stop and restart cycle must neither reload nor reset the list.
        mainController.pause().stop().restart().start().resume();
        idle();
        assertEquals(24, list.getAdapter().getCount());
        assertEquals("提现申请已受理", text(list.getChildAt(0), R.id.txtTitle));

        // After the server's table is emptied, a pull must show no rows, and the list's height
        // must end at 0.
        JSONArray messages = server.store().table("todo_messages");
        while (messages.length() > 0) messages.remove(0);
        pull((View) list.getParent());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, list.getLayoutParams().height); // not -1, which would be match_parent
    }

    @Test
    public void chatListsShowUnreadCountsFromOtherAppsAndClearThemOnOpen() {
        Activity_Main_ activity = main(2);
        ListView list = (ListView) activity.findViewById(R.id.lvList);
        // The default user sees six conversations, and the chosen row starts with no unread badge.
        assertEquals(6, list.getAdapter().getCount());
        View row = row(list, "刘芳");
        assertEquals("03-23 09:12", text(row, R.id.txtTime));
        assertEquals("王建国:您的车已经洗好了", text(row, R.id.txtContent));
        assertFalse(row.findViewById(R.id.txtUnReadCount).isShown());

        // Two texts from another client raise that row's badge to 2.
        send("MEMBER_2", LIU, "我到店了");
        send("MEMBER_2", LIU, "在吗");
        assertEquals("2", text(row(list, "刘芳"), R.id.txtUnReadCount));

        // The full conversation page shows the same badge. Tapping the row hides the badge,
        // removes the conversation from the unread map and opens the chat with its id as Objectid.
        APPUtils.ConversationList_To(activity);
        Activity_ConversationList_ page = Robolectric.buildActivity(Activity_ConversationList_.class, next(activity, Activity_ConversationList_.class)).setup().get();
        idle();
        ListView pageList = (ListView) page.findViewById(R.id.lvList);
        row = row(pageList, "刘芳");
        assertEquals("2", text(row, R.id.txtUnReadCount));
        row.findViewById(R.id.linConversationTo).performClick();
        assertFalse(row.findViewById(R.id.txtUnReadCount).isShown());
        assertFalse(ChatManager.getInstance().getReadCountList().containsKey(LIU));
        Intent chat = next(page, Activity_ConvesationInfo_.class);
        assertEquals(LIU, chat.getStringExtra("Objectid"));

        // Messages arriving after the chat was left count as unread again without adding rows.
        deliver("MEMBER_2", LIU, "车钥匙放前台了");
        deliver("MEMBER_2", LIU, "谢谢");
        idle();
        assertEquals(6, pageList.getAdapter().getCount());
        assertEquals("2", text(row(pageList, "刘芳"), R.id.txtUnReadCount));
    }

    @Test
    public void oneToOneChatShowsHistoryOlderHistoryReceivesAndSendsText() {
        // 17 texts before the app opens plus one during opening make 18. The chat shows the newest
        // 15, with the 18th last.
        for (int i = 1; i <= 17; i++) send("MEMBER_1", CHEN, "消息" + i);
        Activity_Main_ activity = main(2);
        ListView chats = (ListView) activity.findViewById(R.id.lvList);
        row(chats, "陈志强").findViewById(R.id.linConversationTo).performClick();
        Activity_ConvesationInfo_ chat = openBeforeItsConversation(Activity_ConvesationInfo_.class, next(activity, Activity_ConvesationInfo_.class),
                "MEMBER_1", CHEN, "消息18", "好的");
        ((EditText) chat.findViewById(R.id.etTextMessage)).setText("");
        assertEquals("陈志强", chat.mHeader.txtHeader_Title.getText().toString());
        ListView list = (ListView) chat.findViewById(R.id.listview);
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("消息18", lastText(list));

        // Reaching the top loads older history. The count is at least 18, and the first text sits
        // 18 from the end because nothing newer has arrived.
        list.setSelection(0);
        idle();
        scrollStopped(list);
        int count = list.getAdapter().getCount();
        assertTrue(count >= 18);
        assertEquals("消息1", ((AVIMTextMessage) list.getAdapter().getItem(count - 18)).getText());

        // A live incoming text appends one row.
        send("MEMBER_1", CHEN, "我到店了");
        assertEquals(count + 1, list.getAdapter().getCount());
        assertEquals("我到店了", lastText(list));

        // Sending with an empty box adds nothing.
        chat.findViewById(R.id.txtTextSend).performClick();
        idle();
        assertEquals(count + 1, list.getAdapter().getCount());
        ((EditText) chat.findViewById(R.id.etTextMessage)).setText("好的，马上来");
        chat.findViewById(R.id.txtTextSend).performClick();
        idle();
        assertEquals(count + 2, list.getAdapter().getCount());
        assertEquals("好的，马上来", lastText(list));
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.etTextMessage));

        // After a pull, the conversation row previews the last sent text, prefixed with the
        // sender's name.
        pull(activity.findViewById(R.id.ptrPullToRefresh));
        assertEquals("王建国:好的，马上来", text(row(chats, "陈志强"), R.id.txtContent));

        // With the IM client closed, a send fails. The screen stays open, no row is added and the
        // text stays in the box.
        Activity_Main.getIMClient().close(null);
        ((EditText) chat.findViewById(R.id.etTextMessage)).setText("稍等");
        chat.findViewById(R.id.txtTextSend).performClick();
        idle();
        assertFalse(chat.isFinishing());
        assertEquals(count + 2, list.getAdapter().getCount());
        assertEquals("稍等", text(chat.getWindow().getDecorView(), R.id.etTextMessage));
    }

    @Test
    public void memberChatSendsVoiceGalleryImageCameraPhotoAndLocationAndOpensThem() throws Exception {
        Activity_Main_ activity = main(0);
        // Routes from member 5's info page to a one-to-one chat, which starts empty; the member id
        // is kept as a view tag.
        APPUtils.MemberInfo_To(activity, "5");
        Activity_UserInfo_ member = Robolectric.buildActivity(Activity_UserInfo_.class, next(activity, Activity_UserInfo_.class)).setup().get();
        idle();
        member.findViewById(R.id.txtChat).performClick();
        Intent route = next(member, Activity_ConvesationInfo_.class);
        Activity_ConvesationInfo_ chat = Robolectric.buildActivity(Activity_ConvesationInfo_.class, route).setup().get();
        idle();
        assertEquals("周杰", chat.mHeader.txtHeader_Title.getText().toString());
        assertEquals("5", chat.findViewById(R.id.txtChatTypeCount2).getTag());
        ListView list = (ListView) chat.findViewById(R.id.listview);
        assertEquals(0, list.getAdapter().getCount());

        // A two-second recording sends one audio message as row 0.
        record(chat, 2000);
        assertTrue(list.getAdapter().getItem(0) instanceof AVIMAudioMessage);
        assertTrue(rowAt(list, 0).findViewById(R.id.chat_send_audio).isShown());

        File gallery = new File(chat.getCacheDir(), "gallery.png");
        picture(gallery);
        chat.findViewById(R.id.btnImageSend).performClick();
        chat.findViewById(R.id.txtAddImageBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        // The gallery pick uses request code 1112 and returns a file Uri.
        assertEquals(1112, request.requestCode);
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        idle();

        // The camera capture uses 1113. The test writes the photo where EXTRA_OUTPUT points before
        // reporting success, after which rows 1 and 2 are images.
        cameraDevice(chat);
        chat.findViewById(R.id.btnImageSend).performClick();
        chat.findViewById(R.id.txtAddCameraBtn).performClick();
        request = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1113, request.requestCode);
        picture(new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(list.getAdapter().getItem(1) instanceof AVIMImageMessage);
        assertTrue(list.getAdapter().getItem(2) instanceof AVIMImageMessage);

        // The location uses the stored coordinates and the typed address. Confirming finishes the
        // location screen, and its result passed back adds row 3.
        UserData.Latitude = 31.230416;
        UserData.Longitude = 121.473701;
        chat.findViewById(R.id.btnImageSend).performClick();
        chat.findViewById(R.id.txtAddLocationBtn).performClick();
        request = shadowOf(chat).getNextStartedActivityForResult();
        Activity_ChatLocation where = Robolectric.buildActivity(Activity_ChatLocation.class, request.intent).setup().get();
        idle();
        ((EditText) where.findViewById(R.id.etLocationAddress)).setText("上海市黄浦区人民大道200号");
        where.findViewById(R.id.txtHeader_Enter).performClick();
        assertTrue(where.isFinishing());
        shadowOf(chat).receiveResult(request.intent, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());
        idle();
        assertEquals(4, list.getAdapter().getCount());
        View location = rowAt(list, 3);
        assertEquals("上海市黄浦区人民大道200号", text(location, R.id.txt_send_txtLocation));

        // Tapping the sent image opens the browser on a local file that exists. Tapping the
        // location opens a screen showing the stored coordinates.
        rowAt(list, 2).findViewById(R.id.chat_send_image).performClick();
        Intent image = next(chat, Activity_ImageBrowser.class);
        assertTrue(new File(image.getStringExtra("path")).exists());
        rowAt(list, 3).findViewById(R.id.chat_send_location).performClick();
        where = Robolectric.buildActivity(Activity_ChatLocation.class, next(chat, Activity_ChatLocation.class)).setup().get();
        assertTrue(text(where.getWindow().getDecorView(), R.id.txtLocationPoint).contains("纬度 31.230416, 经度 121.473701"));

        // Reopening the same route shows the four sent messages again from history.
        chat = Robolectric.buildActivity(Activity_ConvesationInfo_.class, route).setup().get();
        idle();
        assertEquals(4, ((ListView) chat.findViewById(R.id.listview)).getAdapter().getCount());

        // A downloads document with a non-numeric id resolves to no path, and picking it must not
        // close the chat.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        Uri download = DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "msf:18");
        assertNull(ProviderPathUtils.getPath(chat, download));
        chat.findViewById(R.id.btnImageSend).performClick();
        chat.findViewById(R.id.txtAddImageBtn).performClick();
        request = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(download));
        idle();
        assertFalse(chat.isFinishing());
    }

    @Test
    public void groupChatShowsSendersPagesOlderHistorySendsAndListsAllMembers() {
        // 21 texts before opening plus one during opening make 22. The group shows the newest 20,
        // with sender names on received rows.
        for (int i = 1; i <= 21; i++) send("EMPLOYEE_2", STAFF, "通知" + i);
        Activity_Main_ activity = main(2);
        row((ListView) activity.findViewById(R.id.lvList), "达维利亚总店员工群").findViewById(R.id.linConversationTo).performClick();
        Activity_ConvesationGroupChat_ chat = openBeforeItsConversation(Activity_ConvesationGroupChat_.class, next(activity, Activity_ConvesationGroupChat_.class),
                "EMPLOYEE_2", STAFF, "通知22", "收到");
        assertEquals("达维利亚总店员工群", chat.mHeader.txtHeader_Title.getText().toString());
        ListView list = (ListView) chat.findViewById(R.id.listview);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("通知22", lastText(list));
        assertEquals("李明", text(rowAt(list, 19), R.id.chat_from_name));

        // Reaching the top loads older history, and the first notice sits 22 from the end.
        list.setSelection(0);
        idle();
        scrollStopped(list);
        int count = list.getAdapter().getCount();
        assertTrue(count >= 22);
        assertEquals("通知1", ((AVIMTextMessage) list.getAdapter().getItem(count - 22)).getText());

        ((EditText) chat.findViewById(R.id.etTextMessage)).setText("收到");
        chat.findViewById(R.id.txtTextSend).performClick();
        idle();
        assertEquals("收到", lastText(list));
        // The own row at index count shows the signed-in user's name.
        assertEquals("王建国", text(rowAt(list, count), R.id.chat_send_name));

        // The group settings grid has three cells, the third showing the default image.
        chat.findViewById(R.id.txtGroupSet).performClick();
        Activity_ChatGroupSet_ members = Robolectric.buildActivity(Activity_ChatGroupSet_.class, next(chat, Activity_ChatGroupSet_.class)).setup().get();
        idle();
        GridView grid = (GridView) members.findViewById(R.id.GVPhotoList);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("王建国", text(grid.getChildAt(0), R.id.txtEmployeeName));
        assertEquals("李明", text(grid.getChildAt(1), R.id.txtEmployeeName));
        assertTrue(grid.getChildAt(2).findViewById(R.id.imgEmployeeDefa).isShown());

        // An offline send shows the reconnecting toast. The list keeps only the one earlier sent
        // row, and the text stays in the box.
        Activity_Main.getIMClient().close(null);
        ((EditText) chat.findViewById(R.id.etTextMessage)).setText("稍等");
        chat.findViewById(R.id.txtTextSend).performClick();
        idle();
        assertEquals("聊天室已掉线,正在尝试重新连接...", ShadowToast.getTextOfLatestToast());
        assertFalse(chat.isFinishing());
        assertEquals(count + 1, list.getAdapter().getCount());
        assertEquals("稍等", text(chat.getWindow().getDecorView(), R.id.etTextMessage));
    }

    @Test
    public void tooShortVoiceAndLocationWithoutAddressAreNotSent() {
        Activity_Main_ activity = main(0);
        APPUtils.ConversationInfo_To(activity, 2, "6");
        Activity_ConvesationInfo_ chat = Robolectric.buildActivity(Activity_ConvesationInfo_.class, next(activity, Activity_ConvesationInfo_.class)).setup().get();
        idle();
        // 300 ms is under the minimum recording time, so nothing is sent.
        record(chat, 300);
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());

        // With zero coordinates and no address typed, confirming the location shows a toast and
        // sends nothing.
        UserData.Latitude = 0;
        UserData.Longitude = 0;
        chat.findViewById(R.id.btnImageSend).performClick();
        chat.findViewById(R.id.txtAddLocationBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        Activity_ChatLocation where = Robolectric.buildActivity(Activity_ChatLocation.class, request.intent).setup().get();
        idle();
        where.findViewById(R.id.txtHeader_Enter).performClick();
        shadowOf(chat).receiveResult(request.intent, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());
        idle();
        assertEquals("无法获取到您的位置信息！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) chat.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void employeeSeesOnlyOwnConversationsAndUnknownOnesAreRefused() {
        // Another employee account sees only its two conversations.
        login("13800000003", "123456");
        Activity_Main_ activity = main(2);
        ListView list = (ListView) activity.findViewById(R.id.lvList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("郑浩", text(row(list, "郑浩"), R.id.txtName));

        // Opening the staff group, or member id 99, as this employee shows an error toast and
        // finishes the screen.
        APPUtils.ConversationGroup_To(activity, 1, STAFF);
        Activity_ConvesationGroupChat_ group = Robolectric.buildActivity(Activity_ConvesationGroupChat_.class, next(activity, Activity_ConvesationGroupChat_.class)).setup().get();
        idle();
        assertEquals("会话不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(group.isFinishing());

        APPUtils.ConversationInfo_To(activity, 2, "99");
        Activity_ConvesationInfo_ chat = Robolectric.buildActivity(Activity_ConvesationInfo_.class, next(activity, Activity_ConvesationInfo_.class)).setup().get();
        idle();
        assertEquals("会员不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.isFinishing());
    }
}
