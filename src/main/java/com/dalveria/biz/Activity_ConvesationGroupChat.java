/*
 * Shows a group conversation screen. On each resume a background task fetches the conversation's
 * name, member list and id from a server endpoint, looks up the IM conversation on the shared
 * client, and loads the latest page of typed messages into MessageAdapter. Text, voice, image and
 * location messages are built from user input, and each sender sets the conversation's "lm"
 * attribute to the sender name plus a short summary before calling sendMsg, which adds the message
 * to the list on success. ChatHandler is given to ChatManager in onResume, cleared in onPause, and
 * appends incoming messages for this conversation only. Scrolling to the top pages in older
 * history, and the adapter reads the member list and cache directories kept by the activity.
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
import koc.common.utils.AndroidBug5497Workaround;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群聊界面
 */
@EActivity(R.layout.convesation_groupchat)
public class Activity_ConvesationGroupChat extends ActivityBase {
	
	/**对话类型(单聊)*/
	public static final int CONVERSATION_TYPE_CONVER=1;
	
	
	public boolean Activity_ManagerInfo = true;
	
	/**消息列表*/
	@ViewById
	ListView listview;
	/**语音输入*/
	@ViewById
	ImageView imgVioceSend; 
	/**文本输入*/
	@ViewById
	EditText etTextMessage;
	/**
	 * Record button shown in place of the text field in voice mode; initRecordBtn sets where it
	 * saves its audio.
	 */
	@ViewById 
	RecordButton btnVoiceSend; 
	/**底部更多*/
	@ViewById 
	View btnImageSend; 
	/**
	 * Panel holding the add-image, camera and location buttons; its visibility is tracked by
	 * boolBottomMoreIsShow through showBottomLayout and hideBottomLayout.
	 */
	@ViewById 
	View linBottomImageMore;
	/**
	 * Send button, which TextMessageWatcher shows only while the text field is non-empty.
	 */
	@ViewById
	View txtTextSend;
	@ViewById
	View txtAddImageBtn;
	@ViewById
	View txtAddCameraBtn;


	/**聊天室信息*/
	private JSONObject mConversationInfo;
	/**聊天室成员*/
	private JSONArray mParticipantsList;
	
	/**
	 * Set before a history query and cleared in its callback, so loadMessagesWhenInit and
	 * loadOldMessages do nothing while a query is still pending.
	 */
	private AtomicBoolean isLoadingMessages = new AtomicBoolean(false);
	/**
	 * Messages per history query; loadOldMessages also treats a loaded list shorter than this as
	 * the whole history.
	 */
	static final int PAGE_SIZE = 20;
	MessageAdapter adapter;
	/**会话*/
	private AVIMConversation conversation;
	/**消息处理器*/
	private ChatHandler handler;
	
	/**
	 * Taken from the "Type" and "Objectid" intent extras; -1 and "" mean missing and make initView
	 * finish. Both are sent to the info endpoint and to the group settings screen.
	 */
	private int intType=-1;
	private String strObjectId="";
	private InputMethodManager imeManager;
	/**
	 * True until the first message load completes, so the loading indicator appears only on the
	 * first PageInit and later resumes refresh without it.
	 */
	private boolean isFirst = true;
	
	@Click(R.id.txtGroupSet)
	void ChatGroupList_To(){
		// Passes the same type and id that were used to load this conversation.
		APPUtils.ChatGroupSet_To(thisActivity, intType, strObjectId);
	}
	
	@Click(R.id.txtTextSend)
	void SendTextMessage(){
		String strMassage = etTextMessage.getText().toString();
		// Tapping send does nothing until PageInit has resolved the conversation; the field is
		// cleared by finishSend only after a successful send.
		if(!TextUtils.isEmpty(strMassage) && conversation != null){
			//发送消息
			sendText(strMassage);
		}
	}
	private boolean boolBottomMoreIsShow;/**底部更多是否显示*/
	
