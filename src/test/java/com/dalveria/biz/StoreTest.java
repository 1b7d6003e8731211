/*
 * Exercises the store, employee, bank and Depr screens of the signed-in app under Robolectric,
 * clicking real views and then checking both what the screens show and the rows kept in the test
 * server's store. Each test logs in, opens an activity or hosts a fragment through AppTestBase
 * helpers, and reads list rows through item(). Confirmations come either as a ShadowDialog whose
 * confirm view is clicked, or as an activity started for result whose answer the test feeds back
 * with receiveResult. One test points InterfaceUtils.Server at an unreachable address to force the
 * network-failure path, then restores it so later saves reach the server.
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalveria.biz.utils.APPUtils;
import com.dalveria.biz.utils.InterfaceUtils;
import com.dalveria.biz.utils.UserData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreTest extends AppTestBase {

    /**
     * Lets the helpers search from either an Activity or a View; any other object fails the cast
     * to View.
     */
    private static View find(Object root, int id) {
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
    }

    private static void type(Object root, int id, String value) {
        ((EditText) find(root, id)).setText(value);
    }

    /**
     * Asks the adapter for a fresh row view with nothing to recycle, so it reflects the adapter's
     * current data; it is not the view the list displays, and clicks on it work only through
     * listeners the adapter attaches.
     */
    private static View item(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A fling to the list's last row, the load it starts left running. */
    private static void flingToEnd(AbsListView list) {
        // Selecting the last row and laying the list out at a fixed 480x800 gives it real child
        // positions, so the scroll listener sees the last row as visible.
        list.setSelection(list.getAdapter().getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The listener is called directly and nothing waits afterwards, which lets a test act
        // while the next page is still loading.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Returns the row whose idField equals id in the named table; the tests read a null result as
     * proof of a delete.
     */
    private static JSONObject row(String table, String idField, int id) {
        return server.store().find(table, idField, id);
    }

    /**
     * Reads the whole stream into memory so a served upload can be compared byte for byte with
     * what was picked.
     */
    private static byte[] read(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toByteArray();
    }

    @Test
    public void storeTab_showsStore_setsMainPhoto_deletes_opensQRCard() throws Exception {
        login();
        Activity_Main_ main = open(Activity_Main_.class, new Intent()).get();
        // The footer user tab shows the store fragment; the loop finds it among the attached
        // fragments, and if none is attached f stays null and getView fails.
        main.findViewById(R.id.vFooter_User).performClick();
        idle();
        Fragment_Main_Store f = null;
        for (Fragment x : main.getSupportFragmentManager().getFragments()) if (x instanceof Fragment_Main_Store) f = (Fragment_Main_Store) x;
        View v = f.getView();
        assertEquals("达维利亚总店", text(v, R.id.txtStoreName));
        assertEquals("M10001", text(v, R.id.txtMerchantID));
        AdapterView<?> grid = (AdapterView<?>) v.findViewById(R.id.GVPhoneList);
        assertEquals(3, grid.getAdapter().getCount()); // two photos and the add cell
        // Row 0 is the current main photo; other rows carry the set-main-photo label.
        assertEquals("主图", text(item(grid, 0), R.id.txtSetMainPhoto));

        // Making row 1 main must change the store's Pic_GUID on the server and swap the labels of
        // rows 0 and 1.
        item(grid, 1).findViewById(R.id.txtSetMainPhoto).performClick();
        idle();
        assertEquals("p1b", row("stores", "Store_ID", 1).getString("Pic_GUID"));
        assertEquals("主图", text(item(grid, 1), R.id.txtSetMainPhoto));
        assertEquals("设置主图", text(item(grid, 0), R.id.txtSetMainPhoto));

        // Row 1 is now main, so deleting it is refused even after confirmation; deleting row 0
        // then takes the grid from 3 to 2 cells and Photo_List from 2 to 1.
        item(grid, 1).findViewById(R.id.imgPhotoDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtEnter).performClick();
        idle();
        assertEquals("主图无法删除", ShadowToast.getTextOfLatestToast());
        item(grid, 0).findViewById(R.id.imgPhotoDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtEnter).performClick();
        idle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, row("stores", "Store_ID", 1).getJSONArray("Photo_List").length());

        // Both QR buttons start Dialog_QRCodeGenerate with a JSON string extra mValue whose QrCode
        // holds the type and the id 1; for an employee the card reuses the store name and address
        // views for name and position.
        v.findViewById(R.id.txtStoreQRCode).performClick();
        Intent qr = shadowOf(main).getNextStartedActivity();
        assertEquals("#STOREINFO#1#", new JSONObject(qr.getStringExtra("mValue")).getString("QrCode"));
        Activity card = open(Dialog_QRCodeGenerate.class, qr).get();
        assertEquals("达维利亚总店", text(card, R.id.txtStoreName));
        assertEquals("广州市天河区达维利亚路1号", text(card, R.id.txtStoreAddress));
        // The QR view must hold a real bitmap, not merely exist.
        assertNotNull(((BitmapDrawable) ((ImageView) card.findViewById(R.id.imgQRCode)).getDrawable()).getBitmap());
        v.findViewById(R.id.linEmployeeQRCode).performClick();
        qr = shadowOf(main).getNextStartedActivity();
        assertEquals("#EMPLOYEEINFO#1#", new JSONObject(qr.getStringExtra("mValue")).getString("QrCode"));
        card = open(Dialog_QRCodeGenerate.class, qr).get();
        assertEquals("王建国", text(card, R.id.txtStoreName));
        assertEquals("店长", text(card, R.id.txtStoreAddress));
        assertEquals("扫描二维码添加技师好友", text(card, R.id.txtContent));
        // A QrCode of "?" must make the dialog finish at once with the store-info error toast.
        APPUtils.Dialog_QRCodeGenerate_To(main, Dialog_QRCodeGenerate.STOREINFO_TYPE, "?");
        assertTrue(open(Dialog_QRCodeGenerate.class, next(main, Dialog_QRCodeGenerate.class)).get().isFinishing());
        assertEquals("店铺信息错误!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadPhoto_fromGallery_isStoredServedAndShownOnTheStoreTab() throws Exception {
        login();
        ActivityController<Activity_Main_> c = open(Activity_Main_.class, new Intent());
        c.get().findViewById(R.id.vFooter_User).performClick();
        idle();
        AdapterView<?> grid = (AdapterView<?>) c.get().findViewById(R.id.GVPhoneList);
        // Cell 2 is the add cell after the two seeded photos; it starts Dialog_UploadingPhoto with
        // key store_id and the store id 1.
        item(grid, 2).findViewById(R.id.imgStoreDefa).performClick();
        Intent up = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("store_id", up.getStringExtra("key"));
        assertEquals(1, up.getIntExtra("store_id", -1));

        Dialog_UploadingPhoto d = open(Dialog_UploadingPhoto.class, up).get();
        d.findViewById(R.id.txtPhotoAlbum).performClick();
        Intent pick = shadowOf(d).getNextStartedActivity();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The bytes begin with the PNG signature, and the upload is expected to be stored under a
        // .png name.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        shadowOf(d.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        // Replays the gallery's answer: RESULT_OK with the picked Uri as data.
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Waits until the dialog is finishing before checking the toast and the new third
        // Photo_List entry.
        waitFor(d::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        JSONArray photos = row("stores", "Store_ID", 1).getJSONArray("Photo_List");
        assertEquals(3, photos.length());
        String url = photos.getJSONObject(2).getString("Url");
        assertTrue(url.endsWith(".png"));
        // Downloading the recorded URL must give back exactly the picked bytes, so the file is
        // both stored and served.
        assertArrayEquals(png, read(new URL(url).openStream()));

        // The grid is expected to grow from 3 to 4 cells only after the main activity is paused
        // and resumed.
        c.pause().resume();
        idle();
        assertEquals(4, grid.getAdapter().getCount());
    }

    @Test
    public void uploadPhoto_fromCamera_setsOwnEmployeePhoto() throws Exception {
        login();
        Activity info = open(Activity_EmployeeInfo_.class, route(APPUtils::EmployeeInfo_To)).get();
        info.findViewById(R.id.UpdatePhoto).performClick();
        Dialog_UploadingPhoto d = open(Dialog_UploadingPhoto.class, shadowOf(info).getNextStartedActivity()).get();
        cameraDevice(d);
        d.findViewById(R.id.txtPhotoCamera).performClick();
        Intent shot = shadowOf(d).getNextStartedActivity();
        // The camera Intent names an output file; the test writes bytes with the JPEG start marker
        // there and returns a null data Intent, so the dialog must read the photo from that file.
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream o = new FileOutputStream(out.getPath())) {
            o.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 5, 6});
        }
        shadowOf(d).receiveResult(shot, Activity.RESULT_OK, null);
        waitFor(d::isFinishing);
        String photo = row("employees", "Employee_ID", 1).getString("Photo");
        assertTrue(photo.endsWith(".jpg"));
        // The new photo must land on employee 1 and be copied into UserData.Employee_Photo.
        assertEquals(photo, UserData.Employee_Photo);
    }

    @Test
    public void storeInfo_editsAndDeletesAfterConfirm() throws Exception {
        login();
        Activity_StoreInfo_ a = open(Activity_StoreInfo_.class, route(APPUtils::StoreInfo_To)).get();
        assertEquals("1", text(a, R.id.txtStoreID));
        assertEquals("020-88886666", text(a, R.id.txtStorePhone));
        // Renaming and saving must update both the server row and the field shown.
        type(a, R.id.txtStoreName, "达维利亚旗舰店");
        a.findViewById(R.id.txtTypeSave).performClick();
        idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("达维利亚旗舰店", row("stores", "Store_ID", 1).getString("Store_Name"));
        assertEquals("达维利亚旗舰店", text(a, R.id.txtStoreName));

        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.GVPhoneList);
        // Here a delete asks through an activity started for result with request code 910; sending
        // RESULT_OK back is what confirms it.
        item(grid, 1).findViewById(R.id.imgPhotoDelete).performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(910, prompt.requestCode);
        shadowOf(a).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void employeeList_loadsMore_deletesAfterConfirm_opensEdit() throws Exception {
        login();
        JSONArray employees = server.store().table("employees");
        // With the three seeded employees this makes 12, so a first page of 10 leaves two for the
        // next load.
        for (int i = 4; i <= 12; i++) employees.put(new JSONObject().put("Employee_ID", i).put("RealName", "员工" + i).put("Phone", "1390000000" + (i % 10)));
        Activity_EmployeeList_ a = open(Activity_EmployeeList_.class, route(APPUtils::EmployeeList_To)).get();
        ListView lv = (ListView) a.findViewById(R.id.lvEmployeeList);
        // The adapter counts one footer row besides the employees.
        assertEquals(10, lv.getAdapter().getCount() - 1); // footer
        assertTrue(text(item(lv, 0), R.id.ItemTxtName).endsWith(" 王建国")); // {fa-star} for the master
        assertEquals("李明", text(item(lv, 1), R.id.ItemTxtName));
        // Unlike flingToEnd, scrollToEnd is expected to let the second page arrive, taking 10 rows
        // to 12.
        scrollToEnd(lv);
        assertEquals(12, lv.getAdapter().getCount() - 1);

        // Row 2 is employee 3; after the request-code-911 confirmation the list reloads from page
        // one, so the first added employee, id 4, moves up to row 2.
        item(lv, 2).findViewById(R.id.Item_Employee_delete).performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(911, prompt.requestCode);
        shadowOf(a).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(row("employees", "Employee_ID", 3));
        assertEquals(10, lv.getAdapter().getCount() - 1); // reloaded from the first page
        assertEquals("员工4", text(item(lv, 2), R.id.ItemTxtName));

        item(lv, 1).findViewById(R.id.Item_Employee_edit).performClick();
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("Employee_ID", -1));
    }

    @Test
    public void employeeEdit_showsRightsAndStores_savesChanges() throws Exception {
        login();
        Activity a = open(Activity_EmployeeEdit_.class, route(x -> APPUtils.EmployeeEdit_To(x, 2))).get();
        assertEquals("李明", text(a, R.id.etMemberName));
        // An existing employee's phone cannot be edited.
        assertFalse(a.findViewById(R.id.etMemberPhone).isEnabled());
        android.view.ViewGroup rights = (android.view.ViewGroup) a.findViewById(R.id.linManagePower);
        assertEquals(8, rights.getChildCount());
        assertEquals("订单管理", text(rights.getChildAt(0), R.id.itemTxtName));
        // The employee starts with Order,Member,Report and store 1; turning on right row 4 and
        // store row 1 must save RightCode Order,Member,Report,Employee and Store_List [1,2].
        rights.getChildAt(4).findViewById(R.id.itemContent).performClick(); // 员工管理
        android.view.ViewGroup stores = (android.view.ViewGroup) a.findViewById(R.id.linManageStore);
        stores.getChildAt(1).findViewById(R.id.itemContent).performClick();
        type(a, R.id.etMemberPost, "高级技师");
        a.findViewById(R.id.txtSave).performClick();
        idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        JSONObject e = row("employees", "Employee_ID", 2);
        assertEquals("高级技师", e.getString("Position"));
        assertEquals("Order,Member,Report,Employee", e.getString("RightCode"));
        assertEquals("[1,2]", e.getJSONArray("Store_List").toString());
    }

    @Test
    public void employeeEdit_addsNewEmployee_andRefusesBadPhone() throws Exception {
        login();
        // An id of -1 opens the screen for a new employee, so the name starts empty.
        Activity a = open(Activity_EmployeeEdit_.class, route(x -> APPUtils.EmployeeEdit_To(x, -1))).get();
        assertEquals("", text(a, R.id.etMemberName));
        type(a, R.id.etMemberName, "赵六");
        type(a, R.id.etMemberPhone, "139");
        // A three-digit phone is refused locally, so the toast is checked without idle().
        a.findViewById(R.id.txtSave).performClick();
        assertEquals("手机格式不对,，请重新输入", ShadowToast.getTextOfLatestToast());
        type(a, R.id.etMemberPhone, "13800000002");
        a.findViewById(R.id.txtSave).performClick();
        idle();
        // A well-formed phone that is already in use must be refused by the server.
        assertEquals("该手机号已被使用", ShadowToast.getTextOfLatestToast());
        type(a, R.id.etMemberPhone, "13900000009");
        ((android.view.ViewGroup) a.findViewById(R.id.linManageStore)).getChildAt(0).findViewById(R.id.itemContent).performClick();
        a.findViewById(R.id.txtSave).performClick();
        idle();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        JSONObject e = row("employees", "Employee_ID", 4);
        assertEquals("赵六", e.getString("RealName"));
        assertEquals("[1]", e.getJSONArray("Store_List").toString());

        String up = InterfaceUtils.Server;
        // Only the store-list load sees the unreachable server; the address is restored before
        // saving, and the save still succeeds with no store picked.
        InterfaceUtils.Server = "http://127.0.0.1:1"; // the store list cannot be loaded
        a = open(Activity_EmployeeEdit_.class, route(x -> APPUtils.EmployeeEdit_To(x, -1))).get();
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        InterfaceUtils.Server = up;
        type(a, R.id.etMemberName, "钱七");
        type(a, R.id.etMemberPhone, "13900000008");
        a.findViewById(R.id.txtSave).performClick();
        idle();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals("钱七", row("employees", "Employee_ID", 5).getString("RealName"));
    }

    @Test
    public void employeeInfo_savesOwnProfile_keepsMaster() throws Exception {
        login();
        Activity a = open(Activity_EmployeeInfo_.class, route(APPUtils::EmployeeInfo_To)).get();
        assertEquals("王建国", text(a, R.id.txtName));
        assertEquals("店长", text(a, R.id.txtPosition));
        // Only the position changes; the save must keep IsMaster at 1 and the existing
        // Introduction.
        type(a, R.id.txtPosition, "老板");
        a.findViewById(R.id.txtTypeSave).performClick();
        idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        JSONObject e = row("employees", "Employee_ID", 1);
        assertEquals("老板", e.getString("Position"));
        assertEquals(1, e.getInt("IsMaster"));
        assertEquals("十五年汽修经验", e.getString("Introduction"));
    }

    @Test
    public void dialogEmployee_preselectsCurrentStore_andSaves() throws Exception {
        login();
        // Setting the current store to 2 must make the store spinner preselect position 1.
        UserData.Store_ID = 2;
        Activity a = open(Dialog_Employee.class, new Intent().putExtra("Employee_ID", 2)).get();
        assertEquals("李明", text(a, R.id.txtEmployeeName));
        AdapterView<?> power = (AdapterView<?>) a.findViewById(R.id.gvEmployeePower);
        assertEquals(8, power.getAdapter().getCount());
        assertEquals(1, ((android.widget.Spinner) a.findViewById(R.id.spEmployeeStore)).getSelectedItemPosition());
        // Only the name changes; RightCode and Store_ID must come back unchanged.
        type(a, R.id.txtEmployeeName, "李明明");
        a.findViewById(R.id.txtEnter).performClick();
        idle();
        assertEquals("编辑成功", ShadowToast.getTextOfLatestToast());
        JSONObject e = row("employees", "Employee_ID", 2);
        assertEquals("李明明", e.getString("RealName"));
        assertEquals("Order,Member,Report", e.getString("RightCode"));
        assertEquals(2, e.getInt("Store_ID"));

        JSONArray rights = server.store().table("rights"); // more rights than the grid shows at once
        // Adds 24 more rights and grants Extra24 directly on the server row; saving untouched must
        // keep it, so rights beyond what the grid shows at once still count as granted.
        for (int i = 1; i <= 24; i++) rights.put(new JSONObject().put("RightCode", "Extra" + i).put("Text", "其他" + i).put("Group", "其他"));
        e.put("RightCode", "Order,Extra24");
        a = open(Dialog_Employee.class, new Intent().putExtra("Employee_ID", 2)).get();
        a.findViewById(R.id.txtEnter).performClick();
        idle();
        assertEquals("编辑成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Order,Extra24", e.getString("RightCode"));
    }

    @Test
    public void bank_listsTrades_withdrawRefusesBadAmounts_thenUpdates() throws Exception {
        login();
        Fragment_Main_Bank bank = host(new Fragment_Main_Bank());
        View v = bank.getView();
        assertEquals("1280.5", text(v, R.id.txtBank_Amt));
        ListView lv = (ListView) v.findViewById(R.id.lvList);
        assertEquals(12, lv.getAdapter().getCount()); // header, 10 trades, footer
        View first = item(lv, 1);
        assertEquals("2016-03-28", text(first, R.id.ItemDate));
        // Amounts carry a sign and one decimal: -100.0 out, +250.0 in.
        assertEquals("-100.0", text(first, R.id.ItemTradeAmt));
        assertEquals("+250.0", text(item(lv, 2), R.id.ItemTradeAmt));
        // flingToEnd starts loading page two without waiting, and the refresh is pulled during
        // that load; the count must stay 12 with the newest trade first, so the in-flight page is
        // not appended to the refreshed one.
        flingToEnd(lv);
        pull(v.findViewById(R.id.ptrPullToRefresh)); // while the second page is still loading
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("2016-03-28", text(item(lv, 1), R.id.ItemDate));
        scrollToEnd(lv);
        // A normal scroll then adds the last two trades: header, 12 trades and footer, with row 12
        // the oldest.
        assertEquals(14, lv.getAdapter().getCount()); // and the last two trades
        assertEquals("2016-03-01", text(item(lv, 12), R.id.ItemDate));

        v.findViewById(R.id.txtBank_Extract).performClick();
        Dialog_BankExtract d = open(Dialog_BankExtract.class, shadowOf(bank.getActivity()).getNextStartedActivity()).get();
        // An empty amount is refused before sending; 5000 exceeds the 1280.5 balance and is also
        // refused; 200 is accepted.
        d.findViewById(R.id.txtEnter).performClick();
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        type(d, R.id.txtBank_Amt, "5000");
        d.findViewById(R.id.txtEnter).performClick();
        assertEquals("余额不足，请重新输入", ShadowToast.getTextOfLatestToast());
        type(d, R.id.txtBank_Amt, "200");
        d.findViewById(R.id.txtEnter).performClick();
        idle();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isFinishing());
        // 1280.5 - 200 = 1080.5; the 0.001 delta absorbs floating-point rounding.
        assertEquals(1080.5, row("employees", "Employee_ID", 1).getDouble("Bank_Amt"), 0.001);
        // The new balance and a -200.0 trade at the top are expected only after the host is paused
        // and resumed.
        hostController.pause().resume();
        idle();
        assertEquals("1080.5", text(v, R.id.txtBank_Amt));
        assertEquals("-200.0", text(item(lv, 1), R.id.ItemTradeAmt));
    }

    @Test
    public void depr_showsItsFixedList() {
        login();
        View v = host(new Fragment_Main_Depr()).getView();
        ListView lv = (ListView) v.findViewById(R.id.lvDepr_List);
        // Ten rows with no header or footer, so row 9 is the last.
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("一元洗车", text(item(lv, 9), R.id.imgDeprAbstract));
    }
}
