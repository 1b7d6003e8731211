/*
 * A point-picking subview inflates its layout and a marker widget f into the given container,
 * wires back and confirm buttons, and listens for map events through observer k while shown. A map
 * tap turns the screen position into a GeoPoint, tags the route plan's selected node with source 4
 * and shows f's popup there, with text chosen by RGCacheStatus.sPickPointType; flag e then records
 * the tap. Confirming passes f's point to the shared b instance as a via point (type 1) or end
 * point (type 2). c() removes both views and the observer.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.ui.routeguide.a.a;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;
import com.baidu.navisdk.util.common.LogUtil;
import com.baidu.navisdk.util.jar.JarUtils;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

/**
 * Detail:  选点拾取子模块
 */
public class u extends h implements View.OnClickListener {

    private Activity b_4;
    private ViewGroup c_2;
    private View d;
    private RelativeLayout i;
    private TextView j;

    /**
     * Marker widget whose view is added to the container separately from d, so c() removes both.
     */
    private com.baidu.navisdk.ui.routeguide.subview.widget.b f;
    private ImageButton g;
    private ImageButton h;

    // 供 x 调用私有的单击处理
    static void access$4800(u view, MotionEvent event) {
        view.a(event);
    }

    /**
     * The layout is added before the marker view, so the marker is drawn above it; the views below
     * are looked up on the container, not on d.
     */
    public u(final Activity activity, final ViewGroup viewGroup, b aEventsListener) {
        this.b_4 = activity;
        this.a_3 = aEventsListener;
        this.c_2 = viewGroup;

        // 加载布局
        d = JarUtils.inflate(activity, R.layout.nsdk_layout_rg_selectpt_view, null);
        c_2.addView(d);

        // 打点控件
        f = new com.baidu.navisdk.ui.routeguide.subview.widget.b(activity);
        f.a(false);
        f.a(BNMapController.getInstance().getMapController());
        c_2.addView(f.d());

        i = ((RelativeLayout) c_2.findViewById(R.id.pickpoint_title_layout));
        j = ((TextView) c_2.findViewById(R.id.pickpoint_title_tv));
        g = ((ImageButton) c_2.findViewById(R.id.btn_pickpoint_back));
        g.setOnClickListener(new v(this));
        h = ((ImageButton) c_2.findViewById(R.id.btn_confirm_pickpoint));
        h.setOnClickListener(new w(this));
    }

    private boolean e;

    @Override
    protected void d() {
        // On show the map observer is registered, the layout made visible and b(4) called; e()
        // mirrors this with b(3) on hide but leaves the observer registered until c().
        super.d();
        // 加入地图消息监听
        BNMapController.getInstance().addObserver(k);
        if (d != null) {
            d.setVisibility(View.VISIBLE);
        }

        a.b().b(4);
    }

    /**
     * 子模块容器被隐藏
     */
    @Override
    protected void e() {
        super.e();
        if (d != null) {
            d.setVisibility(View.INVISIBLE);
        }
        a.b().b(3);
    }

    /**
     * 销毁子模块
     */
    public void c() {
        // Removal runs only while both container and layout exist; nulling d makes a later call
        // skip it and makes d() and e() skip their visibility change. The observer is removed
        // either way.
        if (c_2 != null && d != null) {
            c_2.removeView(d);
            c_2.removeView(f.d());
            d = null;
        }
        // 从地图消息监听者中移除
        BNMapController.getInstance().deleteObserver(k);
    }

    @Override
    public void onClick(View v) {

    }

    public void a(boolean mDayMode) {

        // Returns early if any of the four views is null.
        if (g == null || h == null || i == null || j == null) {
            return;
        }

        // Each view gets the day resource when mDayMode is true and the night one otherwise; h
        // changes only its background, while g also changes its icon.
        j.setTextColor(mDayMode ? 0xFF333333 : 0xFFB2BDC1);

        g.setBackgroundDrawable(JarUtils.getResources().getDrawable(
                mDayMode ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
        g.setImageDrawable(JarUtils.getResources().getDrawable(
                mDayMode ? R.drawable.nsdk_drawable_common_ic_map_back : R.drawable.nsdk_drawable_common_ic_map_back_night));
        h.setBackgroundDrawable(JarUtils.getResources().getDrawable(
                mDayMode ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
        i.setBackgroundDrawable(JarUtils.getResources().getDrawable(
                mDayMode ? R.drawable.nsdk_drawable_common_bg_prj_card_selector : R.drawable.nsdk_drawable_common_bg_prj_card_night));
    }

    /**
     * 地图观察者
     */
    private BNMapObserver k = new x(this);


    /**
     * 处理地图单击事件，用获取用户点击的位置
     *
     * @param event
     */
    private void a(MotionEvent event) {
        LogUtil.e("RouteGuide", "handleSingleClick START");
        //获取地理坐标
        GeoPoint geoPt =
                BNMapController.getInstance().getGeoPosByScreenPos(
                        (int) event.getX(), (int) event.getY());

        // The route plan model is fetched by name and cast; setFrom(4) tags the selected node
        // before the marker is shown.
        RoutePlanModel mModel =
                (RoutePlanModel) NaviDataEngine.getInstance().getModel(
                        "RoutePlanModel");
        mModel.getPointSelectNode().setFrom(4);

        // Default popup text; sPickPointType 1 or 2 replaces it, and any other value keeps it.
        String strPopupText = JarUtils.getResources().getString(R.string.nsdk_string_rg_pick_point);

        //途经点
        if (RGCacheStatus.sPickPointType == 1) {
            strPopupText = JarUtils.getResources().getString(R.string.nsdk_string_rg_pick_via_point);
        }
        //终点
        else if (RGCacheStatus.sPickPointType == 2) {
            strPopupText = JarUtils.getResources().getString(R.string.nsdk_string_rg_pick_end_point);
        }

        if (f != null) {
            // Only the point and the popup text vary; the other arguments are fixed.
            f.a(geoPt, strPopupText, null, 0, true,
                    null);
        }
        // e is set even when f is null, so h() may still call g(), which then does nothing because
        // it checks f first.
        e = true;


    }

    /**
     * 确认拾取的点
     */
    final void g() {
        LogUtil.e("RouteGuide", "BNPoiSearcherObserver");
        // Nothing is saved unless f.b() is true; f.c() is called before f.a() reads the point, and
        // a pick type other than 1 or 2 stores nothing.
        if (null != f && f.b()) {
            f.c();

            GeoPoint geo = f.a();
            switch (RGCacheStatus.sPickPointType) {
                //途经点
                case 1: {
                    com.baidu.navisdk.ui.routeguide.a.b.a().a(geo);
                    LogUtil.e("RouteGuide", "PICK_VIA_POINT");
                    break;
                }

                //终点
                case 2: {
                    com.baidu.navisdk.ui.routeguide.a.b.a().b(geo);
                    LogUtil.e("RouteGuide", "PICK_END_POINT ");
                    break;
                }
            }
        }
    }

    final void h() {
        // Confirms only after a tap has set e; x calls g() directly for its own event and bypasses
        // this check.
        if (e) {
            g();
        }
    }

    /**
     * [返回]按钮点击时
     */
    public void f() {
        // The state machine runs first, then l() and m() on the shared c instance; f.c() runs only
        // when f.b() is true, as in g().
        RouteGuideFSM.getInstance().run("[\u8fd4\u56de]\u6309\u94ae\u70b9\u51fb");

        com.baidu.navisdk.ui.routeguide.a.c.a().l();
        com.baidu.navisdk.ui.routeguide.a.c.a().m();
        if (f != null) {
            if (f.b()) {
                f.c();
            }
        }
    }

}
