/*
 * Robolectric tests that drive the member and member-card screens against the test server's
 * in-memory store and check what the screens show and which screens they open. Each test logs in
 * and opens an activity from the intent of an APPUtils navigation helper. It then reads list rows
 * through column and texts and compares their text with the seeded rows. Some tests write to
 * server.store() tables, InterfaceUtils.Server or the UserData.Reload flag first, so that the
 * screen's next request sees the change. Because a test can change a shared static such as
 * InterfaceUtils.Server, a test must make that change after the loads it expects to succeed.
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MembersTest extends AppTestBase {

    /**
     * Today's date in ISO form (yyyy-MM-dd), fixed once when the class loads; assertions compare
     * it with the date part of times written by the seeded data.
     */
    private static final String TODAY = LocalDate.now().toString();

    /** The view with this id in each row of the list that has one (headers and footers are skipped). */
    private static List<View> column(View list, int id) {
        // The cast throws ClassCastException if the view is not an AdapterView. Each row is built
        // by getView with a null convertView, so every adapter position is inflated whether or not
        // the list has laid it out. The count is the adapter's own count, which can include header
        // and footer positions.
        AdapterView<?> l = (AdapterView<?>) list;
        List<View> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l).findViewById(id);
            if (v != null) out.add(v);
        }
        return out;
    }

    /**
     * Each found view must be a TextView or the cast throws; the strings keep the adapter's row
     * order.
     */
    private static List<String> texts(View list, int id) {
        List<String> out = new ArrayList<>();
        for (View v : column(list, id)) out.add(((TextView) v).getText().toString());
        return out;
    }

    /**
     * Looks up one membercards row by its id; a null result is how the delete checks below tell
     * that the card is gone.
     */
    private static JSONObject card(int id) {
        return server.store().find("membercards", "Merchant_Card_ID", id);
    }

    @Test
    public void memberHome_showsCountsBrandsAndNewestMembers() {
        login();
        Activity_User_ a = open(Activity_User_.class, route(APPUtils::User_To)).get();
        // Two new members are expected on the home screen.
        assertEquals("2", text(a, R.id.txtMember_News));
        assertEquals(Arrays.asList("3", "2", "1"), texts(a.findViewById(R.id.mgvBrandList), R.id.ItemName));
        List<String> members = texts(a.findViewById(R.id.mlvUserList), R.id.txtUserInfo);
        assertEquals(6, members.size());
        assertEquals("粤A12345  139****0001", members.get(0));
        assertEquals("139****0006", members.get(5));
        List<View> isNew = column(a.findViewById(R.id.mlvUserList), R.id.imgOrderStatu);
        // Only the rows up to index 2 carry the new-member mark; the row at index 3 is the first
        // without it.
        assertEquals(View.VISIBLE, isNew.get(2).getVisibility());
        assertEquals(View.GONE, isNew.get(3).getVisibility());

        // The first brand tile is the one whose name is "3", so the brand screen it starts gets
        // Brand_ID 3.
        column(a.findViewById(R.id.mgvBrandList), R.id.ItemBrandContent).get(0).performClick();
        assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra("Brand_ID", -1));
        a.findViewById(R.id.txtSearchEnter).performClick();
        // Searching with an empty box is refused with a toast and starts nothing.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

        // The address is static and stays changed for the rest of this test, so the refresh below
        // cannot connect.
        InterfaceUtils.Server = "http://127.0.0.1:1"; // the server is out of reach
        pull(a.findViewById(R.id.ptrPullToRefresh));
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        // The loading view must be hidden again after a failed refresh, or the screen would stay
        // blocked.
        assertEquals(View.GONE, a.findViewById(R.id.vLoading).getVisibility());
    }

    @Test
    public void queryChangedWhileTheLastStillLoads_isRunWhenItLands() throws Exception {
        login();
        // The action runs while the first load is still in flight; the later order query must be
        // the one whose rows end up shown, ten of them.
        Activity_UserInfo_ info = openWhileLoading(Activity_UserInfo_.class, route(x -> APPUtils.MemberInfo_To(x, "1")),
                a -> a.findViewById(R.id.btnOrder).performClick()).get();
        assertEquals("1", text(info, R.id.txtUserID));
        assertEquals(10, texts(info.findViewById(R.id.lvOrderList), R.id.txtOrderType).size());

        Activity_MemberCardDetail_ sold = openWhileLoading(Activity_MemberCardDetail_.class, route(x -> APPUtils.MemberCardDetail_To(x, 1)),
                a -> a.findViewById(R.id.txtUnUse).performClick()).get();
        // The unused-cards tab was chosen during the load, so only the holder with unused uses is
        // listed.
        assertEquals(Arrays.asList("孙丽13912340004"), texts(sold.findViewById(R.id.lvMemberCardList), R.id.txtUserInfo));

        Activity_UserList_ members = openWhileLoading(Activity_UserList_.class, route(x -> APPUtils.UserList_To(x, 3)), a -> {
            EditText search = (EditText) a.findViewById(R.id.txtHeader_Search_Value);
            // The search box gets focus before the text is set, so the search acts as it would on
            // a device.
            shadowOf(a).setCurrentFocus(search);
            search.setText("凯美瑞");
            a.findViewById(R.id.txtHeader_Search_Btn).performClick();
        }).get();
        assertEquals(Arrays.asList("139****0004"), texts(members.findViewById(R.id.lvList), R.id.txtMember_Phone));
        assertTrue(text(members, R.id.txtMemberSum).endsWith("符合条件的会员数：1 人"));

        // Eight older cards plus the four seeded ones make 12, more than one page of 10, so the
        // list can ask for a second page.
        for (int i = 0; i < 8; i++) {
            server.store().table("membercards").put(new JSONObject().put("Merchant_Card_ID", 10 + i).put("Title", "旧卡" + i)
                    .put("Store_List", new JSONArray("[1]")).put("Create_Time", "2016-01-1" + i + " 10:00:00"));
        }
        ActivityController<Activity_MemberCardList_> cards = open(Activity_MemberCardList_.class, route(APPUtils::MemberCardList_To));
        ListView lv = (ListView) cards.get().findViewById(R.id.lvMemberCardList);
        // The page request, the new card, the reload flag and the resume are all issued inside
        // this block, before idle() lets any response be handled.
        synchronized (server.store()) { // the next page is asked for; meanwhile a card is saved, which asks the list to reload, and the list comes back
            // Selecting the last row and laying the list out at 480x800 puts the end of the list
            // on screen; the idle scroll event then makes the listener ask for the next page.
            lv.setSelection(lv.getAdapter().getCount() - 1);
            lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            lv.layout(0, 0, 480, 800);
            shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            server.store().table("membercards").put(new JSONObject().put("Merchant_Card_ID", 20).put("Title", "镀晶年卡")
                    .put("Store_List", new JSONArray("[1]")).put("Create_Time", TODAY + " 10:00:00"));
            // With the flag set, the pause/resume cycle makes the card list start a fresh load.
            UserData.Reload.Activity_MemberCarList = true;
            cards.pause().resume();
        }
        idle();
        List<String> titles = texts(lv, R.id.txtMemberCarTitle);
        // 4 seeded + 8 old + 1 new = 13 cards, yet only 10 rows are shown: the reload's first page
        // replaced the list, and the earlier next-page reply was not appended to it.
        assertEquals(10, titles.size());
        assertEquals(Arrays.asList("镀晶年卡", "内饰清洗卡"), titles.subList(0, 2));
    }

    @Test
    public void memberList_byBrand_thenByHeaderKeyword_thenByFilter() {
        login();
        Activity_UserList_ a = open(Activity_UserList_.class, route(x -> APPUtils.UserList_To(x, 3))).get();
        // Brand 3 has three members in the seeded data.
        assertTrue(text(a, R.id.txtMemberSum).endsWith("符合条件的会员数：3 人"));
        assertEquals(Arrays.asList("粤A12345", "粤A55667", "粤A90909"), texts(a.findViewById(R.id.lvList), R.id.txtMemberLicense));

        EditText search = (EditText) a.findViewById(R.id.txtHeader_Search_Value);
        search.setText("凯美瑞");
        a.findViewById(R.id.txtHeader_Search_Btn).performClick();
        idle();
        assertEquals(Arrays.asList("139****0004"), texts(a.findViewById(R.id.lvList), R.id.txtMember_Phone));

        // Clearing the keyword and searching again brings back the brand's full list before the
        // filter is applied.
        search.setText("");
        a.findViewById(R.id.txtHeader_Search_Btn).performClick();
        idle();
        a.findViewById(R.id.txtFilterMenu).performClick();
        ((EditText) a.findViewById(R.id.etMemberCar)).setText("-1");
        // The start-date row opens a date dialog; the month passed to DatePicker counts from 0,
        // hence the minus one.
        a.findViewById(R.id.relStartDate).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        LocalDate from = LocalDate.now().minusDays(5);
        ((DatePicker) picker.findViewById(R.id.dpDatePicker)).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The chosen date is written back in ISO form.
        assertEquals(from.toString(), text(a, R.id.txtStartTime));
        a.findViewById(R.id.txtScreenEnter).performClick();
        idle();
        // Under the filter the three members with phones ending 0001 to 0003 remain.
        assertTrue(text(a, R.id.txtMemberSum).endsWith("符合条件的会员数：3 人"));
        assertEquals(Arrays.asList("139****0001", "139****0002", "139****0003"), texts(a.findViewById(R.id.lvList), R.id.txtMember_Phone));
    }

    @Test
    public void memberList_loadsTheNextPageAtTheEnd() throws Exception {
        login();
        for (int i = 0; i < 20; i++) {
            // Phones run from 13700001010 to 13700001029 and creation days from 2016-01-10 to
            // 2016-01-29, all in store 1 and all older than the seeded members.
            server.store().table("members").put(new JSONObject().put("User_ID", 100 + i).put("Store_ID", 1)
                    .put("Phone", "137000010" + (10 + i)).put("Create_Time", "2016-01-" + (10 + i) + " 10:00:00"));
        }
        Activity_UserList_ a = open(Activity_UserList_.class, route(APPUtils::UserList_To)).get();
        ListView lv = (ListView) a.findViewById(R.id.lvList);
        assertEquals(20, texts(lv, R.id.txtMember_Phone).size());
        scrollToEnd(lv);
        List<String> phones = texts(lv, R.id.txtMember_Phone);
        // 6 seeded + 20 added = 26 rows after the second page. The first page holds 20, and the
        // oldest added member, 137****1010 (created 2016-01-10), comes last.
        assertEquals(26, phones.size());
        assertEquals("137****1010", phones.get(25));
    }

    @Test
    public void memberInfo_showsInfoCarsAndOrders_andLinksCallSmsChat() {
        login();
        Activity_UserInfo_ a = open(Activity_UserInfo_.class, route(x -> APPUtils.MemberInfo_To(x, "1"))).get();
        assertEquals("1", text(a, R.id.txtUserID));
        assertEquals("13912340001", text(a, R.id.txtUserPhone));
        // The visit time is today's date plus the seeded clock time.
        assertEquals(TODAY + " 09:15:00", text(a, R.id.txtDate));
        View cars = a.findViewById(R.id.mlvCarList);
        assertEquals(Arrays.asList("宝马 3系 粤A12345", "丰田 卡罗拉 粤A66K88"), texts(cars, R.id.ItemName));
        assertEquals("2015款 320Li 时尚型 2.0T 自动 三厢", texts(cars, R.id.ItemMileage).get(0));
        // Only the first car shows the default icon; the second car's default icon is hidden.
        assertEquals(View.GONE, column(cars, R.id.ItemIconDefault).get(1).getVisibility());

        // Orders are loaded only after the order tab is clicked; the first page holds ten, newest
        // order number first.
        a.findViewById(R.id.btnOrder).performClick();
        idle();
        List<String> orders = texts(a.findViewById(R.id.lvOrderList), R.id.txtOrderType);
        assertEquals(10, orders.size());
        assertEquals("订单号: 16000172", orders.get(0));

        a.findViewById(R.id.txtCall).performClick();
        assertEquals("tel:13912340001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        a.findViewById(R.id.txtSendMessage).performClick();
        assertEquals("smsto:13912340001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        a.findViewById(R.id.txtChat).performClick();
        // The chat screen is opened with type 2 and the member id as a string.
        Intent chat = next(a, Activity_ConvesationInfo_.class);
        assertEquals(2, chat.getIntExtra("Type", 0));
        assertEquals("1", chat.getStringExtra("Objectid"));
    }

    @Test
    public void memberInfo_unknownOrEmptyMember_isToldAndClosed() {
        login();
        Activity_UserInfo_ a = open(Activity_UserInfo_.class, route(x -> APPUtils.MemberInfo_To(x, "99"))).get();
        assertEquals("会员不存在", ShadowToast.getTextOfLatestToast());
        // For an unknown id the activity does not finish at once; it closes within a second after
        // the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
        // An empty id is refused during the open itself, with a different toast, before any
        // lookup.
        assertTrue(open(Activity_UserInfo_.class, route(x -> APPUtils.MemberInfo_To(x, ""))).get().isFinishing());
        assertEquals("会员ID无效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostedUserFragment_showsStoreCountsBrandsAndMembers_memberFragment_itsFixedList() {
        login();
        View v = host(new Fragment_Main_User_()).getView();
        assertEquals("达维利亚总店", text(v, R.id.txtHeaderStoreName));
        // Total members, new members and paying members for the store header.
        assertEquals(Arrays.asList("6", "2", "3"), Arrays.asList(text(v, R.id.txtMember_Sum), text(v, R.id.txtMember_News), text(v, R.id.txtMember_Pay)));
        assertEquals(3, column(v.findViewById(R.id.mgvBrandList), R.id.ItemName).size());
        assertEquals("粤A12345", texts(v.findViewById(R.id.mlvUserList), R.id.txtMemberLicense).get(0));

        // Fragment_Main_Member is hosted in a plain FragmentActivity, not through host, and is
        // added straight into the content view.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment_Main_Member m = new Fragment_Main_Member();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, m).commitNow();
        idle();
        // The list is filled only after the pause/resume cycle, after which all six rows show the
        // same user name.
        c.pause().resume();
        idle();
        assertEquals(Arrays.asList("老王", "老王", "老王", "老王", "老王", "老王"), texts(m.getView().findViewById(R.id.mlvMemberList), R.id.txtMember_UserName));
    }

    @Test
    public void cards_list_info_soldCards_oneSoldCard() {
        login();
        Activity_MemberCardList_ list = open(Activity_MemberCardList_.class, route(APPUtils::MemberCardList_To)).get();
        View lv = list.findViewById(R.id.lvMemberCardList);
        assertEquals(Arrays.asList("内饰清洗卡", "保养套餐卡", "洗车年卡", "打蜡季卡"), texts(lv, R.id.txtMemberCarTitle));
        // The third card is priced at 1200, has sold three times and has 86 uses left unused.
        assertEquals("1200元", texts(lv, R.id.txtMemberCarTotalAmount).get(2));
        assertEquals("已售3张", texts(lv, R.id.txtSolded).get(2));
        assertEquals("未使用86次", texts(lv, R.id.txtUnUse).get(2));
        column(lv, R.id.ItemContent).get(2).performClick();

        Activity_MemberCardInfo_ info = open(Activity_MemberCardInfo_.class, shadowOf(list).getNextStartedActivity()).get();
        assertEquals("洗车年卡", text(info, R.id.txtTitle));
        assertEquals("3张", text(info, R.id.txtTotalSoldTotal_Card));
        // 3 sold × 1200 = 3600.00, shown with two decimals after a currency sign.
        assertEquals("￥ 3600.00", text(info, R.id.txtTotalSoldTotal_Amount));
        assertEquals("1张", text(info, R.id.txtDaySoldTotal_Card));
        assertEquals("4次", text(info, R.id.txtMonthUsedTotal_Count));
        // The card is managed by two stores, so two store views are added.
        assertEquals(2, ((android.view.ViewGroup) info.findViewById(R.id.linManageStore)).getChildCount());
        info.findViewById(R.id.txtTypeDetail).performClick();

        Activity_MemberCardDetail_ sold = open(Activity_MemberCardDetail_.class, shadowOf(info).getNextStartedActivity()).get();
        View slv = sold.findViewById(R.id.lvMemberCardList);
        assertEquals(Arrays.asList("陈志强13912340001", "刘芳13912340002"), texts(slv, R.id.txtUserInfo));
        // The unused tab narrows the sold list to the holder who still has uses left; the used tab
        // then lists holders again and its second row is opened.
        sold.findViewById(R.id.txtUnUse).performClick();
        idle();
        assertEquals(Arrays.asList("孙丽13912340004"), texts(slv, R.id.txtUserInfo));
        sold.findViewById(R.id.txtUsed).performClick();
        idle();
        column(slv, R.id.ItemContent).get(1).performClick();

        Activity_MemberCardUserInfo_ one = open(Activity_MemberCardUserInfo_.class, shadowOf(sold).getNextStartedActivity()).get();
        assertEquals("3", text(one, R.id.txtCarUseCout));
        assertEquals("/30次", text(one, R.id.txtCarTotalCout));
        assertEquals("13912340002", text(one, R.id.txtMemberPhone));
        assertEquals("粤A8B123", text(one, R.id.txtMemberCarInfo));
        // The holder has used 3 of 30 uses, and the usage history is listed from the latest use
        // down.
        assertEquals(Arrays.asList("第3次", "第2次", "第1次"), texts(one.findViewById(R.id.lvMemberCardSold), R.id.txtUseCount));
    }

    @Test
    public void cardEdit_addsAfterEmptyNameIsRefused_editsAndDeletes() throws Exception {
        login();
        ActivityController<Activity_MemberCardList_> list = null;
        for (int i = 0; i < 6; i++) { // 9 cards on the first load, 11 after the add
            // The list opens after five old cards are stored, so its first load sees 4 + 5 = 9
            // cards; the sixth card is stored after that.
            if (i == 5) list = open(Activity_MemberCardList_.class, route(APPUtils::MemberCardList_To));
            server.store().table("membercards").put(new JSONObject().put("Merchant_Card_ID", 10 + i).put("Title", "旧卡" + i)
                    .put("Store_List", new JSONArray("[1]")).put("Create_Time", "2016-01-1" + i + " 10:00:00"));
        }
        list.get().findViewById(R.id.txtAddMemberCar).performClick();
        Activity_MemberCardEdit_ add = open(Activity_MemberCardEdit_.class, shadowOf(list.get()).getNextStartedActivity()).get();
        // Saving with an empty name is refused with a toast and nothing is stored.
        add.findViewById(R.id.txtTypeEnter).performClick();
        idle();
        assertEquals("请填写会员卡名称", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.txtMemberCarName)).setText("镀晶年卡");
        ((EditText) add.findViewById(R.id.txtMemberCarPrice)).setText("888");
        ((EditText) add.findViewById(R.id.txtMemberCarCount)).setText("2");
        ((EditText) add.findViewById(R.id.txtMemberCarTime)).setText("12");
        // The on-sale and all-stores rows are toggled by clicking their containers, not the
        // checkboxes themselves.
        add.findViewById(R.id.lincbSolding).performClick();
        add.findViewById(R.id.lincbAllSelectStore).performClick();
        add.findViewById(R.id.txtTypeEnter).performClick();
        idle();
        assertEquals("编辑成功", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // Ids 10 to 15 are taken by the loop, so the new card gets 16. Selecting all stores stores
        // both store ids.
        assertEquals("[1,2]", card(16).optJSONArray("Store_List").toString());
        // The pause/resume cycle lets the list reload after the add, and the new card comes first.
        list.pause().resume();
        idle();
        ListView lv = (ListView) list.get().findViewById(R.id.lvMemberCardList);
        assertEquals("镀晶年卡", texts(lv, R.id.txtMemberCarTitle).get(0));
        scrollToEnd(lv);
        List<String> titles = texts(lv, R.id.txtMemberCarTitle);
        assertEquals(11, titles.size());
        // 10 + 1 = 11 cards after scrolling to the second page, with the oldest old card at the
        // end.
        assertEquals("旧卡0", titles.get(10));

        Activity_MemberCardEdit_ edit = open(Activity_MemberCardEdit_.class, route(x -> APPUtils.MemberCardEdit_To(x, 2))).get();
        // An existing card's price is shown with two decimals.
        assertEquals("2680.00", text(edit, R.id.txtMemberCarPrice));
        ((EditText) edit.findViewById(R.id.txtMemberCarCount)).setText("5");
        edit.findViewById(R.id.txtTypeEnter).performClick();
        idle();
        assertEquals(5, card(2).optInt("Count"));
        // After the save the screen starts another activity and passes it the card id.
        assertEquals(2, shadowOf(edit).getNextStartedActivity().getIntExtra("membercard_id", -1));

        Activity_MemberCardEdit_ del = open(Activity_MemberCardEdit_.class, route(x -> APPUtils.MemberCardEdit_To(x, 4))).get();
        // Delete first opens Dialog_Prompt; the OK result is handed back by hand, and only then is
        // the card removed and the screen closed.
        del.findViewById(R.id.txtTypeDelete).performClick();
        Intent prompt = next(del, Dialog_Prompt.class);
        shadowOf(del).receiveResult(prompt, Activity.RESULT_OK, new Intent());
        idle();
        assertNull(card(4));
        assertTrue(del.isFinishing());

        Activity_MemberCardEdit_ sold = open(Activity_MemberCardEdit_.class, route(x -> APPUtils.MemberCardEdit_To(x, 1))).get();
        sold.findViewById(R.id.txtTypeDelete).performClick();
        shadowOf(sold).receiveResult(shadowOf(sold).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        idle();
        // Card 1 has sold copies, so deleting it is refused, the card stays stored and the screen
        // stays open.
        assertEquals("该会员卡已有售出，不能删除", ShadowToast.getTextOfLatestToast());
        assertTrue(card(1) != null && !sold.isFinishing());
    }
}
