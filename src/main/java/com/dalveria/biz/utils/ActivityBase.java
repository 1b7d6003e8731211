/*
 * Serves as the base activity for screens. Subclasses call Init after setting their content view:
 * it picks up the header, registers the activity in the application-wide list and, on KitKat and
 * later, makes the status bar translucent with a tint. onDestroy removes the activity from that
 * list. The back key can be swallowed through a public flag.
 */
package com.dalveria.biz.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalveria.biz.Module_Header;
import com.dalveria.biz.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class ActivityBase extends ActionBarActivity {

    /**
     * Replaced in Init by the real application object, so removal in onDestroy reaches the shared
     * list only if Init has run.
     */
    public ApplicationBase mApplicationBase = new ApplicationBase();
    public Context thisContext;
    public Activity thisActivity;
    public Intent intent;

    public Module_Header mHeader;

    /**
     * When true, onKeyDown consumes the back key and the activity stays open.
     */
    public boolean Disable_KeyCode_Back = false;

    public View.OnClickListener Back_OnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    
    public View.OnClickListener OrderStoreInfo_To_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The order ID travels in the clicked view's tag; a missing or empty tag does nothing.
            String strOrderID = v.getTag() == null ? "" : v.getTag().toString();

            if (!strOrderID.equals("")) {
                APPUtils.OrderStoreInfo_To(thisActivity, strOrderID);
            }
        }
    };

    /**
     * Must run after setContentView; otherwise findViewById returns null for mHeader.
     */
    protected void Init() {

        thisActivity = this;
        thisContext = getApplicationContext();
        mApplicationBase = (ApplicationBase) thisContext.getApplicationContext();
        mHeader = (Module_Header) findViewById(R.id.mHeader);

        mApplicationBase.addActivity(thisActivity);

        
        
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);            
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.transparent);

        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Sets or clears only this bit and leaves the window's other flags unchanged.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (Disable_KeyCode_Back) {

                    // Returning true marks the event as handled, so the default back handling that
                    // finishes the activity is skipped.
                    return true;

                }
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when there is no exception; otherwise it prints the stack trace and returns
     * false.
     */
    protected boolean filterException(Exception e) {
        if (e != null) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mApplicationBase.removeActivity(thisActivity);
    }

}
