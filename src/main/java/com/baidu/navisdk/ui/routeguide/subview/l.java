/*
 * Click handler that first calls k() and then a(5000) on the shared c instance, then reads the
 * route-guide state machine. Outside the SpaceSearch state it takes one of two accessor paths on
 * owner i, passing the stored Context; inside that state it calls j() on the owner.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.content.Context;
import android.view.View;

import com.baidu.navisdk.ui.routeguide.BNavConfig;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;

class l implements View.OnClickListener {

    l(final i owner, final Context context) {
        this.b = owner;
        this.a = context;
    }

    @Override
    public void onClick(View v) {
        com.baidu.navisdk.ui.routeguide.a.c.a().k();
        com.baidu.navisdk.ui.routeguide.a.c.a().a(5000);
        String currentState = RouteGuideFSM.getInstance().getCurrentState();
        if (!"SpaceSearch".equals(currentState)) {

            // Locate mode 2 selects the 4800 accessor; every other value uses the 5000 accessor.
            if (BNavConfig.pRGLocateMode == 2) {
                i.access$4800(b, a);
            } else {
                i.access$5000(b, a);
            }
        } else {
            b.j();
        }

    }

    final i b;

    final Context a;

}
