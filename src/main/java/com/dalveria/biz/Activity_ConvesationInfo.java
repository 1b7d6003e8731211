/*
 * Chat screen for one instant-messaging conversation, identified by the "Type" and "Objectid"
 * intent extras. initView sets up caches, the list adapter and a live-message handler. Each
 * onResume runs PageInit, which fetches the conversation's details from the app server on a
 * background task, fills the title and member list, resolves the AVIMConversation by its ObjectID
 * and loads the newest page of messages. Scrolling to the top pages in older history. Text, voice,
 * image and location sends all end in sendMsg, which adds a message to the list only after the
 * server confirms it. The isLoadingMessages flag allows one history query at a time.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMLocationMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;
import com.leancloud.ChatManager;
import com.leancloud.LeancloudImageUtils;
import com.leancloud.LeancloudPhotoUtils;
import com.leancloud.PlayButton;
import com.leancloud.ProviderPathUtils;
import com.leancloud.RecordButton;
import com.shenglian.utils.cache.FileCache;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.AndroidBug5497Workaround;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.convesationinfo)
public class Activity_ConvesationInfo extends ActivityBase {

    /**
     * These three values are matched against the "Type" field of the server's conversation data in
     * the PageInit callback; only type 3 hides the chat-type row.
     */
    public static final int CONVERSATION_TYPE_CONVER = 1;
    public static final int CONVERSATION_TYPE_USER = 2;
    public static final int CONVERSATION_TYPE_ENGINEER = 3;

    /**
     * Messages fetched per query, for both the first load and each older page. loadOldMessages
     * also uses it as a threshold: a list shorter than this is taken to be the whole history.
     */
    static final int PAGE_SIZE = 15;
    static final int PAGE_SIZE_MAX = 100;
    /**
     * Created in initView, so it stays null when the screen finishes early for missing extras.
     */
    MessageAdapter adapter;
    @ViewById
    View btnImageSend, linBottomImageMore, linChatType, vChatType,
            txtAddImageBtn, txtAddCameraBtn, txtAddLocationBtn,
            txtTextSend, txtChatTypeCount1, txtChatTypeCount2;
    @ViewById
    ListView listview;
    @ViewById
    ImageView imgVioceSend;
    @ViewById
    RecordButton btnVoiceSend;
    @ViewById
    EditText etTextMessage;
    /**
     * Wraps the adapter. onResume hands it to ChatManager and onPause clears it, so live messages
     * reach this list only while the screen is in front.
     */
    private ChatHandler handler;
    /**
     * Null until the PageInit callback resolves it from the server's ObjectID; the text and voice
     * send paths check it before sending.
     */
    private AVIMConversation conversation;
    private InputMethodManager imeManager;
    /**
     * Assigned on the background thread from the response's "data" object, then read on the UI
     * thread in the callback.
     */
    private JSONObject mConversationInfo;// 对话信息
    /**
     * The "Members" array. Each entry supplies Role and ID for the profile link, and ClientID and
     * Photo for message avatars.
     */
    private JSONArray mParticipantsList;
    /**
     * The other party's avatar, drawn on every incoming-message row when that row is first
     * inflated.
     */
    private String strChatPhoto;// 对方头像
    /**
     * Set before each history query and cleared in its callback, whether the query succeeds or
     * fails, so overlapping scroll events cannot start a second query.
     */
    private AtomicBoolean isLoadingMessages = new AtomicBoolean(false);
    /**
     * Filled from the intent extras in initView; -1 or an empty id makes the screen finish.
     */
    private int intType = -1;
    private String strObjectId = "";
    /**
     * True until the first history load ends, so only the first PageInit shows and hides the
     * header loading indicator; later resumes reload silently.
     */
    private boolean isFirst = true;

    /**
     * Sent voice and image files are renamed to their message id inside these folders, so the
     * adapter can find a local copy from the id alone.
     */
    private String vioceCacheDir = new FileCache(thisContext).getCacheDir() + "vioce/";
    private String imageCacheDir = new FileCache(thisContext).getCacheDir() + "image/";

    /**
     * Output path passed to APPUtils.SystemCamera_To; request 1113 sends whatever file is found at
     * this path.
     */
    private String localImagePath = "";

    /**
     * Mirrors whether linBottomImageMore is visible; showBottomLayout and hideBottomLayout keep
     * the two in step.
     */
    private boolean boolBottomMoreIsShow = false;
    /**
     * Cleared when the image or location viewer opens, so the reload on return skips replacing the
     * list and keeps the scroll position; it is set back to true after that one skipped load.
     */
    private boolean isScrollToLast = true;

    @Click(R.id.txtTextSend)
    void SendTextMessage() {
        String strMassage = etTextMessage.getText().toString();
        // Nothing is sent while the box is empty or the conversation is unresolved. The box is
        // cleared by finishSend only after the send succeeds.
        if (!TextUtils.isEmpty(strMassage) && conversation != null) {
            sendText(strMassage);
        }
    }

    @Click(R.id.imgVioceSend)
    void SendVioceMessage() {
        // Switches between typing and the hold-to-record button. The icon always shows the mode a
        // tap would switch to, and the keyboard is shown or hidden to match.
        hideBottomLayout();
        if (btnVoiceSend.getVisibility() == View.VISIBLE) {
            imgVioceSend.setImageResource(R.drawable.chat_icon_voice);
            etTextMessage.setVisibility(View.VISIBLE);
            etTextMessage.requestFocus();
            btnVoiceSend.setVisibility(View.GONE);
            SoftInputFromWindowChanged(true);
        } else {
            imgVioceSend.setImageResource(R.drawable.chat_icon_keyborad);
            etTextMessage.setVisibility(View.GONE);
            btnVoiceSend.setVisibility(View.VISIBLE);
            SoftInputFromWindowChanged(false);
        }
    }

    @Click(R.id.btnImageSend)
    void showBottomMore() {
        // Closing the panel returns focus and the keyboard to the text box. Opening it forces text
        // mode and hides the keyboard so the panel is not covered.
        if (boolBottomMoreIsShow) {
            etTextMessage.requestFocus();
            SoftInputFromWindowChanged(true);
            hideBottomLayout();
        } else {
            imgVioceSend.setImageResource(R.drawable.chat_icon_voice);
            etTextMessage.setVisibility(View.VISIBLE);
            btnVoiceSend.setVisibility(View.GONE);
            SoftInputFromWindowChanged(false);
            showBottomLayout();
        }
    }

    @Click({R.id.txtChatTypeCount1, R.id.txtChatTypeCount2})
    void TopTo(View v) {
        // The first view dials the conversation's "Phone". The second opens the member whose ID
        // PageInit stored as its tag; while untagged, tapping it does nothing.
        switch (v.getId()) {
            case R.id.txtChatTypeCount1:
                if (mConversationInfo != null) {
                    APPUtils.CallPhone(thisContext, mConversationInfo.optString("Phone"));
                }
                break;
            case R.id.txtChatTypeCount2:
                String userId = (String) v.getTag();
                if (!TextUtils.isEmpty(userId)) {
                    APPUtils.MemberInfo_To(thisActivity, userId);
                }
                break;
        }
    }

    @Click({R.id.etTextMessage, R.id.txtAddImageBtn, R.id.txtAddCameraBtn, R.id.txtAddLocationBtn})
    void BottomTo(View v) {
        // A tap on etTextMessage matches no case but still falls through to hideBottomLayout, so
        // touching the text box closes the panel.
        switch (v.getId()) {
            case R.id.txtAddImageBtn:
                APPUtils.SystemPhoto_To(thisActivity);
                break;
            case R.id.txtAddCameraBtn:
                APPUtils.SystemCamera_To(thisActivity, localImagePath);
                break;
            case R.id.txtAddLocationBtn:
                Activity_ChatLocation.startToSelectLocationForResult(this, 1114);
                break;
        }
        hideBottomLayout();
    }

    @AfterViews
    void initView() {
        Init();
        // The layout workaround is applied only from API 19 up.
        if (Build.VERSION.SDK_INT >= 19) {
            AndroidBug5497Workaround.assistActivity(thisActivity);
        }
        intType = getIntent().getIntExtra("Type", -1);
        strObjectId = getIntent().getStringExtra("Objectid");
        // Both extras are required; without either one the screen closes before any view is wired.
        if (intType < 0 || TextUtils.isEmpty(strObjectId)) {
            finish();
        } else {
            etTextMessage.addTextChangedListener(TextMessageWatcher);
            new File(vioceCacheDir).mkdirs();
            new File(imageCacheDir).mkdirs();
            // The timestamp gives each screen instance its own camera file name, e.g.
            // picture_1700000000000.
            localImagePath = imageCacheDir + "picture_"
                    + System.currentTimeMillis();
            initRecordBtn();
            imeManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Messages whose sender equals Activity_Main.EMPLOYEE_ID use the "send" row layout;
            // all others use the "from" layout.
            adapter = new MessageAdapter(thisActivity, Activity_Main.EMPLOYEE_ID);
            listview.setOnScrollListener(ListView_ScrollListener);
            listview.setAdapter(adapter);
            // The handler holds the adapter that was just created, so it must be built after it.
            handler = new ChatHandler(adapter);
        }
    }

    public void initRecordBtn() {
        // The save path is chosen once. After a successful send, sendMsg renames the recorded file
        // into the cache under the message id, which moves it off this path.
        btnVoiceSend.setSavePath(new File(vioceCacheDir, "record_" + System.currentTimeMillis()).getAbsolutePath());
        btnVoiceSend.setRecordEventListener(new RecordButton.RecordEventListener() {
            @Override
            public void onFinishedRecord(String audioPath, int secs) {
                // A recording that finishes before the conversation is resolved is dropped without
                // a message; the duration argument is not used.
                if (conversation != null) {
                    sendVioce(audioPath);
                }
            }

            @Override
            public void onStartRecord() {
            }
        });
    }

    private void showBottomLayout() {
        linBottomImageMore.setVisibility(View.VISIBLE);
        boolBottomMoreIsShow = true;
    }

    private void hideBottomLayout() {
        linBottomImageMore.setVisibility(View.GONE);
        boolBottomMoreIsShow = false;
    }

    /**
     * The send button is visible only while the box holds text, and any edit closes the bottom
     * panel.
     */
    private TextWatcher TextMessageWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (TextUtils.isEmpty(s.toString())) {
                txtTextSend.setVisibility(View.GONE);
            } else {
                txtTextSend.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            hideBottomLayout();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so conversation details and the newest page are fetched again
        // after returning from another screen.
        PageInit();
        TCAgent.onResume(this);
        // Live messages are routed to this screen's handler only between onResume and onPause.
        ChatManager.setActivityMessageHandler(handler);
        ChatManager.getInstance().cancelNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
        ChatManager.setActivityMessageHandler(null);
    }

    private void PageInit() {
        // Without a network nothing is requested and no message is shown.
        if (APPUtils.Network_Check(thisActivity)) {
            AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                @Override
                public void onCallEarliest() throws Exception {
                    if (isFirst) {
                        mHeader.Loading_Show();
                    }
                }
            }, new Callable<ReturnValue>() {

                @Override
                public ReturnValue call() throws Exception {
                    // The server looks up the conversation from the same type and object id that
                    // came in the intent.
                    ContentValues params = new ContentValues();
                    params.put("type", intType);
                    params.put("objectid", strObjectId);
                    JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.appserver.example/mobile/biz/im/conversation_info", params);
                    // checkJSONObject turns the response into HasError and Message; the "data"
                    // object is kept only when there is no error.
                    ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                    if (!retValue.HasError) {
                        mConversationInfo = jsonValue.optJSONObject("data");
                    }
                    return retValue;
                }
            }, new Callback<ReturnValue>() {
                @Override
                public void onCallback(ReturnValue pCallbackValue) {
                    // Any server error is shown as a toast and closes the screen.
                    if (pCallbackValue.HasError) {
                        CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        thisActivity.finish();
                    } else {
                        mParticipantsList = mConversationInfo.optJSONArray("Members");
                        // If several members have Role "USER", the last one's ID ends up in the
                        // tag.
                        for (int i = 0; i < mParticipantsList.length(); i++) {
                            if (mParticipantsList.optJSONObject(i).optString("Role").equals("USER")) {
                                txtChatTypeCount2.setTag(mParticipantsList.optJSONObject(i).optString("ID"));
                            }
                        }
                        strChatPhoto = mConversationInfo.optString("Photo");
                        final int type = mConversationInfo.optInt("Type");
                        // Types 1 and 2 only set the title; type 3 also hides the chat-type bar
                        // and its divider. Any other value leaves the title unchanged.
                        switch (type) {
                            case CONVERSATION_TYPE_CONVER:
                            case CONVERSATION_TYPE_USER:
                                mHeader.txtHeader_Title.setText(mConversationInfo.optString("Name"));
                                break;
                            case CONVERSATION_TYPE_ENGINEER:
                                linChatType.setVisibility(View.GONE);
                                vChatType.setVisibility(View.GONE);
                                mHeader.txtHeader_Title.setText(mConversationInfo.optString("Name"));
                                break;
                        }
                        String conversationId = mConversationInfo.optString("ObjectID");
                        // ObjectID serves as the IM conversation id, looked up through the shared
                        // client from Activity_Main.
                        conversation = Activity_Main.getIMClient().getConversation(conversationId);

                        loadMessagesWhenInit();
                    }
                }
            });
        }
    }

    /**
     * Keeps only typed messages, in their original order, because the adapter casts each item to a
     * typed subclass.
     */
    private List<AVIMTypedMessage> filterMessages(List<AVIMMessage> messages) {
        List<AVIMTypedMessage> typedMessages = new ArrayList<AVIMTypedMessage>();
        for (AVIMMessage message : messages) {
            if (message instanceof AVIMTypedMessage) {
                typedMessages.add((AVIMTypedMessage) message);
            }
        }
        return typedMessages;
    }

    /**
     * Fetches the newest PAGE_SIZE messages and replaces the whole list. When isScrollToLast is
     * false, as after coming back from a viewer, the result is discarded and the flag is reset, so
     * the list and scroll position stay as they were.
     */
    private void loadMessagesWhenInit() {
        if (isLoadingMessages.get()) {
            return;
        }
        isLoadingMessages.set(true);
        conversation.queryMessages(PAGE_SIZE, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> list, AVIMException e) {
                if (filterException(e)) {
                    List<AVIMTypedMessage> typedMessages = filterMessages(list);
                    if (isScrollToLast) {
                        adapter.setMessageList(typedMessages);
                        adapter.notifyDataSetChanged();
                        scrollToLast();
                    }
                    isScrollToLast = true;
                }
                isLoadingMessages.set(false);
                // Hides the loading indicator that only the first PageInit showed.
                if (isFirst) {
                    mHeader.Loading_Hide();
                    isFirst = false;
                }
            }
        });
    }

    private void loadOldMessages() {
        if (isLoadingMessages.get()) {
            return;
        }
        // A list shorter than a full page means the first load already returned the whole history.
        // With 9 messages loaded, for example, no query is made.
        if (adapter.getMessageList().size() < PAGE_SIZE) {
            return;
        }
        isLoadingMessages.set(true);
        // The oldest loaded message's timestamp marks where the next query starts, so it fetches
        // up to PAGE_SIZE messages older than the current top.
        AVIMTypedMessage firstMsg = adapter.getMessageList().get(0);
        long time = firstMsg.getTimestamp();
        mHeader.Loading_Show();
        conversation.queryMessages(null, time, PAGE_SIZE, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> list, AVIMException e) {
                mHeader.Loading_Hide();
                if (filterException(e)) {
                    List<AVIMTypedMessage> typedMessages = filterMessages(list);
                    if (typedMessages.size() != 0) {
                        // Older messages go first, then the current list. Selecting index size-1
                        // keeps the reader near the old top: with 15 older messages added, row 14
                        // is selected, just above the previous first message.
                        List<AVIMTypedMessage> newMessages = new ArrayList<AVIMTypedMessage>();
                        newMessages.addAll(typedMessages);
                        newMessages.addAll(adapter.getMessageList());
                        adapter.setMessageList(newMessages);
                        adapter.notifyDataSetChanged();
                        listview.setSelection(typedMessages.size() - 1);
                    }
                }
                isLoadingMessages.set(false);
            }
        });
    }

    private void scrollToLast() {
        listview.smoothScrollToPosition(listview.getCount() - 1);
    }

    private AbsListView.OnScrollListener ListView_ScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Older history loads only when scrolling stops with row 0 in view. The child-count
            // check skips an empty list.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (view.getChildCount() > 0) {
                    // 判断是否有滚动到顶部
                    if (view.getFirstVisiblePosition() == 0) {
                        loadOldMessages();
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this handler for typed messages from AVIMMessageManager when the screen is
        // destroyed.
        AVIMMessageManager.unregisterMessageHandler(AVIMTypedMessage.class,
                handler);
    }

    /**
     * Fetches the input manager lazily, because this can run before initView has set it.
     */
    private void SoftInputFromWindowChanged(boolean isShow) {
        if (imeManager == null) {
            imeManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
        }
        if (isShow) {
            // Showing the keyboard also scrolls to the newest message so it stays visible above
            // the keyboard.
            imeManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            scrollToLast();
        } else {
            imeManager.hideSoftInputFromWindow(
                    getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void sendText(String strMassage) {
        AVIMTextMessage textMsg = new AVIMTextMessage();
        textMsg.setText(strMassage);
        // The "lm" attribute holds the sender's RealName, a colon and the text, e.g. "A:hi".
        // sendMsg saves it only after the send succeeds.
        conversation.setAttribute("lm", UserData.RealName + ":" + strMassage);
        sendMsg(textMsg, null, null);
    }

    public void sendVioce(String localAudioPath) {
        try {
            // The audio message is built from the recorded file, and a failure to read it shows a
            // toast instead of sending.
            AVIMAudioMessage message = new AVIMAudioMessage(localAudioPath);
            conversation.setAttribute("lm", UserData.RealName + ":语音");
            sendMsg(message, localAudioPath, vioceCacheDir);
        } catch (IOException e) {
            if (e != null)
                e.printStackTrace();
            CommonUtils.showToask(thisContext, "语音发送失败");
        }
    }

    public void sendImage(String imagePath) {
        // The picked image is compressed into a new file named by uuid in the image cache. That
        // copy is sent and the original file is left in place.
        String newPath = new File(imageCacheDir, LeancloudImageUtils.uuid()).getAbsolutePath();
        LeancloudPhotoUtils.compressImage(imagePath, newPath);
        try {
            AVIMImageMessage imageMsg = new AVIMImageMessage(newPath);
            conversation.setAttribute("lm", UserData.RealName + ":图片");
            sendMsg(imageMsg, newPath, imageCacheDir);
        } catch (IOException e) {
            CommonUtils.showToask(thisContext, "图片发送失败");
        }
    }

    public void F_sendLocation(double latitude, double longitude, String address) {
        // The address text travels with the coordinates and becomes the label on the location row.
        AVIMLocationMessage locationMsg = new AVIMLocationMessage();
        AVGeoPoint geoPoint = new AVGeoPoint(latitude, longitude);
        locationMsg.setLocation(geoPoint);
        locationMsg.setText(address);
        conversation.setAttribute("lm", UserData.RealName + ":位置");
        sendMsg(locationMsg, null, null);
    }

    /**
     * localAudioPath is the local file to keep, for voice and image messages, and FileCacheDir is
     * the folder it is moved into; both are null for text and location.
     */
    private void sendMsg(final AVIMTypedMessage msg, final String localAudioPath, final String FileCacheDir) {
        conversation.sendMessage(msg, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                // On failure the error is shown as a toast and nothing is added to the list.
                if (e != null) {
                    if (filterException(e)) {
                        Log.e("send messae failed", e.getMessage());
                    }
                    CommonUtils.showToask(thisContext, e.getMessage());
                    e.printStackTrace();
                } else {
                    if (localAudioPath != null) {
                        // 自己发送的本地文件, 放到缓存路径
                        File tmpFile = new File(localAudioPath);
                        // Naming the cached file by message id lets getView reuse it: voice
                        // through vioceCacheDir plus id, images through imageCacheDir plus id.
                        File newFile = new File(FileCacheDir, msg.getMessageId());
                        boolean result = tmpFile.renameTo(newFile);
                        if (!result) {
                            Log.e("Send Vioce File", "move file failed, can't use local cache");
                        }
                    }
                    // The message is appended only after the server confirms it. finishSend then
                    // clears the text box for every message type.
                    adapter.addMessage(msg);
                    finishSend();
                    // Saves the "lm" attribute set by the send method on the server; a failure is
                    // only logged.
                    conversation.updateInfoInBackground(new AVIMConversationCallback() {
                        @Override
                        public void done(AVIMException e) {
                            if (e != null) {
                                Log.e("updateInfoInBackground", "更新最后一条消息数据出错:" + e.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    public void finishSend() {
        etTextMessage.setText(null);
        scrollToLast();
    }

    /**
     * Passes live messages to the list only when they belong to this screen's resolved
     * conversation; messages from other conversations are ignored here.
     */
    public class ChatHandler extends AVIMTypedMessageHandler<AVIMTypedMessage> {
        private MessageAdapter adapter;

        public ChatHandler(MessageAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onMessage(AVIMTypedMessage message,
                              AVIMConversation conversation, AVIMClient client) {
            if (Activity_ConvesationInfo.this.conversation != null && conversation.getConversationId()
                    .equals(Activity_ConvesationInfo.this.conversation.getConversationId())) {
                adapter.addMessage(message);
                scrollToLast();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1111:
                case 1112:
                    if (intent == null) {
                        CommonUtils.showToask(thisContext, "return intent is null");
                        return;
                    }
                    Uri uri;
                    // Both codes read the picked URI. Request 1112 also tries to keep read and
                    // write permission on it; if that throws SecurityException, the error is
                    // logged and the image is still sent.
                    if (requestCode == 1111) {
                        uri = intent.getData();
                    } else {
                        uri = intent.getData();
                        final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    // Converts the content URI into a file path, which sendImage needs for
                    // compressing.
                    String localSelectPath = ProviderPathUtils.getPath(thisActivity, uri);
                    sendImage(localSelectPath);
                    break;
                case 1113:
                    // Sends the file at the path given to the camera intent in BottomTo.
                    sendImage(localImagePath);
                    break;
                case 1114:
                    // Missing coordinates default to 0. Only a missing or empty address stops the
                    // send and shows a toast.
                    double latitude = intent.getDoubleExtra("latitude", 0);
                    double longitude = intent.getDoubleExtra("longitude", 0);
                    String address = intent.getStringExtra("address");
                    if (!TextUtils.isEmpty(address)) {
                        F_sendLocation(latitude, longitude, address);
                    } else {
                        CommonUtils.showToask(thisContext, "无法获取到您的位置信息！");
                    }
                    break;
            }
        }
    }

    /**
     * Each row uses one of two layouts, chosen by sender. A date line appears on the first row and
     * after any gap longer than ten minutes.
     */
    class MessageAdapter extends BaseAdapter {
        /**
         * setMessageList keeps the list object it is given; it does not copy it.
         */
        List<AVIMTypedMessage> messageList = new LinkedList<AVIMTypedMessage>();
        private final int TYPE_FROM = 0;
        private final int TYPE_SEND = 1;
        private Context context;
        private String selfId;

        public MessageAdapter(Context context, String selfId) {
            this.context = context;
            this.selfId = selfId;
        }

        public void setMessageList(List<AVIMTypedMessage> messageList) {
            this.messageList = messageList;
        }

        public List<AVIMTypedMessage> getMessageList() {
            return this.messageList;
        }

        /**
         * New messages always go at the end and refresh the list right away.
         */
        public void addMessage(AVIMTypedMessage message) {
            messageList.add(message);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public AVIMTypedMessage getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Sender id equal to selfId means the message was sent by this user.
            if (messageList.get(position).getFrom().equals(selfId)) {
                return TYPE_SEND;
            }
            return TYPE_FROM;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType can return, or recycled rows could come
            // with the wrong layout.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AVIMTypedMessage message = getItem(position);
            int viewType = getItemViewType(position);
            ViewHolder viewHolder = null;
            // Avatars are set only when a row is inflated, so a recycled row keeps its first
            // avatar. Sent rows use the Photo of the member whose ClientID matches the sender.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                JSONObject messageFrom = findMessageFrom(message.getFrom());
                switch (viewType) {
                    case TYPE_FROM:
                        convertView = LayoutInflater.from(context).inflate(R.layout.chatinfo_from_msg, parent, false);
                        viewHolder.createDate = (TextView) convertView.findViewById(R.id.chat_from_createDate);
                        viewHolder.content = (TextView) convertView.findViewById(R.id.chat_from_content);
                        viewHolder.playButton = (PlayButton) convertView.findViewById(R.id.chat_from_playBtn);
                        viewHolder.duration = (TextView) convertView.findViewById(R.id.chat_from_uration);
                        viewHolder.image = (ImageView) convertView.findViewById(R.id.chat_from_image);
                        viewHolder.audioGroup = convertView.findViewById(R.id.chat_from_audio);
                        viewHolder.imgarrow = convertView.findViewById(R.id.imgarrow);
                        viewHolder.rlLocation = convertView.findViewById(R.id.chat_from_location);
                        viewHolder.txtLocation = (TextView) convertView.findViewById(R.id.txt_from_txtLocation);
                        viewHolder.fromName = (TextView) convertView.findViewById(R.id.chat_from_name);
                        viewHolder.fromIcon = (ImageView) convertView.findViewById(R.id.chat_from_icon);
                        APPUtils.displayImage(strChatPhoto, viewHolder.fromIcon, true);
                        convertView.setTag(viewHolder);
                        break;
                    case TYPE_SEND:
                        convertView = LayoutInflater.from(context).inflate(R.layout.chatinfo_send_msg, null);
                        viewHolder.createDate = (TextView) convertView.findViewById(R.id.chat_send_createDate);
                        viewHolder.content = (TextView) convertView.findViewById(R.id.chat_send_content);
                        viewHolder.image = (ImageView) convertView.findViewById(R.id.chat_send_image);
                        viewHolder.audioGroup = convertView.findViewById(R.id.chat_send_audio);
                        viewHolder.imgarrow = convertView.findViewById(R.id.imgarrow);
                        viewHolder.rlLocation = convertView.findViewById(R.id.chat_send_location);
                        viewHolder.txtLocation = (TextView) convertView.findViewById(R.id.txt_send_txtLocation);
                        viewHolder.duration = (TextView) convertView.findViewById(R.id.chat_send_duration);
                        viewHolder.playButton = (PlayButton) convertView.findViewById(R.id.chat_send_playBtn);
                        viewHolder.fromName = (TextView) convertView.findViewById(R.id.chat_send_name);
                        viewHolder.fromIcon = (ImageView) convertView.findViewById(R.id.chat_send_icon);
                        APPUtils.displayImage(messageFrom.optString("Photo"), viewHolder.fromIcon, true);
                        convertView.setTag(viewHolder);
                        break;
                }
            } else {
                switch (viewType) {
                    case TYPE_FROM:
                        viewHolder = (ViewHolder) convertView.getTag();
                        break;
                    case TYPE_SEND:
                        viewHolder = (ViewHolder) convertView.getTag();
                        break;
                }
            }
            Date date = new Date(message.getTimestamp());
            // Formats the time as month and day in Chinese, then hours, minutes and seconds.
            String time = new SimpleDateFormat("MM月dd日 HH:mm:ss").format(date);
            viewHolder.fromName.setVisibility(View.GONE);
            // The date line shows when this message is more than 600000 ms (ten minutes) after the
            // previous one. For example, 10:00:00 followed by 10:10:01 is 601000 ms apart, so the
            // line is shown.
            if (position == 0) {
                viewHolder.createDate.setVisibility(View.VISIBLE);
                viewHolder.createDate.setText(time);
            } else if (message.getTimestamp() - getItem(position - 1).getTimestamp() > 600000) {
                viewHolder.createDate.setVisibility(View.VISIBLE);
                viewHolder.createDate.setText(time);
            } else {
                viewHolder.createDate.setVisibility(View.GONE);
            }

            // Each branch sets every part's visibility, because a recycled row may have shown a
            // different message type before.
            AVIMReservedMessageType type = AVIMReservedMessageType.getAVIMReservedMessageType(message.getMessageType());
            switch (type) {
                case TextMessageType:
                    String text = ((AVIMTextMessage) message).getText();
                    viewHolder.content.setText(text);
                    viewHolder.content.setVisibility(View.VISIBLE);
                    viewHolder.imgarrow.setVisibility(View.VISIBLE);
                    viewHolder.audioGroup.setVisibility(View.GONE);
                    viewHolder.rlLocation.setVisibility(View.GONE);
                    viewHolder.image.setVisibility(View.GONE);
                    break;
                case ImageMessageType:
                    AVIMImageMessage imageMsg = (AVIMImageMessage) message;
                    // The image loads from the cache file named by message id if it exists,
                    // otherwise from the message's URL.
                    LeancloudPhotoUtils.displayImageCacheElseNetwork(viewHolder.image, imageCacheDir + imageMsg.getMessageId(),
                            imageMsg.getFileUrl());
                    viewHolder.image.setTag(imageMsg);
                    viewHolder.image.setOnClickListener(ImageBrowser_ToListener);
                    viewHolder.content.setVisibility(View.GONE);
                    viewHolder.audioGroup.setVisibility(View.GONE);
                    viewHolder.imgarrow.setVisibility(View.GONE);
                    viewHolder.rlLocation.setVisibility(View.GONE);
                    viewHolder.image.setVisibility(View.VISIBLE);
                    break;
                case AudioMessageType:
                    viewHolder.imgarrow.setVisibility(View.VISIBLE);
                    // Duration is rounded to whole seconds, so 11.6 s shows as 12 ".
                    long Duration = Math.round(((AVIMAudioMessage) message).getDuration());
                    viewHolder.duration.setText((Duration) + " \"");
                    viewHolder.playButton.setLeftSide(viewType == TYPE_FROM);
                    File file = new File(vioceCacheDir, message.getMessageId());
                    String path = file.getAbsolutePath();
                    // A voice file missing from the cache is downloaded to the path the play
                    // button is about to use.
                    if (!file.exists()) {
                        APPUtils.downFile(thisContext, ((AVIMAudioMessage) message).getFileUrl(), path);
                    }
                    viewHolder.playButton.setPath(path);
                    calculateWidth(viewHolder.playButton, Duration);
                    viewHolder.content.setVisibility(View.GONE);
                    viewHolder.audioGroup.setVisibility(View.VISIBLE);
                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.rlLocation.setVisibility(View.GONE);
                    break;
                case LocationMessageType:
                    AVIMLocationMessage msgLocation = (AVIMLocationMessage) message;
                    viewHolder.imgarrow.setVisibility(View.VISIBLE);
                    viewHolder.rlLocation.setTag(msgLocation);
                    viewHolder.rlLocation.setVisibility(View.VISIBLE);
                    viewHolder.rlLocation.setOnClickListener(OC_LocationBrowser);
                    viewHolder.txtLocation.setText(msgLocation.getText());
                    viewHolder.content.setVisibility(View.GONE);
                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.audioGroup.setVisibility(View.GONE);
                    break;
            }

            return convertView;
        }

        /**
         * Bubble width grows with length: 30 s gives 80 dp, 120 s gives 170 dp, and anything
         * longer is capped at 170 dp.
         */
        private void calculateWidth(View playButton, long Duration) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playButton.getLayoutParams();
            // 宽度为 50dp 加时长, 最多 170dp
            if (Duration > 120) {
                params.width = APPUtils.dip2px(thisContext, 170);
            } else {
                params.width = APPUtils.dip2px(thisContext, 50 + Duration);
            }
            playButton.setLayoutParams(params);
        }

        /**
         * Views of one row, kept in its tag so a recycled row skips findViewById.
         */
        private class ViewHolder {
            TextView txtLocation;
            PlayButton playButton;
            TextView duration;
            TextView content;
            TextView createDate;
            TextView fromName;
            ImageView image;
            ImageView fromIcon;
            View audioGroup;
            View imgarrow;
            View rlLocation;
        }

        /**
         * Returns the first member whose ClientID equals the sender id, or null when none matches
         * or the member list is not loaded yet.
         */
        private JSONObject findMessageFrom(String from) {
            if (mParticipantsList != null) {
                for (int i = 0; i < mParticipantsList.length(); i++) {
                    JSONObject object = mParticipantsList.optJSONObject(i);
                    if (from.equals(object.optString("ClientID"))) {
                        return object;
                    }
                }
            } else {
                return null;
            }
            return null;
        }
    }

    private View.OnClickListener ImageBrowser_ToListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the image browser with both the cache path and the URL, and keeps the list
            // from being replaced when the screen resumes.
            AVIMImageMessage msg = (AVIMImageMessage) v.getTag();
            if (msg != null) {
                APPUtils.ImageBrowser_To(thisActivity, imageCacheDir + msg.getMessageId(), msg.getFileUrl());
                isScrollToLast = false;
            }
        }
    };

    private View.OnClickListener OC_LocationBrowser = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the location detail at the message's coordinates; returning leaves the list
            // and scroll position as they were.
            AVIMLocationMessage msg = (AVIMLocationMessage) v.getTag();
            if (msg != null) {
                Activity_ChatLocation.startToSeeLocationDetail(Activity_ConvesationInfo.this, msg.getLocation().getLatitude(), msg.getLocation().getLongitude());
                isScrollToLast = false;
            }
        }
    };
}
