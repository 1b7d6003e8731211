/*
 * Checks the store's service screens and the maintenance dialog under Robolectric: the service
 * list grouped by category and filtered by type, editing and adding through the service form,
 * deleting after a prompt, and editing the stock counts of a maintenance item. Screens are opened
 * through the APPUtils routes, and each save or delete is checked both in the UI and in the test
 * server's stored records, read through service().
 */
package com.dalveria.biz;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalveria.biz.utils.APPUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends AppTestBase {

    /** Row i of category block b of the service list. */
    private static View row(Activity_ServiceList_ list, int b, int i) {
        // Each child of linServiceList is one category block whose ItemList holds its service
        // rows.
        return ((LinearLayout) list.linServiceList.getChildAt(b).findViewById(R.id.ItemList)).getChildAt(i);
    }

    /** Taps a form row (the app focuses its field); Robolectric's ShadowActivity keeps its own getCurrentFocus. */
    private static void focus(Activity a, int rowId) {
        a.findViewById(rowId).performClick();
        shadowOf(a).setCurrentFocus(a.getWindow().getCurrentFocus());
    }

    /**
     * The stored record for a service id; the delete test expects null once it is removed.
     */
    private static JSONObject service(int id) {
        return server.store().find("services", "Service_ID", id);
    }

    @Test
    public void listGroupsTheStoreServicesByCategoryAndFilters() {
        login();
        Activity_ServiceList_ a = open(Activity_ServiceList_.class, route(APPUtils::ServiceList_To)).get();
        // Five category blocks; a fixed price prints as one figure and a range as min-max, as 280
        // and 600-1200 here.
        assertEquals(5, a.linServiceList.getChildCount());
        assertEquals("保养", text(a.linServiceList.getChildAt(0), R.id.ItemCategoryName));
        assertEquals("小保养", text(row(a, 0, 0), R.id.ItemServiceName));
        assertEquals("￥280", text(row(a, 0, 0), R.id.ItemPrice));
        assertEquals("￥600-1200", text(row(a, 0, 1), R.id.ItemPrice));
        assertEquals("漆面", text(a.linServiceList.getChildAt(4), R.id.ItemCategoryName));
        // The third type tab narrows the list to a single category.
        a.linServiceType.getChildAt(2).performClick();
        assertEquals(1, a.linServiceList.getChildCount());
        assertEquals("洗车", text(a.linServiceList.getChildAt(0), R.id.ItemCategoryName));
        assertEquals("精致洗车", text(row(a, 0, 0), R.id.ItemServiceName));
        // Adding opens the form without a service_id extra.
        a.txtHeader_Add.performClick();
        Intent add = next(a, Activity_ServiceInfo_.class);
        assertFalse(add.hasExtra("service_id"));
    }

    @Test
    public void editFromTheListSavesAndTheListReloads() {
        login();
        ActivityController<Activity_ServiceList_> lc = open(Activity_ServiceList_.class, route(APPUtils::ServiceList_To));
        // Row 1 of the first block is the ranged service; its set button opens the form filled
        // from it, with the range chosen and a max of 1200.
        row(lc.get(), 0, 1).findViewById(R.id.ItemServiceSet).performClick();
        Activity_ServiceInfo_ a = open(Activity_ServiceInfo_.class, shadowOf(lc.get()).getNextStartedActivity()).get();
        assertEquals("大保养", a.etEmployeeName.getText().toString());
        assertEquals("1200", a.etEmployeeUnFixMax.getText().toString());
        assertTrue(a.rbRange.getChecked());
        // The row is focused before typing, as a user would do; the new max must be saved as
        // Price_Range 600-1500, and the list shows it only after its resume reloads it.
        focus(a, R.id.linetEmployeeUnFixMax);
        a.etEmployeeUnFixMax.setText("1500");
        a.findViewById(R.id.txtTypeEnter).performClick();
        idle();
        assertEquals("编辑成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals("600-1500", service(2).optString("Price_Range"));
        lc.pause().resume();
        idle();
        assertEquals("￥600-1500", text(row(lc.get(), 0, 1), R.id.ItemPrice));
    }

    @Test
    public void serviceAddRouteOpensTheAddFormWhichTellsAMissingName() {
        login();
        Activity_ServiceInfo_ a = open(Activity_ServiceInfo_.class, route(APPUtils::Dialog_ServiceAdd_To)).get();
        // In add mode there is no delete button; saving with no name toasts and keeps the form
        // open.
        assertEquals(View.GONE, a.txtTypeDelete.getVisibility());
        a.findViewById(R.id.txtTypeEnter).performClick();
        idle();
        assertEquals("请输入服务名称", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        focus(a, R.id.linetEmployeeName);
        a.etEmployeeName.setText("补胎");
        // The fourth type cell and a fixed price of 30 give a new record 9 with grade 8, price
        // type 1 and store 1.
        a.gvServiceType.getAdapter().getView(3, null, a.gvServiceType).findViewById(R.id.itemType).performClick();
        a.findViewById(R.id.linFixedCheck).performClick();
        a.etEmployeeFix.setText("30");
        a.findViewById(R.id.txtTypeEnter).performClick();
        idle();
        JSONObject r = service(9);
        assertEquals("补胎", r.optString("Service_Name"));
        assertEquals(8, r.optInt("Service_Grade"));
        assertEquals(1, r.optInt("Price_Type"));
        assertEquals(30, r.optInt("Price"));
        assertEquals(1, r.optInt("Store_ID"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void deleteAsksFirstThenDeletes() {
        login();
        // Opens service 3 with a second argument of 2; the delete tap only starts the prompt for a
        // result, and the record goes only after an OK result comes back.
        Activity_ServiceInfo_ a = open(Activity_ServiceInfo_.class, route(c -> APPUtils.ServiceInfo_To(c, 3, 2))).get();
        assertEquals("精致洗车", a.etEmployeeName.getText().toString());
        a.txtTypeDelete.performClick();
        IntentForResult prompt = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(912, prompt.requestCode);
        assertEquals(Dialog_Prompt.class.getName(), prompt.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(service(3));
        assertTrue(a.isFinishing());
    }

    @Test
    public void maintenanceInfoEditsTheStockAndReturnsIt() throws Exception {
        login();
        // Two stock lines: one of 180 counted once and one of 50 counted zero, so the goods amount
        // starts at 1 × 180 = 180.
        JSONArray stock = new JSONArray("[{ID:11,Quantity:4,Count:1,Price:180},{ID:12,Quantity:1,Count:0,Price:50}]");
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        APPUtils.MaintenanceInfo_To(launcher, 1, "美孚机油", "", 180, 0, stock, "L", true);
        IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(902, started.requestCode);
        Dialog_MaintenanceInfo d = open(Dialog_MaintenanceInfo.class, started.intent).get();
        View root = d.getWindow().getDecorView();
        assertTrue(text(root, R.id.txtTitle).endsWith("更换机油"));
        assertEquals("免费", text(root, R.id.txtServiceAmtValue));
        assertEquals("180.00", text(root, R.id.txtMerchandiseAmtValue));
        LinearLayout rows = (LinearLayout) root.findViewById(R.id.linMerchandiseNumEdit);
        // After the minus both counts are 0, and confirming is refused with a toast; two pluses on
        // the second line make 2 × 50 = 100, and confirming then succeeds though the first line
        // stays at 0.
        rows.getChildAt(0).findViewById(R.id.ItemMinus).performClick();
        root.findViewById(R.id.btnEnter).performClick();
        assertEquals("商品数量不能为0", ShadowToast.getTextOfLatestToast());
        rows.getChildAt(1).findViewById(R.id.ItemPlus).performClick();
        rows.getChildAt(1).findViewById(R.id.ItemPlus).performClick();
        assertEquals("2", text(rows.getChildAt(1), R.id.ItemCount));
        assertEquals("100.00", text(root, R.id.txtMerchandiseAmtValue));
        root.findViewById(R.id.btnEnter).performClick();
        // The dialog returns OK with the new amount and the edited stock as a JSON string.
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(100, shadowOf(d).getResultIntent().getDoubleExtra("MerchandiseAmt", 0), 0);
        assertEquals(2, new JSONArray(shadowOf(d).getResultIntent().getStringExtra("MerchandiseStock")).getJSONObject(1).getInt("Count"));
    }
}
