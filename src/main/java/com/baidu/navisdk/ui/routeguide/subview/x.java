/*
 * Map observer for u that routes two notifications: type 2 with event 514 passes the MotionEvent
 * argument to u's private tap handler, and type 1 with event 263 calls g() to confirm the picked
 * point without checking u's tap flag. Other types and events are ignored.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.MotionEvent;

import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;

class x implements BNMapObserver {

    x(final u pickView) {
        this.a = pickView;
    }

    @Override
    public void update(BNSubject subject, int type, int event, Object arg) {
        if (2 == type) {
            switch (event) {
                case 514: {
                    MotionEvent motionEvent = (MotionEvent) arg;
                    u.access$4800(a, motionEvent);
                    break;
                }
                default:
                    break;
            }
        }

        if (1 == type) {
            switch (event) {
                case 263: {
                    a.g();
                    break;
                }
            }
        }
    }

    final u a;

}
