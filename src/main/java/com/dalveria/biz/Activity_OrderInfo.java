/*
 * Shows one service order's details: the intent supplies an order number, PageInit posts it to the
 * order-info endpoint, and the callback fills the header, the money summary, an eight-stage
 * progress track, and the service, parts, other-charge and package-consumption sections. initView
 * must run first, because it binds every widget, attaches the package adapter and raises the
 * reload flag in UserData that PageInit checks and then clears. PageInit is called on each
 * onResume and on each pull-to-refresh, but it only fetches while that flag is set, so a plain
 * resume does not reload unless something has raised the flag again. The section totals and the
 * package list are fields that are reset before every fetch and refilled by the callback.
 */
package com.dalveria.biz;

import android.content.ContentValues;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.ActivityBase;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.PullToRefreshUtils;
import com.dalveria.biz.utils.UserData;
import com.joanzapata.iconify.widget.IconTextView;
import com.shenglian.utils.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import com.tendcloud.tenddata.TCAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DecimalFormat;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.order_packageinfo)
public class Activity_OrderInfo extends ActivityBase {
    /**
     * Order number read from the intent extra "Order_ID" and sent as order_no; it is only assigned
     * in initView.
     */
    private String Order_ID;
    private View txtButtonCancel;
    /**
     * Section containers that the callback makes visible only when the matching response list has
     * at least one row; vOrderConsume is made visible inside the package loop.
     */
    private View vOrderService;
    private View vOrderGoods;
    private View vOrderOther;
    private View vOrderConsume;
    private View linOrderClear;
    private TextView txtOrderServiceAmt;
    private TextView txtOrderGoodsAmt;
    private TextView txtOrderOtherAmt;
    private TextView txtOrderConsumeAmt;
    /**
     * Running totals of the rows whose Settlement_Type is 1. PageInit zeroes them before each
     * fetch, so a refresh does not add onto the previous sums.
     */
    private double ServiceAmt;
    private double GoodsAmt;
    private double OtherAmt;

    private TextView txtStoreName;
    private TextView txtOrderID;
    private TextView txtOrderTime;
    private ImageView imgCarBrand;
    private TextView txtCarLinense;
    private TextView txtCarName;
    private TextView txtOrder_Amt;
    private TextView txtPackage_Amt;
    private TextView txtBalance_Amt;
    private TextView txtLeft_Amt;
    private TextView txtTotal_Amt;

    /**
     * Each line is coloured by the stage whose point follows it: Factory drives the Cashier line,
     * Cash the Settlement line, Clearing the Completed line, Completion the Construction line,
     * Construction the Receive line, Merchandise the Dispatching line and Task the Arriving line,
     * while Create only has a point.
     */
    private View vProgress_Arriving_Line;
    private View vProgress_Dispatching_Line;
    private View vProgress_Receive_Line;
    private View vProgress_Construction_Line;
    private View vProgress_Completed_Line;
    private View vProgress_Settlement_Line;
    private View vProgress_Cashier_Line;
    private IconTextView txtProgress_Arriving_Point;
    private IconTextView txtProgress_Dispatching_Point;
    private IconTextView txtProgress_Receive_Point;
    private IconTextView txtProgress_Construction_Point;
    private IconTextView txtProgress_Completed_Point;
    private IconTextView txtProgress_Settlement_Point;
    private IconTextView txtProgress_Cashier_Point;
    private IconTextView txtProgress_Factory_Point;
    private TextView txtStatusText;
    private LinearLayout linOrderService;
    private LinearLayout linOrderGoods;
    private LinearLayout linOrderOther;

    private ListView lvOrderConsume;
    /**
     * Sum of Price_Used over every package row, with no Settlement_Type filter, unlike the three
     * totals above.
     */
    private double ConsumeAmt;
    //套餐列表数据源
    private JSONArray ConsumeList;

    @ViewById
    PtrFrameLayout ptrPullToRefresh;  //list刷新

