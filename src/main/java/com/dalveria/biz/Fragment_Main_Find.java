package com.dalveria.biz;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.FragmentBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.PullToRefreshUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(R.layout.main_backlog)
public class Fragment_Main_Find extends FragmentBase {

	/** 类名称 */
	private static final String FRAGMENTNAME = "Fragment_Main_Find";

	/** View - 头部 */
	@ViewById(R.id.mHeader)
	Module_Header mHeader;
	@ViewById
	ListView lvBacklogList;
	@ViewById
	PtrFrameLayout ptrPullToRefresh;

	// 分页参数
	private boolean boolPageLoading = false;// Loading...标记
	private boolean boolPageEnd = false;// 分页结束标记
	private boolean P_Get = true;// 总数标记
	private int P_Current = 0;// 当前页面页数
	private int P_Total = 0;// 总数
	private int P_MaxCode = 0;// 最大页数
	private int iDisplayLength = 20;// 列表显示项数
	private JSONArray mBacklogArray;// 查看栈

	@AfterViews
	void initView() {
		Init(mHeader);
		lvBacklogList.setAdapter(AP_BacklogStore);
		lvBacklogList.setOnScrollListener(StoreList_OnScrollListener);

		// PullToRefresh初期化
		PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh);
		ptrPullToRefresh.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				UserData.Reload.Fragment_Main_Find = true;
				PageInit();
				ptrPullToRefresh.postDelayed(new Runnable() {
					@Override
					public void run() {
						ptrPullToRefresh.refreshComplete();
					}
				}, 1000);
			}
		});

		// 刷新画面
		UserData.Reload.Fragment_Main_Find = true;
	}

	private void PageInit() {
		// 权限验证
		if (!APPUtils.RightCode_Check(thisActivity)) {
			return;
		}
		// 网络验证
		if (!APPUtils.Network_Check(thisContext)) {
			return;
		}
		if (!UserData.Reload.Fragment_Main_Find || boolPageLoading) {
			return;
		}

		// 分页栈参数初期化
		P_Get = true;
		P_Current = 0;
		P_Total = 0;
		P_MaxCode = 0;
		boolPageEnd = false;
		mBacklogArray = new JSONArray();

		PageData();
	}

	private void PageData() {
		// 列表活性化状态检查
		if (!UserData.Reload.Fragment_Main_Find) {
			return;
		}
		UserData.Reload.Fragment_Main_Find = false;
		// 分页结束状态检查
		if (boolPageEnd || boolPageLoading) {
			return;
		}
		boolPageLoading = true;
		// 查看数据取得
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			@Override
			public void onCallEarliest() throws Exception {
				// Loading 显示
				mHeader.Loading_Show();
			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				// 参数准备
				ContentValues params = new ContentValues();
				params.put("P_Get", P_Get);
				params.put("P_Total", P_Total);
				params.put("P_MaxCode", P_MaxCode);
				params.put("iDisplayStart", (P_Current) * iDisplayLength);
				params.put("iDisplayLength", iDisplayLength);

				// 接口处理
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,
						"http://cgi.service.example/mobile/biz/user/message_list", params);
				// JSONObject验证
				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);

				// JSONObject正确处理
				if (!retValue.HasError) {
					// 总数
					jsonValue = jsonValue.optJSONObject("data");
					P_Total = jsonValue.optInt("iTotalRecords");
					P_MaxCode = jsonValue.optInt("sMaxCode");

					// 返回值设定
					retValue.ReturnObject = jsonValue.optJSONArray("aaData");
				}

				return retValue;
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				// 完成标记
				boolPageLoading = false;

				// 关闭 Loading...
				mHeader.Loading_Hide();

				// 错误判断
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisContext, pCallbackValue.Message);
					if (UserData.Reload.Fragment_Main_Find) {
						PageInit();
					}
					return;
				}

				JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;

				// 取得数据 少于页面显示的数量，判定已取得所有查看
				if (jsonValue.length() < iDisplayLength) {
					boolPageEnd = true;
				}
				// 查看预览赋值
				for (int i = 0; i < jsonValue.length(); i++) {
					mBacklogArray.put(jsonValue.optJSONObject(i));
				}
				P_Current++;

				// 关闭NotDate画面
				mHeader.NotDate_Hide();
				if (mBacklogArray == null || mBacklogArray.length() == 0) {
					mHeader.NotDate_Show();
				}

				// Adapter处理通知
				AP_BacklogStore.notifyDataSetChanged();

				// 重设ListView对康总高度
				CommonUtils.setListViewHeightBasedOnChildren(lvBacklogList);

				// 加载中收到的刷新
				if (UserData.Reload.Fragment_Main_Find) {
					PageInit();
				}
			}
		});
	}

	private BaseAdapter AP_BacklogStore = new BaseAdapter() {

		@Override
		public int getCount() {
			return mBacklogArray == null ? 0 : mBacklogArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mBacklogArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.main_backlog_listview, null);
				holder.vContent = convertView.findViewById(R.id.vContent);
				holder.vStatu = convertView.findViewById(R.id.vStatu);

				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
				holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
				holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject mValue = getItem(position);
			holder.vContent.setTag(mValue.optInt("Message_ID"));
			holder.vContent.setOnClickListener(OC_LookMessage);

			holder.txtTitle.setText(mValue.optString("Title"));
			holder.txtContent.setText(mValue.optString("Content"));
			holder.txtTime.setText(mValue.optString("Create_Date"));

			switch (mValue.optInt("Category_ID")) {
			case 1:
				APPUtils.displayImage("drawable://" + R.drawable.message_secure, holder.imgPhoto, false, false);
				break;
			case 2:
				APPUtils.displayImage("drawable://" + R.drawable.message_manage, holder.imgPhoto, false, false);
				break;
			case 3:
				APPUtils.displayImage("drawable://" + R.drawable.message_risen, holder.imgPhoto, false, false);
				break;
			default:
				APPUtils.displayImage("drawable://" + R.drawable.message_risen, holder.imgPhoto, false, false);
				break;
			}

			holder.vStatu.setVisibility(View.GONE);
			if (mValue.optInt("Status") == 1) {
				holder.vStatu.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			View vContent;
			View vStatu;
			TextView txtTitle;
			TextView txtContent;
			TextView txtTime;
			ImageView imgPhoto;
		}
	};

	/** 查看愿点击 */
	private View.OnClickListener OC_LookMessage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 参数验证
			if (v.getTag() != null && (Integer) v.getTag() >= 0) {
				v.findViewById(R.id.vStatu).setVisibility(View.GONE);
				// 画面切换
				APPUtils.BacklogInfo_To(thisActivity, (Integer) v.getTag());
			}
		}
	};

	/** 预览列表滚动事件 */
	private AbsListView.OnScrollListener StoreList_OnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1)) {
				UserData.Reload.Fragment_Main_Find = true;
				PageData();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		PageInit();
	}

	@Override
	public void onResume() {
		super.onResume();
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
