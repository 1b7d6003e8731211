package com.dalveria.biz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.FragmentBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.PullToRefreshUtils;
import com.dalveria.biz.utils.UserData;
import com.leancloud.ChatManager;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.shenglian.utils.utils.StringUtils;
import com.tendcloud.tenddata.TCAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Map;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(R.layout.conversationlist)
public class Fragment_Main_Chat extends FragmentBase {
	/** 类名称 */
	private static final String FRAGMENTNAME = "Fragment_Main_Chat";

	/** View - 头部 */
	@ViewById(R.id.mHeader)
	Module_Header mHeader;
	@ViewById
	ListView lvList;
	@ViewById
	PtrFrameLayout ptrPullToRefresh;

	// 客户端Header
	@ViewById(R.id.txtHeader_Conversation)
	TextView txtHeader_Conversation;

	private JSONArray mConversationList;
	// 未读数量
	Map<String, String> unReadList;

	@AfterViews
	void initView() {
		Init(mHeader);
		txtHeader_Conversation.setVisibility(View.GONE);
		lvList.addFooterView(LayoutInflater.from(thisContext).inflate(R.layout.listview_footer_tendp, null));
		lvList.setAdapter(mConversationList_Adapter);

		// PullToRefresh初期化
		PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh);
		ptrPullToRefresh.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				UserData.Reload.Activity_Concersation = true;
				PageInit();
				ptrPullToRefresh.postDelayed(new Runnable() {
					@Override
					public void run() {
						ptrPullToRefresh.refreshComplete();
					}
				}, 1500);
			}
		});

		// 刷新画面
		UserData.Reload.Activity_Concersation = true;
	}

	@Click(R.id.txtHeader_Conversation_Create)
	void CreateConcersation() {
	}

	/** 画面初期化 */
	private void PageInit() {
		// 权限验证
		if (!APPUtils.RightCode_Check(thisActivity)) {
			return;
		}

		// 重新加载处理
		if (!UserData.Reload.Activity_Concersation) {
			return;
		}
		UserData.Reload.Activity_Concersation = false;
		// Unread提示列表
		unReadList = ChatManager.getInstance().getReadCountList();
		// 会话栈初期化
		mConversationList = new JSONArray();
		final JSONArray conversationList = mConversationList;

		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			@Override
			public void onCallEarliest() throws Exception {
				mHeader.Loading_Show(true);
			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				// 会话栈列取得接口获取
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,
						"http://cgi.service.example/mobile/biz/im/conversation_list", null);

				// JSONObject验证
				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
				if (!retValue.HasError) {
					retValue.ReturnObject = jsonValue.optJSONArray("data");
				}
				return retValue;
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				// 关闭 Loading...
				mHeader.Loading_Hide();

				// 错误判断
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisContext, pCallbackValue.Message);
					return;
				}

				// 取得接口成功后处理
				JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
				for (int i = 0; i < jsonValue.length(); i++) {
					conversationList.put(jsonValue.optJSONObject(i));
				}

				// 关闭NotDate画面
				mHeader.NotDate_Hide();
				if (mConversationList == null || mConversationList.length() == 0) {
					mHeader.NotDate_Show();
				}

				// Adapter处理通知
				mConversationList_Adapter.notifyDataSetChanged();
			}
		});

	}

	/** 查看会话栈 */
	private BaseAdapter mConversationList_Adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mConversationList == null ? 0 : mConversationList.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mConversationList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			JSONObject mValue = getItem(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.conversationlist_listview, null);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
				holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
				holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);

				holder.txtUnReadCount = (TextView) convertView.findViewById(R.id.txtUnReadCount);
				holder.linConversationTo = convertView.findViewById(R.id.linConversationTo);
				holder.linConversationTo.setOnClickListener(ConversationInfoTO_Listener);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mValue != null) {
				String name = mValue.optString("Name");
				// 名称
				holder.txtName.setText(name);
				// 时间
				holder.txtTime.setText(mValue.optString("UpdatedAt").substring(5, 16));
				// 最终会话
				holder.txtContent.setText(mValue.optJSONObject("LastMessage").optString("Message"));
				// 头像
				APPUtils.displayImage(mValue.optString("Photo"), holder.imgPhoto, true);

				// 会话类型，决定跳转画面
				holder.linConversationTo.setTag(mValue.optInt("Type"));
				// 对话ID
				holder.txtUnReadCount.setTag(mValue.optString("ObjectID"));
				// 未读数量
				bindUnReadCount(holder.txtUnReadCount);
			}
			return convertView;
		}

		class ViewHolder {
			TextView txtName;
			TextView txtTime;
			TextView txtContent;
			ImageView imgPhoto;

			TextView txtUnReadCount;
			View linConversationTo;
		}
	};

	/** 转向对话详细页面 */
	private View.OnClickListener ConversationInfoTO_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 清理未读消息
			View txtUnReadCount = v.findViewById(R.id.txtUnReadCount);
			txtUnReadCount.setVisibility(View.GONE);
			String ObjectID = (String) txtUnReadCount.getTag();
			ChatManager.getInstance().removeUnRead(ObjectID, false);

			// 切换会话画面
			switch (StringUtils.ToInt(v.getTag())) {
			case 4:
			case 5:
				APPUtils.ConversationGroup_To(thisActivity, 1, ObjectID);
				break;
			default:
				APPUtils.ConversationInfo_To(thisActivity, 1, ObjectID);
				break;
			}
		}
	};

	// IM消息未读监听
	private ChatManager.UnReadMessageListener unReadMessageListener = new ChatManager.UnReadMessageListener() {

		@Override
		public void unReadChanged() {
			UserData.Reload.Activity_Concersation = true;
			PageInit();
		}
	};

	/** 绑定会话的未读消息 */
	private void bindUnReadCount(TextView view) {
		String conversationid = (String) view.getTag();
		if (!unReadList.containsKey(conversationid)) {
			view.setVisibility(View.GONE);
		} else {
			String strCount = unReadList.get(conversationid);
			int intCount = StringUtils.ToInt(strCount);
			if (intCount <= 0) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				view.setText(strCount);
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		PageInit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 注册会话栈未读监听
		ChatManager.setUnReadMessagelistener(unReadMessageListener);

		// 刷行页面
		PageInit();

		// TD统计
		TCAgent.onPageStart(getActivity(), FRAGMENTNAME);
	}

	@Override
	public void onPause() {
		super.onPause();

		// TD统计
		TCAgent.onPageEnd(getActivity(), FRAGMENTNAME);
	}
}