    /**
     * Runs once after the layout is set. It reads the order number, binds the widgets, wires up
     * back and pull-to-refresh, and raises the reload flag so that the following onResume does the
     * first load.
     */
    @AfterViews
    void initView() {
        Init();
        //初始化界面
        Order_ID = getIntent().getStringExtra("Order_ID");
        //检测Order_ID
        if (Order_ID.isEmpty()) {
            // An empty order number shows a toast and calls finish(). finish only schedules the
            // close, so the rest of this method still runs and binds the views.
            CommonUtils.showToask(thisContext, "无效订单");
            finish();
        }
        //初始化界面控件
        txtButtonCancel = findViewById(R.id.txtButtonCancel);
        vOrderService = findViewById(R.id.vOrderService);
        vOrderGoods = findViewById(R.id.vOrderGoods);
        vOrderOther = findViewById(R.id.vOrderOther);
        vOrderConsume = findViewById(R.id.vOrderConsume);
        linOrderClear = findViewById(R.id.linOrderClear);
        imgCarBrand = (ImageView) findViewById(R.id.imgCarBrand);
        txtCarLinense = (TextView) findViewById(R.id.txtCarLinense);
        txtCarName = (TextView) findViewById(R.id.txtCarName);
        txtStoreName = (TextView) findViewById(R.id.txtStoreName);
        txtOrderID = (TextView) findViewById(R.id.txtOrderID);
        txtOrderTime = (TextView) findViewById(R.id.txtOrderTime);
        txtStatusText = (TextView) findViewById(R.id.txtStatusText);
        txtOrderServiceAmt = (TextView) findViewById(R.id.txtOrderServiceAmt);
        txtOrderGoodsAmt = (TextView) findViewById(R.id.txtOrderGoodsAmt);
        txtOrderOtherAmt = (TextView) findViewById(R.id.txtOrderOtherAmt);
        txtOrderConsumeAmt = (TextView) findViewById(R.id.txtOrderConsumeAmt);
        txtOrder_Amt = (TextView) findViewById(R.id.txtOrder_Amt);
        txtPackage_Amt = (TextView) findViewById(R.id.txtPackage_Amt);
        txtBalance_Amt = (TextView) findViewById(R.id.txtBalance_Amt);
        txtLeft_Amt = (TextView) findViewById(R.id.txtLeft_Amt);
        txtTotal_Amt = (TextView) findViewById(R.id.txtTotal_Amt);
        vProgress_Arriving_Line = findViewById(R.id.vProgress_Arriving_Line);
        vProgress_Dispatching_Line = findViewById(R.id.vProgress_Dispatching_Line);
        vProgress_Receive_Line = findViewById(R.id.vProgress_Receive_Line);
        vProgress_Construction_Line = findViewById(R.id.vProgress_Construction_Line);
        vProgress_Completed_Line = findViewById(R.id.vProgress_Completed_Line);
        vProgress_Settlement_Line = findViewById(R.id.vProgress_Settlement_Line);
        vProgress_Cashier_Line = findViewById(R.id.vProgress_Cashier_Line);
        txtProgress_Arriving_Point = (IconTextView) findViewById(R.id.txtProgress_Arriving_Point);
        txtProgress_Dispatching_Point = (IconTextView) findViewById(R.id.txtProgress_Dispatching_Point);
        txtProgress_Receive_Point = (IconTextView) findViewById(R.id.txtProgress_Receive_Point);
        txtProgress_Construction_Point = (IconTextView) findViewById(R.id.txtProgress_Construction_Point);
        txtProgress_Completed_Point = (IconTextView) findViewById(R.id.txtProgress_Completed_Point);
        txtProgress_Settlement_Point = (IconTextView) findViewById(R.id.txtProgress_Settlement_Point);
        txtProgress_Cashier_Point = (IconTextView) findViewById(R.id.txtProgress_Cashier_Point);
        txtProgress_Factory_Point = (IconTextView) findViewById(R.id.txtProgress_Factory_Point);
        linOrderService = (LinearLayout) findViewById(R.id.linOrderService);
        linOrderGoods = (LinearLayout) findViewById(R.id.linOrderGoods);
        linOrderOther = (LinearLayout) findViewById(R.id.linOrderOther);
        // The adapter is attached before ConsumeList exists; its getCount treats null as zero rows
        // until PageInit creates the array.
        lvOrderConsume = (ListView) findViewById(R.id.lvOrderConsume);
        //初始化消耗套餐列表
        lvOrderConsume.setAdapter(AP_ConsumeList);
        // Back simply closes this screen without touching the reload flag.
        findViewById(R.id.txtButtonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });
        //刷新列表
        PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh); //下拉刷新UI
        // checkCanDoRefresh defers to the library default, which allows the pull only when the
        // content is scrolled to its top.
        ptrPullToRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                //刷新信息
                UserData.Reload.Activity_OrderInfo = true;
                //刷新数据
                PageInit();
                // The refresh header closes after a fixed 1000 ms whether or not the request has
                // finished, or even started, since PageInit can return early on a failed check.
                ptrPullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrPullToRefresh.refreshComplete();
                    }
                }, 1000);
            }
        });
        // Set at the end so that the onResume which follows finds it true and performs the first
        // load.
        UserData.Reload.Activity_OrderInfo = true;
    }

    //初始化界面信息
    private void PageInit() {
        // The three guards run in order and each returns silently. Only when the rights check and
        // the network check pass and the reload flag is set does a request go out.
        if (!APPUtils.RightCode_Check(thisActivity)) {
            return;
        }
        //验证网络
        if (!APPUtils.Network_Check(thisContext)) {
            return;
        }
        //判断是否需要重新加载
        if (!UserData.Reload.Activity_OrderInfo) {
            return;
        }
        // Cleared before the request starts, so an onResume that arrives while this request is in
        // flight returns early instead of sending a second one.
        UserData.Reload.Activity_OrderInfo = false;
        //初始化数据
        ConsumeList = new JSONArray();
        // Totals and the package array are reset here, before the request, so that the callback
        // only adds rows from this response.
        ServiceAmt = GoodsAmt = OtherAmt = ConsumeAmt = 0;
        // doAsync takes three stages: onCallEarliest shows the loading header, call() performs the
        // blocking query and returns a ReturnValue, and onCallback receives that value to update
        // the views.
        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {
                mHeader.Loading_Show();
            }
        }, new Callable<ReturnValue>() {
            @Override
            public ReturnValue call() throws Exception {
                ContentValues params = new ContentValues();
                params.put("order_no", Order_ID);  // 订单编号
                // The order number is posted as order_no, and checkJSONObject turns the raw reply
                // into a ReturnValue with HasError and Message.
                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://api.example/mobile/biz/sorder/info", params);
                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                // On success the object under "data" replaces ReturnObject, so the callback can
                // cast it straight to JSONObject.
                if (!retValue.HasError) {
                    retValue.ReturnObject = jsonValue.getJSONObject("data");
                }
                return retValue;
            }
        }, new Callback<ReturnValue>() {
            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                mHeader.Loading_Hide();
                // Any error shows the message and closes the screen, so nothing from a failed
                // reply is rendered.
                if (pCallbackValue.HasError) {
                    //获取信息错误或失败
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                    finish();
                } else {
                    JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
                    //显示数据
                    APPUtils.displayImage(jsonValue.optString("Brand_Photo"), imgCarBrand);//品牌图像
                    // optString gives an empty string for a missing PlateNo, which also selects
                    // the placeholder text.
                    txtCarLinense.setText(jsonValue.optString("PlateNo").isEmpty() ? "车牌号（未显示）" : jsonValue.optString("PlateNo"));//车牌
                    txtCarName.setText(jsonValue.optString("Car_Name"));//车辆型号
                    txtStoreName.setText(jsonValue.optString("Store_Name"));//门店名称
                    txtOrderID.setText(jsonValue.optString("Order_No"));//订单编号
                    txtOrderTime.setText(jsonValue.optString("Create_Date"));//订单时间
                    // Each amount goes through DecimalFormat("0.00"), so 12.5 is shown as ￥12.50元
                    // and 3 as ￥3.00元.
                    txtOrder_Amt.setText("￥" + new DecimalFormat("0.00").format(jsonValue.optDouble("Order_Amt")) + "元");
                    txtPackage_Amt.setText("￥" + new DecimalFormat("0.00").format(jsonValue.optDouble("Package_Amt")) + "元");//套餐优惠减
                    txtBalance_Amt.setText("￥" + new DecimalFormat("0.00").format(jsonValue.optDouble("Balance_Amt")) + "元");//结算金额
                    txtLeft_Amt.setText("￥" + new DecimalFormat("0.00").format(jsonValue.optDouble("Left_Amt")) + "元");//待收金额
                    txtTotal_Amt.setText("￥" + new DecimalFormat("0.00").format(jsonValue.optDouble("Total_Amt")) + "元");//合计
                    //设置进度图像
                    vProgress_Arriving_Line.setBackgroundResource(R.drawable.orderinfo_progress_wait);
                    // Every line and point background is first reset to the waiting drawable, so
                    // after a refresh no stage keeps a done or current look from the previous
                    // load; the checks below overwrite only stages that report Complete or
                    // Current.
                    vProgress_Dispatching_Line.setBackgroundResource(R.drawable.orderinfo_progress_wait);
                    vProgress_Receive_Line.setBackgroundResource(R.drawable.orderinfo_progress_wait);
                    vProgress_Construction_Line.setBackgroundResource(R.drawable.orderinfo_progress_wait);
                    vProgress_Completed_Line.setBackgroundResource(R.drawable.orderinfo_progress_wait);
                    vProgress_Settlement_Line.setBackgroundResource(R.drawable.orderinfo_progress_wait);
                    vProgress_Cashier_Line.setBackgroundResource(R.drawable.orderinfo_progress_wait);
                    txtProgress_Arriving_Point.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
                    txtProgress_Dispatching_Point.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
                    txtProgress_Receive_Point.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
                    txtProgress_Construction_Point.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
                    txtProgress_Completed_Point.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
                    txtProgress_Settlement_Point.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
                    txtProgress_Cashier_Point.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
                    txtProgress_Factory_Point.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
                    //处理订单状态
                    JSONObject Status = jsonValue.optJSONObject("Status");
                    //出厂
                    JSONObject Factory = Status.optJSONObject("Factory");
                    // Stages are read from the last, Factory, back to the first, Create. Each
                    // Current branch writes txtStatusText, so when several stages report Current,
                    // the earliest stage's text is what remains. Each stage object is read without
                    // a null check, so the response must hold all eight.
                    if (Factory.optString("Complete").equalsIgnoreCase("true")) {
                        txtStatusText.setText("订单已出厂");
                        txtProgress_Factory_Point.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
                        vProgress_Cashier_Line.setBackgroundResource(R.drawable.orderinfo_progress_done);
                        txtProgress_Factory_Point.setText("{fa-check}");
                    } else if (Factory.optString("Current").equalsIgnoreCase("true")) {
                        txtStatusText.setText("订单已收银");
                        txtProgress_Factory_Point.setBackgroundResource(R.drawable.orderinfo_progress_current_point);
                        vProgress_Cashier_Line.setBackgroundResource(R.drawable.orderinfo_progress_current);
                    }
                    //收银
                    JSONObject Cash = Status.optJSONObject("Cash");
                    // From here on, a Complete branch only marks its point with a check icon and
                    // its line as done. The status text comes from whichever stage reports
                    // Current, or from Factory being complete.
                    if (Cash.optString("Complete").equalsIgnoreCase("true")) {
                        txtProgress_Cashier_Point.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
                        vProgress_Settlement_Line.setBackgroundResource(R.drawable.orderinfo_progress_done);
                        txtProgress_Cashier_Point.setText("{fa-check}");
                    } else if (Cash.optString("Current").equalsIgnoreCase("true")) {
                        txtStatusText.setText("订单已结算");
                        txtProgress_Cashier_Point.setBackgroundResource(R.drawable.orderinfo_progress_current_point);
                        vProgress_Settlement_Line.setBackgroundResource(R.drawable.orderinfo_progress_current);
                    }
                    //结算
                    JSONObject Clearing = Status.optJSONObject("Clearing");
                    if (Clearing.optString("Complete").equalsIgnoreCase("true")) {
                        txtProgress_Settlement_Point.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
                        vProgress_Completed_Line.setBackgroundResource(R.drawable.orderinfo_progress_done);
                        txtProgress_Settlement_Point.setText("{fa-check}");
                    } else if (Clearing.optString("Current").equalsIgnoreCase("true")) {
                        txtStatusText.setText("订单已竣工");
                        txtProgress_Settlement_Point.setBackgroundResource(R.drawable.orderinfo_progress_current_point);
                        vProgress_Completed_Line.setBackgroundResource(R.drawable.orderinfo_progress_current);
                    }
                    //竣工
                    JSONObject Completion = Status.optJSONObject("Completion");
                    if (Completion.optString("Complete").equalsIgnoreCase("true")) {
                        txtProgress_Completed_Point.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
                        vProgress_Construction_Line.setBackgroundResource(R.drawable.orderinfo_progress_done);
                        txtProgress_Completed_Point.setText("{fa-check}");
                    } else if (Completion.optString("Current").equalsIgnoreCase("true")) {
                        txtStatusText.setText("订单已施工");
                        txtProgress_Completed_Point.setBackgroundResource(R.drawable.orderinfo_progress_current_point);
                        vProgress_Construction_Line.setBackgroundResource(R.drawable.orderinfo_progress_current);
                    }
                    //施工
                    JSONObject Construction = Status.optJSONObject("Construction");
                    if (Construction.optString("Complete").equalsIgnoreCase("true")) {
                        txtProgress_Construction_Point.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
                        vProgress_Receive_Line.setBackgroundResource(R.drawable.orderinfo_progress_done);
                        txtProgress_Construction_Point.setText("{fa-check}");
                    } else if (Construction.optString("Current").equalsIgnoreCase("true")) {
                        txtStatusText.setText("订单已领料");
                        txtProgress_Construction_Point.setBackgroundResource(R.drawable.orderinfo_progress_current_point);
                        vProgress_Receive_Line.setBackgroundResource(R.drawable.orderinfo_progress_current);
                    }
                    //领料
                    JSONObject Merchandise = Status.optJSONObject("Merchandise");
                    if (Merchandise.optString("Complete").equalsIgnoreCase("true")) {
                        txtProgress_Receive_Point.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
                        vProgress_Dispatching_Line.setBackgroundResource(R.drawable.orderinfo_progress_done);
                        txtProgress_Receive_Point.setText("{fa-check}");
                    } else if (Merchandise.optString("Current").equalsIgnoreCase("true")) {
                        txtStatusText.setText("订单已派工");
                        txtProgress_Receive_Point.setBackgroundResource(R.drawable.orderinfo_progress_current_point);
                        vProgress_Dispatching_Line.setBackgroundResource(R.drawable.orderinfo_progress_current);
                    }
                    //派工
                    JSONObject Task = Status.optJSONObject("Task");
                    if (Task.optString("Complete").equalsIgnoreCase("true")) {
                        txtProgress_Dispatching_Point.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
                        vProgress_Arriving_Line.setBackgroundResource(R.drawable.orderinfo_progress_done);
                        txtProgress_Dispatching_Point.setText("{fa-check}");
                    } else if (Task.optString("Current").equalsIgnoreCase("true")) {
                        txtStatusText.setText("订单已接车");
                        txtProgress_Dispatching_Point.setBackgroundResource(R.drawable.orderinfo_progress_current_point);
                        vProgress_Arriving_Line.setBackgroundResource(R.drawable.orderinfo_progress_current);
                    }
                    //到店
                    JSONObject Create = Status.optJSONObject("Create");
                    // Create has no line before its point, so only the point changes.
                    if (Create.optString("Complete").equalsIgnoreCase("true")) {
                        txtProgress_Arriving_Point.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
                        txtProgress_Arriving_Point.setText("{fa-check}");
                    } else if (Create.optString("Current").equalsIgnoreCase("true")) {
                        txtStatusText.setText("订单已开始");
                        txtProgress_Arriving_Point.setBackgroundResource(R.drawable.orderinfo_progress_current_point);
                    }
                    //输出服务
                    JSONArray arrService = jsonValue.optJSONArray("Item_List");
                    // Rows from an earlier load are removed first, so a refresh does not append
                    // duplicates.
                    linOrderService.removeAllViews();
                    // The null test in the loop condition lets a missing Item_List skip the loop
                    // without failing.
                    for (int i = 0; arrService != null && i < arrService.length(); i++) {
                        JSONObject item = arrService.optJSONObject(i);
                        View view = View.inflate(thisContext, R.layout.order_packageinfo_item_service, null);
                        TextView txtServiceName = (TextView) view.findViewById(R.id.txtServiceName);
                        TextView txtServiceAmount = (TextView) view.findViewById(R.id.txtServiceAmount);
                        txtServiceName.setText(item.optString("Item_Name"));
                        double Service_RealAmt = item.optDouble("Service_RealAmt");
                        // Shown as Java's default double text, for example 120.0, not in the
                        // two-decimal money format used above.
                        txtServiceAmount.setText(Service_RealAmt + "");
                        // Only Settlement_Type 1 counts toward the section total. Any other value
                        // is still listed but drawn struck through and left out, so rows of 80
                        // (type 1) and 40 (type 2) give a total of 80.
                        if (item.optInt("Settlement_Type") == 1) {
                            ServiceAmt += Service_RealAmt;
                        } else {
                            txtServiceAmount.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        linOrderService.addView(view);
                    }
                    // The section is shown only when the list has rows; the total is written at
                    // the same time.
                    if (arrService != null && arrService.length() > 0) {
                        vOrderService.setVisibility(View.VISIBLE);
                        // Math.round(x * 100) / 100.0 trims float noise to at most two decimals:
                        // 0.1 + 0.2 gives 0.30000000000000004, rounds to 30 and shows 0.3, so
                        // trailing zeros are not kept.
                        txtOrderServiceAmt.setText("" + Math.round(ServiceAmt * 100) / 100.0);
                    }
                    //输出配件
                    JSONArray arrGoods = jsonValue.optJSONArray("Merchandise_List");
                    linOrderGoods.removeAllViews();
                    for (int i = 0; arrGoods != null && i < arrGoods.length(); i++) {
                        vOrderGoods.setVisibility(View.VISIBLE);
                        JSONObject item = arrGoods.optJSONObject(i);
                        View view = View.inflate(thisContext, R.layout.order_packageinfo_item_goods, null);
                        TextView txtGoodsPrice = (TextView) view.findViewById(R.id.txtGoodsPrice);
                        TextView txtGoodsCount = (TextView) view.findViewById(R.id.txtGoodsCount);
                        TextView txtGoodsName = (TextView) view.findViewById(R.id.txtGoodsName);
                        TextView txtGoodsAmount = (TextView) view.findViewById(R.id.txtGoodsAmount);
                        txtGoodsName.setText(item.optString("Merchandise_Name"));
                        // Price and Count are shown as the raw strings from the response. The line
                        // amount comes from Price_RealAmt and is not computed from them.
                        txtGoodsPrice.setText(item.optString("Price"));
                        txtGoodsCount.setText(item.optString("Count"));
                        double Price_RealAmt = item.optDouble("Price_RealAmt");
                        txtGoodsAmount.setText(Price_RealAmt + "");
                        // Same rule as for services: only Settlement_Type 1 feeds GoodsAmt; other
                        // rows are struck through.
                        if (item.optInt("Settlement_Type") == 1) {
                            GoodsAmt += Price_RealAmt;
                        } else {
                            txtGoodsAmount.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        linOrderGoods.addView(view);
                    }
                    if (arrGoods != null && arrGoods.length() > 0) {
                        vOrderGoods.setVisibility(View.VISIBLE);
                        txtOrderGoodsAmt.setText("" + Math.round(GoodsAmt * 100) / 100.0);
                    }
                    //输出其它
                    JSONArray arrOther = jsonValue.optJSONArray("Other_List");
                    linOrderOther.removeAllViews();
                    for (int i = 0; arrOther != null && i < arrOther.length(); i++) {
                        JSONObject item = arrOther.optJSONObject(i);
                        View view = View.inflate(thisContext, R.layout.order_packageinfo_item_other, null);
                        TextView txtOtherName = (TextView) view.findViewById(R.id.txtOtherName);
                        TextView txtOtherType = (TextView) view.findViewById(R.id.txtOtherType);
                        TextView txtOtherAmount = (TextView) view.findViewById(R.id.txtOtherAmount);
                        txtOtherName.setText(item.optString("Other_Name"));
                        // Other_Type 1 is labelled 收费 and any other value 优惠. The label does not
                        // change the sign with which Other_Amt is added to OtherAmt.
                        txtOtherType.setText(item.optInt("Other_Type") == 1 ? "收费" : "优惠");
                        double Other_Amt = item.optDouble("Other_Amt");
                        txtOtherAmount.setText(Other_Amt + "");
                        if (item.optInt("Settlement_Type") == 1) {
                            OtherAmt += Other_Amt;
                        } else {
                            txtOtherAmount.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        linOrderOther.addView(view);
                    }
                    if (arrOther != null && arrOther.length() > 0) {
                        vOrderOther.setVisibility(View.VISIBLE);
                        txtOrderOtherAmt.setText("" + Math.round(OtherAmt * 100) / 100.0);
                    }
                    //消耗金额
                    JSONArray arrConsum = jsonValue.optJSONArray("Package_List");
                    // Package rows are appended to ConsumeList, which PageInit emptied, and every
                    // row's Price_Used is added to ConsumeAmt.
                    for (int i = 0; arrConsum != null && i < arrConsum.length(); i++) {
                        vOrderConsume.setVisibility(View.VISIBLE);
                        //加入消耗套餐列表
                        ConsumeList.put(arrConsum.optJSONObject(i));
                        ConsumeAmt += arrConsum.optJSONObject(i).optDouble("Price_Used");
                    }
                    //刷新套餐列表
                    AP_ConsumeList.notifyDataSetChanged();
                    CommonUtils.setListViewHeightBasedOnChildren(lvOrderConsume);
                    // Written even when Package_List is missing or empty, in which case it shows
                    // 0.0 while vOrderConsume keeps its current visibility.
                    txtOrderConsumeAmt.setText("" + Math.round(ConsumeAmt * 100) / 100.0);
                }
            }
        });
    }

    //定义套餐列表适配器
    private BaseAdapter AP_ConsumeList = new BaseAdapter() {

        @Override
        public int getCount() {
            // ConsumeList is null until the first PageInit, so the null check keeps the ListView
            // at zero rows when the adapter is attached in initView.
            return ConsumeList == null ? 0 : ConsumeList.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // Rows come straight from ConsumeList, in the order the response listed them.
            return ConsumeList.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions; the rows carry no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view. Otherwise the cached
            // holder on the view's tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(thisContext).inflate(R.layout.order_packageinfo_item_consume, null);
                holder.txtConsumeName = (TextView) convertView.findViewById(R.id.txtConsumeName);
                holder.txtConsumeCount = (TextView) convertView.findViewById(R.id.txtConsumeCount);
                holder.txtConsumeAmount = (TextView) convertView.findViewById(R.id.txtConsumeAmount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each row shows Item_Name, the Count_Used string and Price_Used as default double
            // text, for example 35.0.
            JSONObject mValue = getItem(position);
            double Price_Used = mValue.optDouble("Price_Used");
            holder.txtConsumeAmount.setText("" + Price_Used);
            holder.txtConsumeCount.setText(mValue.optString("Count_Used"));
            holder.txtConsumeName.setText(mValue.optString("Item_Name"));
            return convertView;
        }

        // Holds the three row views on the row's tag, so recycled rows skip the findViewById
        // lookups.
        class ViewHolder {
            TextView txtConsumeName;
            TextView txtConsumeCount;
            TextView txtConsumeAmount;
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // PageInit runs on every resume, but the reload flag limits actual fetches to the first
        // resume and to times when the flag has been raised again.
        PageInit();
        // TCAgent's resume call is paired with its pause call in onPause to bracket time spent on
        // this screen.
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }
}
