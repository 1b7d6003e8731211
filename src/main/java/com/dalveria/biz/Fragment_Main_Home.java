/*
 * Home screen fragment that shows the company name, a member search box, order and member
 * shortcuts, and a stats panel with five period tabs. PageInit loads the stats and runs from
 * onResume, onHiddenChanged and pull-to-refresh. The shared UserData.Reload.Fragment_Main_Home
 * flag gates each load: initView and pull-to-refresh set it, and PageInit clears it before
 * fetching. The background result fills the five period JSON fields and then selects Today, and
 * tab clicks do nothing until that first load has filled mToday.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.FragmentBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.PullToRefreshUtils;
import com.dalveria.biz.utils.UserData;
import com.shenglian.utils.module.Module_EditText;
import com.shenglian.utils.utils.CommonUtils;
import com.shenglian.utils.utils.ImageUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DecimalFormat;
import java.util.Random;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment(R.layout.main_home)
public class Fragment_Main_Home extends FragmentBase{

    /**
     * Page name passed to both the onResume and onPause tracking calls, so the two calls are
     * reported as one page visit.
     */
    private final static String FRAGMENTNAME = "Fragment_Main_Home";
   //为了统计数据
   private JSONObject mYesterday, mToday, mWeek, mFifteen, mMonth;
        
    @ViewById(R.id.mHeader)
    Module_Header mHeader;
    @ViewById Module_EditText etSearch;
    @ViewById ImageView imgHomeSearchBg;
    @ViewById TextView txtSearchEnter;
    @ViewById ImageView imgHomeOrder, imgHomeMember, imgHomeEmployee, imgHomeMemerCard;
    @ViewById TextView txtNavToday, txtNavYesterday, txtNavWeek, txtNavHalfMonth, txtNavMonth, txtPensonFlow, txtOrder, txtAmount;
    @ViewById ImageView imgHomeSubscribe, imgHomeMaintenance, imgHomeStock, imgHomeDue, imgHomeAmount;
    @ViewById PtrFrameLayout ptrPullToRefresh;

    @AfterViews
    void initView(){
    	Init(mHeader);//初始化
    	
    	PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh);

        mHeader.txtHeader_Title.setText(UserData.Company);
        
        //Button_Setting
        imgHomeOrder.setImageResource(R.drawable.main_home_order);
        imgHomeMember.setImageResource(R.drawable.main_home_member);
        
        //背景Repeater
        imgHomeSearchBg.post(new Runnable() {
            public void run() {
                // Skips tiling when the view was laid out with no height.
                if(imgHomeSearchBg.getHeight()>0) {
                    imgHomeSearchBg.setImageBitmap( ImageUtils.createRepeater(thisContext, imgHomeSearchBg.getWidth(), imgHomeSearchBg.getHeight(), R.drawable.icon_header_texture, 32));
                }
            }
        });

        //只有在输入时显示确定按钮
        etSearch.addOnFocusListener(new Module_EditText.OnFocusListener() {
            @Override
            public void onFocusChanage(View view, boolean hasFocus) {
                // The confirm button shows only while the field has focus. Right padding grows to
                // 60dp while it is visible and returns to 10dp when it is gone, so the text keeps
                // clear of the button.
                txtSearchEnter.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                if (hasFocus) {
                	 etSearch.setPadding(CommonUtils.dip2px(thisContext, 10), 0,  CommonUtils.dip2px(thisContext, 60), 0);
                } else {
                    etSearch.setPadding(CommonUtils.dip2px(thisContext, 10), 0,  CommonUtils.dip2px(thisContext, 10), 0);;
                }
            }
        });
        
        // ptr pull to refresh
        ptrPullToRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Uses the library's default test: a pull starts a refresh only when the content
                // is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Sets the flag before calling PageInit, because PageInit returns without fetching
                // when the flag is false.
                UserData.Reload.Fragment_Main_Home = true;
                PageInit();
                // The refresh indicator closes after a fixed one second, whether or not the
                // request has finished.
                ptrPullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrPullToRefresh.refreshComplete();
                    }
                }, 1000);
            }
        });
        
        // Marks the data stale so the PageInit call from the first onResume actually fetches it.
        UserData.Reload.Fragment_Main_Home = true; //进行刷新~
    }

    //查找
    @Click(R.id.txtSearchEnter)
    void SearchEnter(){
    	// Only an empty string is rejected; text made only of spaces is still sent to the user
    	// list as the query.
    	if(etSearch.getText().toString().isEmpty()){
    		CommonUtils.showToask(thisContext, "内容不能为空");
    	}else{
    		APPUtils.UserList_To(thisActivity,etSearch.getText().toString());
    	}
    }
    

    //开单
    @Click({R.id.rlOrder ,R.id.rlMember})
    void OrderOrUser_To(View view){
        // Both shortcut rows share this handler, and the clicked view's id picks the destination
        // screen.
        switch (view.getId()) {
		case R.id.rlOrder:
            APPUtils.Order_To(thisActivity);
			break;
		case R.id.rlMember:
			APPUtils.User_To(thisActivity);
			break;
		default:
	    	break;
		}
    }
    
    //改变Nav颜色
    @Click({R.id.txtNavToday, R.id.txtNavYesterday, R.id.txtNavWeek, R.id.txtNavHalfMonth, R.id.txtNavMonth})
    void changeNav(View view) {
        // The period fields stay null until the first successful load, so taps before then change
        // neither colours nor numbers.
        if (mToday == null) { return; } //统计数据未加载
        setChangeNavColor(view);
    }
    
    //变色
    public void setChangeNavColor(View view) {

        // Every tab is first reset to the unselected gray background and text colour. The switch
        // below then highlights only the tapped one, using the unselected background colour as its
        // text colour.
        txtNavToday.setBackgroundColor(getResources().getColor(R.color.ui_gray_04));
        txtNavYesterday.setBackgroundColor(getResources().getColor(R.color.ui_gray_04));
        txtNavWeek.setBackgroundColor(getResources().getColor(R.color.ui_gray_04));
        txtNavHalfMonth.setBackgroundColor(getResources().getColor(R.color.ui_gray_04));
        txtNavMonth.setBackgroundColor(getResources().getColor(R.color.ui_gray_04));
        txtNavToday.setTextColor(getResources().getColor(R.color.ui_gray_14));
        txtNavYesterday.setTextColor(getResources().getColor(R.color.ui_gray_14));
        txtNavWeek.setTextColor(getResources().getColor(R.color.ui_gray_14));
        txtNavHalfMonth.setTextColor(getResources().getColor(R.color.ui_gray_14));
        txtNavMonth.setTextColor(getResources().getColor(R.color.ui_gray_14));
        
        new Random();
        switch (view.getId()) {
            case R.id.txtNavToday:
            	txtNavToday.setBackgroundColor(getResources().getColor(R.color.ui_red_07));
            	txtNavToday.setTextColor(getResources().getColor(R.color.ui_gray_04));
            	// Each of the five cases reads the same three keys from its own period object.
            	// optString gives an empty string when a key is missing.
            	txtPensonFlow.setText(mToday.optString("Customer_Count_Today"));
                txtOrder.setText( mToday.optString("Service_Count") );    
                // The "0" pattern shows the amount with no decimals, rounding half-even: 1234.5
                // shows as 1234 and 1235.5 as 1236.
                txtAmount.setText( new DecimalFormat("0").format(mToday.optDouble("Total_Amt")));
                break;

            case R.id.txtNavYesterday:
            	txtNavYesterday.setBackgroundColor(getResources().getColor(R.color.ui_red_07));
            	txtNavYesterday.setTextColor(getResources().getColor(R.color.ui_gray_04));
            	
            	txtPensonFlow.setText(mYesterday.optString("Customer_Count_Today"));
                txtOrder.setText( mYesterday.optString("Service_Count") );    
                txtAmount.setText( new DecimalFormat("0").format(mYesterday.optDouble("Total_Amt")));
                break;
                
            case R.id.txtNavWeek:
            	txtNavWeek.setBackgroundColor(getResources().getColor(R.color.ui_red_07));
            	txtNavWeek.setTextColor(getResources().getColor(R.color.ui_gray_04));
            	
            	txtPensonFlow.setText(mWeek.optString("Customer_Count_Today"));
                txtOrder.setText( mWeek.optString("Service_Count") );    
                txtAmount.setText( new DecimalFormat("0").format(mWeek.optDouble("Total_Amt")));

                break;
                
            case R.id.txtNavHalfMonth:
            	txtNavHalfMonth.setBackgroundColor(getResources().getColor(R.color.ui_red_07));
            	txtNavHalfMonth.setTextColor(getResources().getColor(R.color.ui_gray_04));
            	
            	txtPensonFlow.setText(mFifteen.optString("Customer_Count_Today"));
                txtOrder.setText( mFifteen.optString("Service_Count") );    
                txtAmount.setText( new DecimalFormat("0").format(mFifteen.optDouble("Total_Amt")));
                break;
                
            case R.id.txtNavMonth:
            	txtNavMonth.setBackgroundColor(getResources().getColor(R.color.ui_red_07));
            	txtNavMonth.setTextColor(getResources().getColor(R.color.ui_gray_04));
            	
            	txtPensonFlow.setText(mMonth.optString("Customer_Count_Today"));
                txtOrder.setText( mMonth.optString("Service_Count") );    
                txtAmount.setText( new DecimalFormat("0").format(mMonth.optDouble("Total_Amt")));
            	
                break;
        }
    }
    
    /**
     * Expects the clicked view's tag to hold a String member id; a tag of any other type makes the
     * cast throw.
     */
    private View.OnClickListener MemberInfo_To_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            APPUtils.MemberInfo_To(thisActivity, (String) view.getTag());
        }
    };

    //一个页面初始化
    private void PageInit(){
    	
         // If either check fails, the method returns with the reload flag untouched, so the next
         // call tries again.
         if(APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext)){
			
		    // Fragment_Main_Home刷新标识
		    if (!UserData.Reload.Fragment_Main_Home) { return; }
		    // Cleared before the request starts, so repeated onResume or onHiddenChanged calls do
		    // not start duplicate loads. After a failed request the flag stays false, and in this
		    // class only pull-to-refresh sets it true again.
		    UserData.Reload.Fragment_Main_Home = false;
			
	    	// Three stages run in order: show the header spinner, run the query in the background,
	    	// then hide the spinner and apply the result in the callback.
	    	AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
	               @Override
	               public void onCallEarliest() throws Exception {
	                   mHeader.Loading_Show();
	               }
	           }, new Callable<ReturnValue>() {
	               @Override
	               public ReturnValue call() throws Exception {
	                   ContentValues params = new ContentValues();
	                   // Sends an empty parameter set; the query needs nothing beyond what
	                   // InterfaceUtils adds itself.
	                   JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.biz-service.example/mobile/biz/data/operation", params);
                       ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                       // On success the whole response is swapped for its "data" object, and that
                       // is what the callback casts. On error ReturnObject is left alone and only
                       // Message is used.
                       if(!retValue.HasError){                    	   
                    	   jsonValue = jsonValue.optJSONObject("data");
                    	   retValue.ReturnObject = jsonValue;
                       }
                        return retValue;
	               }
	           }, new Callback<ReturnValue>() {
	               @Override
	               public void onCallback(ReturnValue pCallbackValue) {
	                   mHeader.Loading_Hide();
	                   if (pCallbackValue.HasError) {
		                   CommonUtils.showToask(thisContext, pCallbackValue.Message);
	                   } else {
	                       JSONObject jsonObject = (JSONObject)pCallbackValue.ReturnObject;
	                       
	                       // optJSONObject returns null for any period key that is absent from the
	                       // response.
	                       mYesterday = jsonObject.optJSONObject("Yesterday");
	               		   mToday = jsonObject.optJSONObject("Today");
	               		   mWeek = jsonObject.optJSONObject("Week");
	               		   mFifteen = jsonObject.optJSONObject("Fifteen");
	               		   mMonth = jsonObject.optJSONObject("Month");
	                       
	               		   // After each load, Today is selected and its numbers are shown,
	               		   // whichever tab was selected before.
	               		   setChangeNavColor(txtNavToday);//默认为今天
	               }
	           }
	    	});
          }
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume but fetches only while the reload flag is set.
        PageInit();
 
        TCAgent.onPageStart(getActivity(),FRAGMENTNAME);    // 统计Fragment界面
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Ends the page timing that onResume started.
        TCAgent.onPageEnd(getActivity(), FRAGMENTNAME);     // 统计Fragment界面
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Called both when the fragment is hidden and when it is shown again. The reload flag
        // decides whether either call fetches anything.
        PageInit();
    }
}