	@Click(R.id.imgVioceSend)
	void SendVioceMessage(){
		// Toggles between voice and text input, closing the bottom panel first in either case.
		hideBottomLayout();
		// A visible record button means voice mode, so this branch switches back to text, focusing
		// the field and showing the keyboard; the other branch hides the keyboard and shows the
		// record button.
		if(btnVoiceSend.getVisibility()==View.VISIBLE){
			//点击录音按钮
			imgVioceSend.setImageResource(R.drawable.chat_icon_voice);
			etTextMessage.setVisibility(View.VISIBLE);
			etTextMessage.requestFocus();
			btnVoiceSend.setVisibility(View.GONE);
			SoftInputFromWindowChanged(true);
		}else{
			//点击键盘按钮
			imgVioceSend.setImageResource(R.drawable.chat_icon_keyborad);
			etTextMessage.setVisibility(View.GONE);
			btnVoiceSend.setVisibility(View.VISIBLE);
			SoftInputFromWindowChanged(false);
		}
		
	}
	@Click(R.id.btnImageSend)
	void showBottomMore(){
		// Opening the panel also forces text mode and hides the keyboard, so the panel and the
		// keyboard are not shown together; closing it brings the keyboard back.
		if(boolBottomMoreIsShow){
			/**显示，则隐藏*/
			etTextMessage.requestFocus();
			SoftInputFromWindowChanged(true);
			hideBottomLayout();
		}else{
			imgVioceSend.setImageResource(R.drawable.chat_icon_voice);
			etTextMessage.setVisibility(View.VISIBLE);
			btnVoiceSend.setVisibility(View.GONE);
			SoftInputFromWindowChanged(false);
			showBottomLayout();
		}
		
	}
	@Click({R.id.txtAddImageBtn,R.id.txtAddCameraBtn,R.id.txtAddLocationBtn,R.id.txtAddGalleryBtn})
	void BottomTo(View v){
		switch (v.getId()) {
		case R.id.txtAddImageBtn:
			//发送图片，打开系统相册
			APPUtils.SystemPhoto_To(thisActivity);
			break;
		case R.id.txtAddCameraBtn:
			// The camera writes to localImagePath, the same path that onActivityResult sends in
			// its camera case.
			APPUtils.SystemCamera_To(thisActivity,localImagePath);
			break;
		case R.id.txtAddLocationBtn:
			// The request code matches the PHOTO_SEND_LOCATION case in onActivityResult, which
			// sends the chosen place.
			Activity_ChatLocation.startToSelectLocationForResult(this, PHOTO_SEND_LOCATION);
			break;
		case R.id.txtAddGalleryBtn:
			break;
		default:
			break;
		}
		hideBottomLayout();
	}
	@AfterViews
	void initView(){
		Init();
		
	        // 在 Android 4.4 全透模式下，处理键盘弹出不能铺满全屏的问题。
	        if (Build.VERSION.SDK_INT >= 19) {
	            AndroidBug5497Workaround.assistActivity(thisActivity);
	        }
		//获取传值
		intType=getIntent().getIntExtra("Type", -1);
		strObjectId=getIntent().getStringExtra("Objectid");
		// Without both extras there is nothing to load, so the screen closes and none of the setup
		// below runs.
		if(intType<0||TextUtils.isEmpty(strObjectId)){
			//参数错误
			finish();
		}else{
			etTextMessage.addTextChangedListener(TextMessageWatcher);
			
			// The cache directories must exist before recordings, compressed images or downloads
			// are written under them.
			new File(vioceCacheDir).mkdirs();
			new File(imageCacheDir).mkdirs();
			// Set once per screen instance, for example imageCacheDir + "picture_<millis>", so
			// each camera capture reuses the same file.
			localImagePath = imageCacheDir+"picture_"+System.currentTimeMillis();
			
			initRecordBtn();
			// 初始化一些 UI
			imeManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The adapter compares each message's sender with Activity_Main.EMPLOYEE_ID to choose
			// the sent or received row layout.
			adapter = new MessageAdapter(thisActivity, Activity_Main.EMPLOYEE_ID);
			listview.setOnScrollListener(ListView_ScrollListener);
			listview.setAdapter(adapter);
			// The handler shares this adapter; it is created here, before onResume hands it to
			// ChatManager.
			handler = new ChatHandler(adapter) ;
		}
		
	}
	
	public void initRecordBtn(){
		// The save path is fixed once; after a successful send, sendMsg renames the recorded file
		// to the message id in vioceCacheDir.
		btnVoiceSend.setSavePath(new File(vioceCacheDir, "record_"+System.currentTimeMillis()).getAbsolutePath()) ;
		btnVoiceSend.setRecordEventListener(new RecordButton.RecordEventListener() {
			@Override
			public void onStartRecord() {
			}
			@Override
			public void onFinishedRecord(final String audioPath, final int secs) {
				// A recording finished before the conversation is resolved is not sent.
				if(conversation != null){
					sendVioce(audioPath);
				}
			}
		});
	}
	
	private TextWatcher TextMessageWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Show the send button only while the field holds text.
			if (TextUtils.isEmpty(s.toString())) {
				txtTextSend.setVisibility(View.GONE);
			} else {
				txtTextSend.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Any edit to the text closes the bottom panel.
			hideBottomLayout();
		}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private void showBottomLayout() {
		linBottomImageMore.setVisibility(View.VISIBLE);
		boolBottomMoreIsShow = true;
	}
	
