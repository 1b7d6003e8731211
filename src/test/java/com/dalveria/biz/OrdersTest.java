/*
 * Drives the order screens end to end under Robolectric against the test server's store: the home
 * figures per period, the revenue screen with its lists and chart, the day-grouped order list, one
 * order's detail, the hosted order fragment and scanned order codes. Each test logs in, follows
 * the intents each screen starts into the next screen, and reads labels and adapter rows. Failures
 * are made by pointing the static InterfaceUtils.Server at an unreachable address or by clearing
 * the shadow network, then putting it back before the step that must succeed. Seeded figures such
 * as today's 4 orders and 1155 recur across the tests.
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.InterfaceUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdersTest extends AppTestBase {
    /**
     * ISO year-month-day text; substring(5) drops the year and its dash, leaving the month-day
     * form the lists print before the time.
     */
    private static final String TODAY = LocalDate.now().toString();
    /** A server address nothing answers on: every call fails as on a broken connection. */
    private static final String UNREACHABLE = "http://127.0.0.1:1";

    /**
     * The application's connectivity service, whose shadow lets a test clear and restore the
     * active network.
     */
    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static View row(View list, int i) {
        ListView l = (ListView) list;
        // Inflates row i afresh from the adapter with no view to reuse, so rows beyond the visible
        // ones can still be read and clicked.
        return l.getAdapter().getView(i, null, l);
    }

    private static int count(Activity a, int list) {
        return ((ListView) a.findViewById(list)).getAdapter().getCount();
    }

    /** Order rows (not day headers) in an order list. */
    private static int rows(Activity a) {
        int n = 0;
        ListView l = (ListView) a.findViewById(R.id.lvList);
        // Day header rows lack linOrderInfo, so only order rows count; a day list of 5 entries,
        // one header and four orders, gives 4.
        for (int i = 0; i < l.getAdapter().getCount(); i++) if (row(l, i).findViewById(R.id.linOrderInfo) != null) n++;
        return n;
    }

    /** Runs the main looper's tasks one at a time, background work going on, until the condition holds. */
    private static void stepUntil(BooleanSupplier done) throws InterruptedException {
        // A ten second deadline keeps a condition that never holds from hanging the test; the
        // final assert then fails it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // While the main looper is idle, only a background thread posting its result can move
            // things on, so the loop sleeps briefly instead of spinning; otherwise it runs exactly
            // one task, so the test can stop between the steps of a load.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(done.getAsBoolean());
    }

    private Activity_Main_ home() {
        // Logs in and opens the main screen with a blank intent; its first tab shows today's
        // figures.
        login();
        return open(Activity_Main_.class, new Intent()).get();
    }

    @Test
    public void home_showsEachPeriod_refreshes_searchesMembers() throws Exception {
        Activity_Main_ main = home();
        // Today's seeded figures are 4 visits, 4 orders and 1155; the month tab switches the same
        // labels to 42 orders and 13960.
        assertEquals("4", text(main, R.id.txtPensonFlow));
        assertEquals("4", text(main, R.id.txtOrder));
        assertEquals("1155", text(main, R.id.txtAmount));
        main.findViewById(R.id.txtNavMonth).performClick();
        assertEquals("42", text(main, R.id.txtOrder));
        assertEquals("13960", text(main, R.id.txtAmount));

        // One more order today with a single 120 item; after the pull the figures become 5, 5 and
        // 1275, that is 1155 + 120.
        server.store().table("sorders").put(new JSONObject("{Order_No:'16000999',Store_ID:1,Employee_ID:2,User_ID:4,Car_ID:5,Status:1,"
                + "Create_Date:'{DAY-0} 16:20:00',Item_List:[{Item_Name:'打蜡',Service_RealAmt:120,Settlement_Type:1}]}"));
        pull(main.findViewById(R.id.ptrPullToRefresh));
        assertEquals("5", text(main, R.id.txtPensonFlow));
        assertEquals("5", text(main, R.id.txtOrder));
        assertEquals("1275", text(main, R.id.txtAmount));

        main.findViewById(R.id.txtSearchEnter).performClick();
        // An empty search is refused with a toast and starts nothing; a name then goes to the
        // member list as the Keyword extra.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.etSearch)).setText("陈志强");
        main.findViewById(R.id.txtSearchEnter).performClick();
        assertEquals("陈志强", next(main, Activity_UserList_.class).getStringExtra("Keyword"));

        // the figures failed to load: a period tab shows nothing until a pull loads them
        String up = InterfaceUtils.Server;
        // Server is a static field, so it is swapped only around host() to make the fragment's
        // first load fail, and restored at once so that the pull after it reaches the server.
        InterfaceUtils.Server = UNREACHABLE;
        View home = host(new Fragment_Main_Home_()).getView();
        InterfaceUtils.Server = up;
        home.findViewById(R.id.txtNavMonth).performClick();
        // The month tab shows an empty count because its figures were never loaded; after the pull
        // the count reads 5, and tapping the month tab again gives 43, the seeded 42 plus the
        // order added above.
        assertEquals("", text(home, R.id.txtOrder));
        pull(home.findViewById(R.id.ptrPullToRefresh));
        assertEquals("5", text(home, R.id.txtOrder));
        home.findViewById(R.id.txtNavMonth).performClick();
        assertEquals("43", text(home, R.id.txtOrder));
    }

    @Test
    public void order_showsRevenue_todaysOrders_history_chart_searches() {
        Activity_Main_ main = home();
        main.findViewById(R.id.rlOrder).performClick();
        Activity_Order_ a = open(Activity_Order_.class, next(main, Activity_Order_.class)).get();
        // Today's revenue is 1155, the history total 4625 and the month 13960; the today list
        // holds the 4 orders and the history list 15 entries.
        assertEquals("￥1155.00", text(a, R.id.txtOrderNewsAmt));
        assertEquals("￥4625.00", text(a, R.id.txtOrderHistoryAmt));
        assertEquals("￥13960.00", text(a, R.id.txtOrderHistoryMonthAmt));
        assertEquals(4, count(a, R.id.mlvOrderList));
        View first = row(a.findViewById(R.id.mlvOrderList), 0);
        assertEquals("赵磊139****0003", text(first, R.id.txtUserInfo));
        assertEquals("宝马 X1 粤B22222", text(first, R.id.txtCarInfo));
        // The first row is order 16000174 at 15:50 today, shown as month-day and time.
        assertEquals(TODAY.substring(5) + " 15:50", text(first, R.id.txtOrderTime));
        assertEquals(15, count(a, R.id.mlvOrderHistory));
        assertEquals("1155.0 元", text(row(a.findViewById(R.id.mlvOrderHistory), 0), R.id.txtOrderAmt));
        LineData chart = ((LineChart) a.findViewById(R.id.mLineChartOrder)).getData();
        // The chart spans 7 points, the last being today, labelled with its day of the month and
        // valued at today's 1155.
        assertEquals(7, chart.getXValCount());
        assertEquals(LocalDate.now().getDayOfMonth() + "日", chart.getXVals().get(6));
        assertEquals(1155f, chart.getDataSetByIndex(0).getYVals().get(6).getVal(), 0.01);

        // With no search text the header search only toasts; with a plate prefix the history
        // reloads asynchronously, so idle() runs before the count drops from 15 to 14.
        a.findViewById(R.id.txtSearchEnter).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        a.mHeader.txtHeader_Search_Value.setText("粤A8B");
        a.findViewById(R.id.vHeader_Search_Enter).performClick();
        idle();
        assertEquals(14, count(a, R.id.mlvOrderHistory));

        // The row view read before the search still opens its order detail, and tapping today's
        // amount opens the order list with just today's 4 orders.
        first.findViewById(R.id.ItemOrderToInfo).performClick();
        assertEquals("16000174", next(a, Activity_OrderInfo_.class).getStringExtra("Order_ID"));
        a.findViewById(R.id.txtOrderNewsAmt).performClick();
        assertEquals(4, rows(open(Activity_OrderList_.class, next(a, Activity_OrderList_.class)).get()));
    }

    @Test
    public void orderList_groupsByDay_filtersByDayStatusAndKeyword_loadsMore() {
        login();
        Activity_Order_ order = open(Activity_Order_.class, new Intent()).get();
        // Tapping the first history entry opens that day's list: 5 entries, a header ending with
        // the date, 4 orders and 1155, then order 16000174.
        row(order.findViewById(R.id.mlvOrderHistory), 0).findViewById(R.id.linOrderToContent).performClick();
        Activity_OrderList_ day = open(Activity_OrderList_.class, next(order, Activity_OrderList_.class)).get();
        assertEquals(5, count(day, R.id.lvList));
        assertTrue(text(row(day.findViewById(R.id.lvList), 0), R.id.ItemOrderTag).endsWith(TODAY + " [ 4单 / ￥1155.0 ]"));
        assertEquals("订单号: 16000174", text(row(day.findViewById(R.id.lvList), 1), R.id.txtOrderType));
        // The task status filter leaves 2 entries; a keyword that matches nothing shows the empty
        // notice.
        day.findViewById(R.id.txtStatuTask).performClick();
        idle();
        assertEquals(2, count(day, R.id.lvList));
        ((EditText) day.findViewById(R.id.etSearch)).setText("无此订单");
        day.findViewById(R.id.txtSearchEnter).performClick();
        idle();
        assertEquals(View.VISIBLE, day.findViewById(R.id.txtNotDate).getVisibility());
        // a status picked, then the keyword cleared while that page is still loading: the last query is the one shown
        day.findViewById(R.id.txtStatuAll).performClick();
        ((EditText) day.findViewById(R.id.etSearch)).setText("");
        // No idle() runs between the status tap and this search, so both loads are pending
        // together when idle() drains them.
        day.findViewById(R.id.txtSearchEnter).performClick();
        idle();
        assertEquals(5, count(day, R.id.lvList));
        assertEquals(View.GONE, day.findViewById(R.id.txtNotDate).getVisibility());

        ((EditText) order.findViewById(R.id.etSearch)).setText("粤A8B");
        // A plate prefix searched from the revenue screen opens the order list filtered to 14
        // orders.
        order.findViewById(R.id.txtSearchEnter).performClick();
        assertEquals(14, rows(open(Activity_OrderList_.class, next(order, Activity_OrderList_.class)).get()));

        order.findViewById(R.id.linMoreOrder).performClick();
        // Built with setup() and then idle() so the first page arrives before scrolling; the first
        // scrollToEnd must bring the list to 40 order rows.
        ActivityController<Activity_OrderList_> all = Robolectric.buildActivity(Activity_OrderList_.class, next(order, Activity_OrderList_.class)).setup();
        idle();
        scrollToEnd((AbsListView) all.get().findViewById(R.id.lvList));
        assertEquals(40, rows(all.get()));
        all.pause().resume(); // back from an order's detail
        idle();
        scrollToEnd((AbsListView) all.get().findViewById(R.id.lvList));
        // After the pause and resume, the next scroll must reach 58 order rows, more than before
        // it.
        assertEquals(58, rows(all.get()));
    }

    @Test
    public void orderInfo_showsItemsAmountsAndProgress_pullRefreshes() throws Exception {
        login();
        Activity_OrderList_ list = open(Activity_OrderList_.class, new Intent().putExtra("StartDay", TODAY).putExtra("EndDay", TODAY)).get();
        // Entry 2 is the second order of today's list, entry 0 being the day header.
        row(list.findViewById(R.id.lvList), 2).findViewById(R.id.linOrderInfo).performClick();
        Activity_OrderInfo_ a = open(Activity_OrderInfo_.class, next(list, Activity_OrderInfo_.class)).get();
        assertEquals("粤A12345", text(a, R.id.txtCarLinense));
        assertEquals("宝马 3系", text(a, R.id.txtCarName));
        assertEquals("16000172", text(a, R.id.txtOrderID));
        assertEquals("订单已领料", text(a, R.id.txtStatusText));
        LinearLayout services = (LinearLayout) a.findViewById(R.id.linOrderService);
        assertEquals(2, services.getChildCount());
        // The first service's amount is drawn struck through.
        assertTrue((((TextView) services.getChildAt(0).findViewById(R.id.txtServiceAmount)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Service 100 + goods 60 + other 50 + consume 30 give the 240 order amount; the amount
        // left, 210, is 240 minus the 30 consumed.
        assertEquals("100.0", text(a, R.id.txtOrderServiceAmt));
        assertEquals("60.0", text(a, R.id.txtOrderGoodsAmt));
        assertEquals("50.0", text(a, R.id.txtOrderOtherAmt));
        assertEquals("30.0", text(a, R.id.txtOrderConsumeAmt));
        assertEquals("￥240.00元", text(a, R.id.txtOrder_Amt));
        assertEquals("￥210.00元", text(a, R.id.txtLeft_Amt));

        // Setting the stored status to 5 and pulling reloads the order: the status text changes,
        // nothing is left to pay and 210 becomes the total, while the part amounts stay the same.
        server.store().find("sorders", "Order_No", "16000172").put("Status", 5);
        pull(a.findViewById(R.id.ptrPullToRefresh));
        assertEquals("订单已收银", text(a, R.id.txtStatusText));
        assertEquals("￥0.00元", text(a, R.id.txtLeft_Amt));
        assertEquals("￥210.00元", text(a, R.id.txtTotal_Amt));
        assertEquals("100.0", text(a, R.id.txtOrderServiceAmt));
        assertEquals("30.0", text(a, R.id.txtOrderConsumeAmt));
    }

    @Test
    public void myOrders_hosted_showIncomeAndHistory_openEachKindOfOrder() {
        login();
        // Clicks inside the hosted fragment start activities from its host activity, so the
        // started intents are read from f.getActivity().
        Fragment_Main_Order_ f = host(new Fragment_Main_Order_());
        Activity host = f.getActivity();
        View v = f.getView();
        assertEquals("达维利亚总店", text(v, R.id.txtHeaderStoreName));
        // Today shows 830.00 over 3 orders and the history total 960.00; the today list holds 10
        // entries and the history 15, whose first entry splits its 3 orders as 1 + 2.
        assertEquals("830.00", text(v, R.id.txtOrderNewsAmt));
        assertEquals("订单：3 笔", text(v, R.id.txtOrderNewsSum));
        assertEquals("￥960.00", text(v, R.id.txtOrderHistoryAmt));
        assertEquals(10, ((ListView) v.findViewById(R.id.mlvOrderList)).getAdapter().getCount());
        assertEquals(15, ((ListView) v.findViewById(R.id.mlvOrderHistory)).getAdapter().getCount());
        assertEquals(TODAY.substring(5) + " 15:50", text(row(v.findViewById(R.id.mlvOrderList), 0), R.id.txtOrderDate));
        assertEquals("3单 [ 保养:1单 / 服务:2单 ]", text(row(v.findViewById(R.id.mlvOrderHistory), 0), R.id.txtOrderSum));

        // Rows of different kinds open different screens: row 0 opens the order detail, row 1 the
        // stock-order detail with its name, customer, amount, car and masked phone, and no
        // completed mark.
        row(v.findViewById(R.id.mlvOrderList), 0).findViewById(R.id.ItemOrderToInfo).performClick();
        assertEquals("16000174", next(host, Activity_OrderInfo_.class).getStringExtra("Order_ID"));
        row(v.findViewById(R.id.mlvOrderList), 1).findViewById(R.id.ItemOrderToInfo).performClick();
        Activity stock = open(Activity_OrderStoreInfo_.class, next(host, Activity_OrderStoreInfo_.class)).get();
        assertEquals("更换刹车片", text(stock, R.id.txtServiceName));
        assertEquals("赵磊", text(stock, R.id.txtStoreName));
        assertEquals("￥ 530.0", text(stock, R.id.txtServiceAmt));
        assertEquals("2016款 宝马 X1 1.5T 自动 SUV", text(stock, R.id.txtUserCar));
        assertTrue(text(stock, R.id.txtUserPhone).endsWith("139****0003"));
        assertEquals(View.GONE, stock.findViewById(R.id.imgOrderComplete).getVisibility());
        // The customer link passes User_ID 3 as text.
        stock.findViewById(R.id.txtToUserInfo).performClick();
        assertEquals("3", next(stock, Activity_UserInfo_.class).getStringExtra("User_ID"));
        v.findViewById(R.id.txtOrderNewsAmt).performClick();
        assertEquals(4, rows(open(Activity_OrderList_.class, next(host, Activity_OrderList_.class)).get()));
        // A keyword with no match empties the history and is told with a toast.
        f.mHeader.txtHeader_Search_Value.setText("无此订单");
        v.findViewById(R.id.linHeaderSearch).performClick();
        idle();
        assertEquals("您没有历史服务订单", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myOrders_firstLoadFails_pullLoads_searchWhileLoadingRunsTheLastQuery() throws Exception {
        login();
        String up = InterfaceUtils.Server;
        // The first load goes to the unreachable server and ends in the network-failure toast; the
        // server is restored before the pull that must succeed.
        InterfaceUtils.Server = UNREACHABLE;
        Fragment_Main_Order_ f = host(new Fragment_Main_Order_());
        View v = f.getView();
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        InterfaceUtils.Server = up;
        pull(v.findViewById(R.id.ptrPullToRefresh));
        assertEquals("830.00", text(v, R.id.txtOrderNewsAmt));
        assertEquals(15, ((ListView) v.findViewById(R.id.mlvOrderHistory)).getAdapter().getCount());

        // a second search sent while the first one's history is still loading
        v.findViewById(R.id.linHeaderSearch).performClick();
        ListView today = (ListView) v.findViewById(R.id.mlvOrderList);
        // stepUntil stops once today's 10 entries are in, before idle() could drain the rest of
        // that first search.
        stepUntil(() -> today.getAdapter().getCount() == 10);
        f.mHeader.txtHeader_Search_Value.setText("无此订单");
        v.findViewById(R.id.linHeaderSearch).performClick();
        idle();
        // Only the last query counts: the history ends empty with the no-history toast, not with
        // the first search's 15 entries.
        assertEquals(0, ((ListView) v.findViewById(R.id.mlvOrderHistory)).getAdapter().getCount());
        assertEquals("您没有历史服务订单", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedOrderCodes_openTheOrder_orSayItIsUnknown() throws Exception {
        login();
        // A plain activity after setup is the context QRCode_Result starts screens from.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        server.store().find("members", "User_ID", 2).put("Phone", "020-87654321"); // a customer with a landline
        APPUtils.QRCode_Result(launcher, "#ORDERSTOREINFO#5003#");
        Activity stock = open(Activity_OrderStoreInfo_.class, next(launcher, Activity_OrderStoreInfo_.class)).get();
        assertEquals(View.VISIBLE, stock.findViewById(R.id.imgOrderComplete).getVisibility());
        // Tapping the phone starts a tel: intent with the stored number as it is, not masked.
        stock.findViewById(R.id.txtUserPhone).performClick();
        assertEquals("tel:020-87654321", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // opened without a network: the order loads when the screen is back with the network
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        // The current network is kept so it can be put back; with none active the detail opens
        // without its order, so the completed mark stays gone until the resume, with the network
        // restored, reloads it.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        APPUtils.QRCode_Result(launcher, "#ORDERSTOREINFO#5003#");
        ActivityController<Activity_OrderStoreInfo_> offline = open(Activity_OrderStoreInfo_.class, next(launcher, Activity_OrderStoreInfo_.class));
        assertEquals(View.GONE, offline.get().findViewById(R.id.imgOrderComplete).getVisibility());
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        offline.pause().resume();
        idle();
        assertEquals(View.VISIBLE, offline.get().findViewById(R.id.imgOrderComplete).getVisibility());
        assertEquals("大保养", text(offline.get(), R.id.txtServiceName));
        // An order number the server does not know is told with a toast, and the detail closes
        // itself.
        APPUtils.QRCode_Result(launcher, "#ORDERINFO#99#");
        Activity info = open(Activity_OrderInfo_.class, next(launcher, Activity_OrderInfo_.class)).get();
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());
    }
}
