/*
 * Reacts to results of the asynchronous catalog space search for the panel L held in field a, and
 * handles only notifications of type 3. On event 258 it builds a tip from the POI count, passes
 * the list to the panel, restores the refresh icon and re-enables view z. On event 259 a failure
 * reported with mode 0 gets one more request while the network is available; otherwise a toast is
 * shown. Every outcome except a retry request that starts ends with F() on the shared c instance.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.navisdk.comapi.poisearch.BNPoiSearcher;
import com.baidu.navisdk.comapi.poisearch.BNPoiSearcherObserver;
import com.baidu.navisdk.ui.util.TipTool;
import com.baidu.navisdk.util.common.LogUtil;
import com.baidu.navisdk.util.common.NetworkUtils;
import com.baidu.navisdk.util.jar.JarUtils;

class N implements BNPoiSearcherObserver {

    N(final L panel) {
        this.a = panel;
    }

    @Override
    public void update(BNSubject subject, int type, int event, Object arg) {
        LogUtil.e("RouteGuide", "event:" + event);
        // Notifications of any other type are logged above and otherwise ignored.
        if (3 == type) {
            switch (event) {
                case 258: {
                    LogUtil.e("RouteGuide", "searchSpace. asynSpaceSearchByCatalog success, netmode = " + ((SearchArg) arg).mNetMode);

                    String mResultTip = "";

                    // With 5 POIs the tip is the head string, then 5, then the tail string; an
                    // empty list selects the no-result string instead.
                    if (((SearchArg) arg).mPoiList.size() > 0) {
                        mResultTip = JarUtils.getResources().getString(R.string.nsdk_string_rg_space_search_result_tip_head) +
                                ((SearchArg) arg).mPoiList.size() +
                                JarUtils.getResources().getString(R.string.nsdk_string_rg_space_search_result_tip_tail);
                    } else {
                        mResultTip = JarUtils.getResources().getString(R.string.nsdk_string_rg_space_search_no_result);
                    }

                    // The result list reaches the panel through its static accessor before F()
                    // runs on the shared c instance.
                    L.access$4800(a, ((SearchArg) arg).mPoiList);
                    com.baidu.navisdk.ui.routeguide.a.c.a().F();

                    a.a(R.drawable.nsdk_drawable_rg_space_search_refresh_normal);
                    // F is set and z made clickable again after each success, and G is incremented
                    // once per successful result.
                    a.F = true;
                    a.z.setClickable(true);
                    a.G ++;

                    break;
                }

                case 259: {
                    LogUtil.e("RouteGuide", "searchSpace. asynSpaceSearchByCatalog failed, netmode = " + ((SearchArg) arg).mNetMode);

                    // Only mode 0 gets a retry; any other mode goes straight to the failure toast.
                    if (((SearchArg) arg).mNetMode == 0) {
                        if (NetworkUtils.isNetworkAvailable(a.b_4)) {
                            LogUtil.e("RouteGuide", "searchSpace. asynSpaceSearchByCatalog try ONLINE");
                            // The panel's fields E and D are reused with 20 and 1; if the request
                            // cannot be started, F() runs at once, and otherwise the method
                            // returns without calling it.
                            boolean ret = BNPoiSearcher.getInstance().asynSpaceSearchByCatalog(a.E, a.D,
                                    20, 1);
                            if (!ret) {
                                com.baidu.navisdk.ui.routeguide.a.c.a().F();
                            }
                            return;
                        } else {
                            TipTool.onCreateToastDialog(a.b_4, JarUtils.getResources().getString(R.string.nsdk_string_rg_space_search_network_error));
                            com.baidu.navisdk.ui.routeguide.a.c.a().F();
                        }
                    } else {
                        LogUtil.e("RouteGuide", "searchSpace. asynSpaceSearchByCatalog failed when ONLINE");
                        TipTool.onCreateToastDialog(a.b_4, JarUtils.getResources().getString(R.string.nsdk_string_rg_space_search_failed));
                        com.baidu.navisdk.ui.routeguide.a.c.a().F();
                    }
                    break;
                }
            }
        }
    }

    final L a;

}