	private void hideBottomLayout() {
		linBottomImageMore.setVisibility(View.GONE);
		boolBottomMoreIsShow = false;
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
    	// Runs on every resume, so returning from the picker, location or settings screens reloads
    	// the conversation info and the message list.
    	PageInit();
	    TCAgent.onResume(this);
	    // Live messages reach this screen only while it is in the foreground; onPause removes the
	    // handler again.
	    ChatManager.setActivityMessageHandler(handler);
	    ChatManager.getInstance().cancelNotification();
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    TCAgent.onPause(this);
	    ChatManager.setActivityMessageHandler(null);
	}
	/**
	 * 初始化页面
	 */
	private void PageInit(){
		// With no network nothing is loaded, and the conversation keeps whatever value it had
		// (null on the first resume).
		if(APPUtils.Network_Check(thisActivity)){
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
				
				@Override
				public void onCallEarliest() throws Exception {
					if(isFirst){
						// onCallEarliest runs before the background call; the indicator is shown
						// only on the first load.
						mHeader.Loading_Show();
					}
				}
			}, new Callable<ReturnValue>(){
				@Override
				public ReturnValue call() throws Exception {
					ReturnValue retValue=null;
					//加载数据
					ContentValues params = new ContentValues();
					params.put("type", intType);
					params.put("objectid", strObjectId);
					// The response is checked, and mConversationInfo is replaced only when the
					// check reports no error.
					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.chatservice.example/mobile/biz/im/conversation_info", params);
	    			retValue=InterfaceUtils.checkJSONObject(jsonValue);
	    			if(!retValue.HasError){
	    				mConversationInfo=jsonValue.optJSONObject("data");
	    			}
					return retValue;
				} }, new koc.common.asynctask.Callback<ReturnValue>() {
					@Override
					public void onCallback(ReturnValue pCallbackValue) {
						// On error the message is shown and the screen closes; otherwise the
						// title, the member list used for names and avatars, and the conversation
						// looked up by "ObjectID" on the shared IM client are set.
						if(pCallbackValue.HasError){
			    			CommonUtils.showToask(thisContext, pCallbackValue.Message);
			    			thisActivity.finish();
			    		}else{
			    			mHeader.txtHeader_Title.setText(mConversationInfo.optString("Name"));
			    			mParticipantsList=mConversationInfo.optJSONArray("Members");
			    			mConversationInfo.optInt("Type");
			    			String conversationId=mConversationInfo.optString("ObjectID");
			    			//从客户端获取会话
			    			conversation = Activity_Main.getIMClient().getConversation(conversationId);
			    			// Must run after conversation is set just above, since the query is
			    			// made on it.
			    			loadMessagesWhenInit();
			    		}
					}
		});
		}
	}
	/**
	 * Keeps only typed messages, in order; other kinds are dropped, so the adapter list and the
	 * paging timestamps are based on typed messages only. An empty input gives an empty list.
	 */
	private List<AVIMTypedMessage> filterMessages(List<AVIMMessage> msgs) {
	    List<AVIMTypedMessage> result = new ArrayList<AVIMTypedMessage>();
	    for (AVIMMessage msg : msgs) {
	        if (msg instanceof AVIMTypedMessage) {
	            result.add((AVIMTypedMessage) msg);
	        }
	    }
	    return result;
	}
	
	/**
	 * The image and location click handlers clear this before opening another screen; the next
	 * initial load skips replacing and scrolling the list once, then sets it back to true.
	 */
	private boolean isScrollToLast = true;
	private void loadMessagesWhenInit() {
	    if (!isLoadingMessages.get()) {
	        isLoadingMessages.set(true);
	        conversation.queryMessages(PAGE_SIZE, new AVIMMessagesQueryCallback() {
	            @Override
	            public void done(List<AVIMMessage> messages, AVIMException e) {
	                // The list is replaced only when filterException accepts the result.
	                if (filterException(e)) {
	                    List<AVIMTypedMessage> filteredMessages = filterMessages(messages);
	                    if (isScrollToLast) {
	                    	adapter.setMessageList(filteredMessages);
	                        adapter.notifyDataSetChanged();
	                        scrollToLast();
	                    }
	                    isScrollToLast = true;
	                }
	                // Cleared whether or not the query succeeded, so a later call can try again.
	                isLoadingMessages.set(false);
	                // The first-load indicator is hidden after the first attempt even if it
	                // failed.
	                if(isFirst){
	                	//关闭
	                	mHeader.Loading_Hide();
	                	isFirst=false;
	                }
	            }
	        });
	    }
	}
	
	private void loadOldMessages() {
	    // With fewer than PAGE_SIZE messages loaded (for example 12), no earlier page is
	    // requested.
	    if (!isLoadingMessages.get() && adapter.getMessageList().size() >= PAGE_SIZE) {
	        isLoadingMessages.set(true);
	        // Index 0 holds the oldest loaded message; its timestamp, with a null message id,
	        // marks where the earlier page ends.
	        AVIMTypedMessage msg = adapter.getMessageList().get(0);
	        long time = msg.getTimestamp();
	        mHeader.Loading_Show();
	        conversation.queryMessages(null, time, PAGE_SIZE, new AVIMMessagesQueryCallback() {
	            @Override
	            public void done(List<AVIMMessage> messages, AVIMException e) {
		           mHeader.Loading_Hide();
	               if (filterException(e)) {
	                    List<AVIMTypedMessage> filteredMessages = filterMessages(messages);
	                    // An empty result leaves the list and scroll position unchanged.
	                    if(filteredMessages.size()!=0){
	                        List<AVIMTypedMessage> newMessages = new ArrayList<AVIMTypedMessage>();
	                        newMessages.addAll(filteredMessages);
	                        newMessages.addAll(adapter.getMessageList());
	                        adapter.setMessageList(newMessages);
	                        adapter.notifyDataSetChanged();
	                        // Keeps the view near the join: with 20 older messages prepended,
	                        // position 19 is the newest of them, directly above the previously
	                        // first row.
	                        listview.setSelection(filteredMessages.size() - 1);
	                    }
	               }
	               // Cleared on success or error so scrolling to the top can trigger another page.
	               isLoadingMessages.set(false);
	            }
	        });
	    }
	}
	
	private void scrollToLast() {
	    // Targets the last row; with an empty list this passes -1.
	    listview.smoothScrollToPosition((listview.getCount() - 1));
	}


	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    AVIMMessageManager.unregisterMessageHandler(AVIMTypedMessage.class, handler);
	}	
	/**
	*滑动监听器
	*/
	private AbsListView.OnScrollListener ListView_ScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads older history only when scrolling has stopped, rows exist and the first row is
			// at the top.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				&& view.getChildCount() > 0 
				&& view.getFirstVisiblePosition() == 0
			  ){
				loadOldMessages();
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	};
	/**
	 * 弹出/隐藏软键盘
	 * @param isShow true,显示；false，隐藏
	 */
	private void SoftInputFromWindowChanged(boolean isShow){
		// Falls back to fetching the service if initView has not set it yet.
		if(imeManager==null){
			imeManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		if(isShow){
			// toggleSoftInput switches the keyboard state rather than forcing it on; scrolling
			// keeps the newest message visible above it.
			imeManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			scrollToLast();
		}else{
			// Hides the keyboard using the window token of the decor view.
			imeManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 发送文本消息
	 */	
	public  void sendText(final String strMassage){
	    AVIMTextMessage msg = new AVIMTextMessage();
	    msg.setText(strMassage);
	    // Sets the attribute locally before sending, for example "<name>:hi" for the text "hi";
	    // sendMsg saves it to the server only after a successful send.
	    conversation.setAttribute("lm", UserData.RealName+":"+strMassage);
	    // A text message has no file to move after sending.
	    sendMsg(msg, null, null);
	}
	
	/**
	 * 发送语音消息
	 */	
	public void sendVioce(String localAudioPath) {
        try {
        	// Building an audio message from a path can throw IOException, which is reported with
        	// a toast and nothing is sent.
        	AVIMAudioMessage msg = new AVIMAudioMessage(localAudioPath);
        	conversation.setAttribute("lm", UserData.RealName+":"+"语音");
        	//发送成功后音频文件以messageID为文件名移到缓存目录
        	sendMsg(msg, localAudioPath, vioceCacheDir);
        } catch (IOException e) {
            if (e != null) {e.printStackTrace();}
            CommonUtils.showToask(thisContext, "语音发送失败");
        }
	}
	/**语音存在手机中的临时目录*/
	private String vioceCacheDir = new FileCache(thisContext).getCacheDir()+"vioce/";
	/** 照片缓存目录 */
 	private String imageCacheDir = new FileCache(thisContext).getCacheDir()+"image/";

 	/**
 	 * Camera output path, set in initView and sent when the camera result returns.
 	 */
 	private String localImagePath="";
	/**
	 * 发送图片
	 */
	public void sendImage(final String imagePath) {
		//保存到目标地址
		String newPath = new File(imageCacheDir,LeancloudImageUtils.uuid()).getAbsolutePath(); 
		// Sends a compressed copy under imageCacheDir with a uuid name; after a successful send it
		// is renamed to the message id, which is the cache path getView reads.
		LeancloudPhotoUtils.compressImage(imagePath,newPath);
        try {
        	AVIMImageMessage msg = new AVIMImageMessage(newPath);
        	
        	conversation.setAttribute("lm", UserData.RealName+":"+"图片");
        	
    	    sendMsg(msg, newPath, imageCacheDir);
        } catch (IOException e) {
        	CommonUtils.showToask(thisContext, "图片发送失败");
        }
	}
	/**
	 * Request code for picking a location; onActivityResult matches the same value.
	 */
	public static final int PHOTO_SEND_LOCATION = 1114;
	/**
	 * 发送地址
	 */
	public void F_sendLocation(double latitude, double longitude, String address) {
	    // The address is carried as the message text, and getView shows it in the location row.
	    AVIMLocationMessage msg = new AVIMLocationMessage();
	    AVGeoPoint point = new AVGeoPoint(latitude,longitude);
	    msg.setLocation(point);
	    msg.setText(address);
	    
	    conversation.setAttribute("lm", UserData.RealName+":"+"位置");
	    
	    sendMsg(msg, null, null);
	}
	
	
	/**
	 * 发送消息，localAudioPath不为空时，发送成功后将该文件以messageID为文件名移到FileCacheDir
	 */
	private void sendMsg(final AVIMTypedMessage msg,final String localAudioPath,final String FileCacheDir){
		
		// On failure, the error is logged when filterException accepts it, the reconnect toast
		// always appears, and the message is neither added nor the input cleared. On success, the
		// file is moved, the message is appended, and the conversation info is saved.
		conversation.sendMessage(msg, new AVIMConversationCallback() {
	        @Override
	        public void done(AVIMException e) {
	            if (e != null) {
	            	if(filterException(e)){
	            		Log.e("send messae failed", e.getMessage());
	            	}
	            	CommonUtils.showToask(thisContext, "聊天室已掉线,正在尝试重新连接...");
	            	e.printStackTrace();
	            } else {
	            	// Renames the file to FileCacheDir/messageId, the path getView looks up; if
	            	// the rename fails, audio is downloaded again and images load from their URL.
	            	if(localAudioPath!=null){
	            		File tmpFile = new File(localAudioPath);
	            		File newFile = new File(FileCacheDir,msg.getMessageId());
                		boolean result= tmpFile.renameTo(newFile); 
                		if(!result)Log.e("Send Vioce File", "move file failed, can't use local cache");
                	}
	            	// The user's own messages are added here rather than through ChatHandler.
	            	adapter.addMessage(msg);
	                finishSend();
	        		//更新最后一条消息数据
	        		conversation.updateInfoInBackground(new AVIMConversationCallback(){
						@Override
						public void done(AVIMException e) {
							if(e!=null)Log.e("updateInfoInBackground", "更新最后一条消息数据出错:"+e.getMessage());
						}
	        		});
	            }
	        }
	    });
	}
	/**
	 * 发送消息完成
	 */
	public void finishSend() {
	    // Clears the text field after any successful send, including voice, image and location
	    // messages.
	    etTextMessage.setText(null);
	    scrollToLast();
	}

	/**
	 * 消息处理器，消息到达服务器后的回调。
	 */
	public class ChatHandler extends AVIMTypedMessageHandler<AVIMTypedMessage> {
	    private MessageAdapter adapter;
	    public ChatHandler(MessageAdapter adapter) {
	        this.adapter = adapter;
	    }
	    
	    @Override
	    public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
	        //只处理当前对话的消息
	    	if(Activity_ConvesationGroupChat.this.conversation != null && conversation.getConversationId().equals(Activity_ConvesationGroupChat.this.conversation.getConversationId())){
	            adapter.addMessage(message);
	            scrollToLast();
	        }
	    }
	}
	
	

    
    
    
	/**
	 * Uses two row layouts, one for sent and one for received messages. setMessageList replaces
	 * the list, and addMessage appends to it.
	 */
	class MessageAdapter extends BaseAdapter {

		private final int TYPE_FROM = 0;
		private final int TYPE_SEND = 1;
		
		private Context context;

		/**
		 * Starts as an empty list; setMessageList keeps the passed list itself rather than copying
		 * it.
		 */
		List<AVIMTypedMessage> messageList = new LinkedList<AVIMTypedMessage>();
		private String selfId;

		public MessageAdapter(Context context, String selfClientId) {
			this.context = context;
			this.selfId = selfClientId;
		}

		public void setMessageList(List<AVIMTypedMessage> messageList) {
			this.messageList = messageList;
		}

		public List<AVIMTypedMessage> getMessageList() {
			return messageList;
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
	        AVIMTypedMessage msg = messageList.get(position);
	        // Rows whose sender equals selfId use the sent layout; all others use the received
	        // layout.
	        if (msg.getFrom().equals(selfId)) {
	            return TYPE_SEND;
	        } else {
	            return TYPE_FROM;
	        }
	    }

	    @Override
	    public int getViewTypeCount() {
	        // ListView needs view types in the range 0 to count-1, which TYPE_FROM (0) and
	        // TYPE_SEND (1) fit.
	        return 2;
	    }

	    @Override
	    public View getView(final int position, View convertView, final ViewGroup parent) {
	    	final AVIMTypedMessage message = getItem(position);
	        int viewType = getItemViewType(position);
	        ViewHolder viewHolder = null;
	        // A new row is inflated with the id set for its type; ListView recycles rows only
	        // within the same view type, so the cached holder always matches.
	        if (convertView == null) {
                viewHolder = new ViewHolder(); // ListView优化
                
	            switch (viewType) {
	                case TYPE_FROM:
	                    convertView = LayoutInflater.from(context).inflate(R.layout.chatinfo_from_msg, parent, false);
	                    viewHolder.createDate = (TextView) convertView.findViewById(R.id.chat_from_createDate);
	                    viewHolder.content = (TextView) convertView.findViewById(R.id.chat_from_content);
	                    viewHolder.playButton = (PlayButton) convertView.findViewById(R.id.chat_from_playBtn);
	                    viewHolder.fromName = (TextView) convertView.findViewById(R.id.chat_from_name);
	                    viewHolder.fromIcon = (ImageView) convertView.findViewById(R.id.chat_from_icon);
	                    viewHolder.imgarrow=convertView.findViewById(R.id.imgarrow);
	                    viewHolder.rlLocation=convertView.findViewById(R.id.chat_from_location);
	                    viewHolder.txtLocation=(TextView)convertView.findViewById(R.id.txt_from_txtLocation);
	                    viewHolder.duration=(TextView)convertView.findViewById(R.id.chat_from_uration);
	                    viewHolder.image=(ImageView)convertView.findViewById(R.id.chat_from_image);
	                    viewHolder.audioGroup = convertView.findViewById(R.id.chat_from_audio);
	                    convertView.setTag(viewHolder);
	                    break;
	                case TYPE_SEND:
	                    convertView = LayoutInflater.from(context).inflate(R.layout.chatinfo_send_msg, null);
	                    viewHolder.createDate = (TextView) convertView.findViewById(R.id.chat_send_createDate);
	                    viewHolder.content = (TextView) convertView.findViewById(R.id.chat_send_content);
	                    viewHolder.image=(ImageView)convertView.findViewById(R.id.chat_send_image);
	                    viewHolder.audioGroup = convertView.findViewById(R.id.chat_send_audio);
	                    viewHolder.imgarrow=convertView.findViewById(R.id.imgarrow);
	                    viewHolder.rlLocation=convertView.findViewById(R.id.chat_send_location);
	                    viewHolder.txtLocation=(TextView)convertView.findViewById(R.id.txt_send_txtLocation);
	                    viewHolder.duration=(TextView)convertView.findViewById(R.id.chat_send_duration);
	                    viewHolder.playButton = (PlayButton) convertView.findViewById(R.id.chat_send_playBtn);
	                    viewHolder.fromName = (TextView)convertView.findViewById(R.id.chat_send_name);
	                    viewHolder.fromIcon = (ImageView)convertView.findViewById(R.id.chat_send_icon);
	                    convertView.setTag(viewHolder);
	                    break;
	            }
	        }else{
	            switch (viewType) {
                case TYPE_FROM:
                    viewHolder = (ViewHolder) convertView.getTag();
                	break;
                case TYPE_SEND:
                    viewHolder = (ViewHolder) convertView.getTag();
                	break;
	            }
	        }
	        
	        // Looks up the sender's name and avatar in the member list by client id.
	        final JSONObject messageFrom = findMessageFrom(message.getFrom());
	        if (messageFrom != null) {
	        		viewHolder.fromName.setText(messageFrom.optString("Name"));
	        		LeancloudPhotoUtils.displayImageCacheElseNetwork(viewHolder.fromIcon,null,messageFrom.optString("Photo"));
	        }
	        
	        Date date = new Date(message.getTimestamp());
	        // Formats the timestamp as month, day and time of day.
	        String time = new SimpleDateFormat("MM月dd日 HH:mm:ss").format(date);
	        // A time header appears on the first row and whenever the gap from the previous
	        // message exceeds 600000 ms: 09:00:00 then 09:12:00 (720000 ms) shows it, while
	        // 09:05:00 hides it.
	        if(position==0){
	            viewHolder.createDate.setVisibility(View.VISIBLE);
	            viewHolder.createDate.setText(time);
	        }else if(message.getTimestamp() - getItem(position-1).getTimestamp()>10*60*1000){
	        	viewHolder.createDate.setVisibility(View.VISIBLE);
	            viewHolder.createDate.setText(time);
	        }else{
	        	viewHolder.createDate.setVisibility(View.GONE);
	        }
	        
	        // Each branch sets the visibility of every part of the row, because a recycled row may
	        // last have shown a different message type.
	        com.avos.avoscloud.im.v2.AVIMReservedMessageType type = AVIMReservedMessageType.getAVIMReservedMessageType(message.getMessageType());
	        switch (type) {
	            case TextMessageType:
	            	String text = ((AVIMTextMessage) message).getText();
	            	viewHolder.content.setText(text);
	            	viewHolder.content.setVisibility(View.VISIBLE);
	            	viewHolder.audioGroup.setVisibility(View.GONE);
	            	viewHolder.imgarrow.setVisibility(View.VISIBLE);
	            	viewHolder.image.setVisibility(View.GONE);
	            	viewHolder.rlLocation.setVisibility(View.GONE);
	                break;
	            case ImageMessageType:
	            	AVIMImageMessage imageMsg=((AVIMImageMessage) message);
	            	// Loads from imageCacheDir plus the message id if present, otherwise from the
	            	// file URL; the message is stored as the tag for ImageBrowser_ToListener.
	            	LeancloudPhotoUtils.displayImageCacheElseNetwork(viewHolder.image, imageCacheDir+imageMsg.getMessageId(), imageMsg.getFileUrl());
	            	viewHolder.image.setTag(imageMsg);
            		viewHolder.image.setOnClickListener(ImageBrowser_ToListener);
            		viewHolder.content.setVisibility(View.GONE);
	            	viewHolder.imgarrow.setVisibility(View.GONE);
	            	viewHolder.audioGroup.setVisibility(View.GONE);
	            	viewHolder.rlLocation.setVisibility(View.GONE);
	            	viewHolder.image.setVisibility(View.VISIBLE);
	                break;
	            case AudioMessageType:
	            	// Duration is rounded to whole seconds, for example 6.6 becomes 7 and is shown
	            	// as 7 ".
	            	long Duration=Math.round(((AVIMAudioMessage) message).getDuration());
	            	viewHolder.duration.setText(Duration+" \"");
	                // Received audio plays from the left-hand button style.
	                viewHolder.playButton.setLeftSide(viewType == TYPE_FROM);
	                File file = new File(vioceCacheDir,message.getMessageId());
	                String path=file.getAbsolutePath();
	                // Downloads to vioceCacheDir/messageId when the file is missing, the same path
	                // sendMsg moves the user's own recordings to.
	                if(!file.exists()){
	                	//下载
	                	APPUtils.downFile(thisContext, ((AVIMAudioMessage) message).getFileUrl(),path);
	                }
	                viewHolder.playButton.setPath(path);
	                calculateWidth(viewHolder.playButton, Duration);
	            	viewHolder.content.setVisibility(View.GONE);
	            	viewHolder.imgarrow.setVisibility(View.VISIBLE);
	            	viewHolder.audioGroup.setVisibility(View.VISIBLE);
	            	viewHolder.image.setVisibility(View.GONE);
	            	viewHolder.rlLocation.setVisibility(View.GONE);
	                break;
	            case LocationMessageType:
	            	AVIMLocationMessage msgLocation=(AVIMLocationMessage)message;
	        	 	viewHolder.imgarrow.setVisibility(View.VISIBLE);
	        	 	// Stores the message for OC_LocationBrowser to read on click.
	        	 	viewHolder.rlLocation.setTag(msgLocation);
	        	 	viewHolder.rlLocation.setVisibility(View.VISIBLE);
	        	 	viewHolder.rlLocation.setOnClickListener(OC_LocationBrowser);
	        	 	viewHolder.txtLocation.setText(msgLocation.getText());
	            	viewHolder.content.setVisibility(View.GONE);
	            	viewHolder.image.setVisibility(View.GONE);
	            	viewHolder.audioGroup.setVisibility(View.GONE);
	            	break;
	            default:
	            	//不显示这个界面
	                break;
	        }
	        
	        return convertView;
	    }

	    /**
	     * Linear search of the member list by "ClientID"; returns null when the list is not loaded
	     * yet or no member matches.
	     */
	    private JSONObject findMessageFrom(String from){
	    	if(mParticipantsList != null){
	    		for(int i = 0 ; i < mParticipantsList.length();i++){
	    			JSONObject object = mParticipantsList.optJSONObject(i);
	    			if(from.equals(object.optString("ClientID"))){
	    				return object;
	    			}
	    		}
	    		return null;
	    	}else{
	    		return null;
	    	}
	    }
	    
		/**
		 * Appends and refreshes the rows; callers scroll if they need to.
		 */
		public void addMessage(AVIMTypedMessage message) {
			messageList.add(message);
			notifyDataSetChanged();
		}
	    
	    /**计算音频宽度*/
	    private void calculateWidth(View playButton, long Duration){
    		// The width grows with the clip length: 50 + seconds dp up to 120 s, 170 dp above
    		// that. For example 30 s gives 80 dp, and both 120 s and 200 s give 170 dp.
    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playButton.getLayoutParams();
	    	if(Duration>120){
	    		params.width =APPUtils.dip2px(thisContext, 170);
	    	}else{
	    		params.width =APPUtils.dip2px(thisContext,50+Duration);
	    	}
	    	playButton.setLayoutParams(params);
	    }
	    
 		/**照片浏览器*/
		private View.OnClickListener ImageBrowser_ToListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the message tagged in getView; clearing isScrollToLast keeps the list from
				// being replaced and scrolled when this screen resumes.
				AVIMImageMessage mImageMsg=(AVIMImageMessage)v.getTag();
				if(mImageMsg!=null){
					APPUtils.ImageBrowser_To(thisActivity, imageCacheDir+mImageMsg.getMessageId(), mImageMsg.getFileUrl());
					isScrollToLast=false;
				}
			}
		};
		/**地址浏览器*/
		private View.OnClickListener OC_LocationBrowser = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the location detail screen for the tagged message, and also skips the next
				// list replacement on return.
				AVIMLocationMessage mLocationMsg=(AVIMLocationMessage)v.getTag();
				if(mLocationMsg!=null){
					Activity_ChatLocation.startToSeeLocationDetail(Activity_ConvesationGroupChat.this, mLocationMsg.getLocation().getLatitude(), mLocationMsg.getLocation().getLongitude());
					isScrollToLast=false;
				}
			}
		};
	    /**
	     * Holds the parts of either row layout, so getView can fill them without looking them up
	     * again.
	     */
	    private class ViewHolder{
	        TextView content;
	        TextView createDate;
	        View audioGroup;
	        PlayButton playButton;
	        TextView fromName;
	        ImageView fromIcon;
	        View imgarrow;
	        View rlLocation;
	        TextView txtLocation;
	        TextView duration;
	        ImageView image;
	    }
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results are ignored.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case PHOTO_SEND_LOCATION:
				// Coordinates default to 0.0 when absent; only the address decides whether a
				// location is sent.
				double latitude=intent.getDoubleExtra("latitude", 0.00);
				double longitude=intent.getDoubleExtra("longitude", 0.00);
				String address=intent.getStringExtra("address");
				if(!TextUtils.isEmpty(address)){
					F_sendLocation(latitude, longitude, address);
				}else{
					CommonUtils.showToask(thisContext, "无法获取到您的位置信息！");
				}
				break;
			case 1111:
			case 1112:
				//从相册选择的图片
        		String localSelectPath = null;
                // The picker cases need the returned intent for its data URI.
                if (intent == null) {
                	CommonUtils.showToask(thisContext, "return intent is null");
                    break;
                }
                Uri uri = null;
                // Both cases read the data URI; the second also tries to keep the read and write
                // grants from the intent flags, and a SecurityException is only printed so the
                // send still goes ahead.
                if (requestCode == 1111) {
                    uri = intent.getData();
                } else {
                    uri = intent.getData();
                    int takeFlags =
                            intent.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                // Resolves the URI to a file path, which sendImage compresses and sends.
                localSelectPath =ProviderPathUtils.getPath(thisActivity, uri);
                sendImage(localSelectPath);
				break;
			case 1113:
				//拍照的图片
				sendImage(localImagePath);
				break;
			default:
				break;
			}
		}

	}
}
